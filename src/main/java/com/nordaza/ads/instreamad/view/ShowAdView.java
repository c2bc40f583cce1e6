/*
 * Plays a local ad video with a preview picture on top, a countdown of remaining seconds at the
 * top right and a detail button at the bottom right. playVideo starts playback and a once-a-second
 * main-thread task that raises the played seconds and refreshes the countdown. Completion, error,
 * stopVideo and detaching from the window each stop that task. The first prepare hides the picture
 * and reports one impression. Clicks on the video, the picture or the button go to the notify
 * listener, and completion and errors go to the one listener passed to setListeners.
 */
package com.nordaza.ads.instreamad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.instreamad.listener.AdNotifyListener;

/**
 * 贴片广告的播放View：视频，视频开始前盖在上面的预览图，右上角的倒计时，右下角的详情按钮。
 * 点击视频、预览图或详情按钮都算广告点击。
 */
public class ShowAdView extends RelativeLayout {
	
	private final VideoView videoView;
	private final ImageView pictureView;
	private final TextView countDownView;
	private final TextView detailView;
	/**
	 * Main-looper handler, so the countdown task runs on the UI thread where the views are
	 * changed.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	private AdNotifyListener notifyListener = null;
	private MediaPlayer.OnCompletionListener completionListener = null;
	private MediaPlayer.OnErrorListener errorListener = null;
	
	// 广告给出的视频时长（秒），播放器拿到时长前用于倒计时
	private int duration = 0;
	// 已播放的秒数
	private int playTime = 0;
	// 暂停时视频播放的位置
	private int savedPosition = 0;
	/**
	 * Set on the first prepare and never reset, so this view reports at most one impression even
	 * if playVideo is called again.
	 */
	private boolean impressed = false;
	/**
	 * True from playVideo until the countdown stops; resumeVideo checks it, and the task stops
	 * reposting once it is false.
	 */
	private boolean ticking = false;
	
	private final Runnable countDownTask = new Runnable() {
		@Override
		public void run() {
			// A run already posted when stopCountDown cleared the flag exits here without
			// reposting, which ends the loop.
			if (!ticking) {
				return;
			}
			// While paused the count is not updated, but the task keeps polling every second.
			if (videoView.isPlaying()) {
				// Position 5300 ms gives 5 seconds; max keeps playTime from dropping if the player
				// reports an earlier position.
				playTime = Math.max(playTime, videoView.getCurrentPosition() / 1000);
				showCountDown();
			}
			handler.postDelayed(this, 1000);
		}
	};
	
	public ShowAdView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (notifyListener != null) {
					notifyListener.onAdClick();
				}
			}
		};
		
		videoView = new VideoView(context);
		LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoParams.addRule(CENTER_IN_PARENT);
		videoView.setOnClickListener(clickListener);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// 第一帧可以显示了，去掉预览图
				pictureView.setVisibility(GONE);
				// Prepare fires again for each new video, but the impression is reported only the
				// first time.
				if (!impressed && notifyListener != null) {
					impressed = true;
					notifyListener.onAdImpression();
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopCountDown();
				// Raises the played count to the full length, so a 15-second video that stopped
				// counting at 14 reports 15 from getPlayTime.
				playTime = Math.max(playTime, getTotalSeconds());
				countDownView.setText("0");
				if (completionListener != null) {
					completionListener.onCompletion(mp);
				}
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.error("ShowAdView play error " + what + " " + extra);
				stopCountDown();
				// Without a listener this returns false, which leaves VideoView to its default
				// error handling.
				return errorListener != null && errorListener.onError(mp, what, extra);
			}
		});
		// Views added later draw above earlier ones, so the picture, countdown and button sit over
		// the video.
		addView(videoView, videoParams);
		
		pictureView = new ImageView(context);
		pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pictureView.setOnClickListener(clickListener);
		addView(pictureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		int margin = AppUtils.dpToPx(context, 8);
		int padding = AppUtils.dpToPx(context, 4);
		countDownView = new TextView(context);
		countDownView.setTextColor(Color.WHITE);
		// Alpha 0x99 is 153 of 255, black at about 60% opacity.
		countDownView.setBackgroundColor(0x99000000);
		// Horizontal padding is twice the vertical, 8 dp against 4 dp.
		countDownView.setPadding(padding * 2, padding, padding * 2, padding);
		LayoutParams countDownParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		countDownParams.addRule(ALIGN_PARENT_TOP);
		countDownParams.addRule(ALIGN_PARENT_RIGHT);
		countDownParams.setMargins(margin, margin, margin, margin);
		addView(countDownView, countDownParams);
		
		detailView = new TextView(context);
		detailView.setText("了解详情");
		detailView.setTextColor(Color.WHITE);
		detailView.setBackgroundColor(0x99000000);
		detailView.setPadding(padding * 2, padding, padding * 2, padding);
		detailView.setOnClickListener(clickListener);
		LayoutParams detailParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		detailParams.addRule(ALIGN_PARENT_BOTTOM);
		detailParams.addRule(ALIGN_PARENT_RIGHT);
		detailParams.setMargins(margin, margin, margin, margin);
		addView(detailView, detailParams);
	}
	
	/**
	 * 播放结束和播放出错转给 listener（InStreamAdCore）
	 */
	public <T extends MediaPlayer.OnCompletionListener & MediaPlayer.OnErrorListener> void setListeners(T listener) {
		this.completionListener = listener;
		this.errorListener = listener;
	}
	
	public void setVideoViewClickListener(AdNotifyListener listener) {
		this.notifyListener = listener;
	}
	
	public void setVideoPicture(Bitmap bitmap) {
		pictureView.setImageBitmap(bitmap);
	}
	
	/**
	 * 播放本地视频，seconds 为广告给出的时长
	 */
	public void playVideo(String url, int seconds) {
		Logger.info("ShowAdView playVideo " + url);
		// The ad's seconds serve as the countdown length until the player knows the real length.
		duration = seconds;
		playTime = 0;
		savedPosition = 0;
		// The player has no length yet, so this shows the ad's full duration at once, for example
		// 15 for a 15-second ad.
		showCountDown();
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();
		ticking = true;
		// Removing before posting keeps a single countdown loop when playVideo is called while a
		// run is still pending.
		handler.removeCallbacks(countDownTask);
		handler.postDelayed(countDownTask, 1000);
	}
	
	public void pauseVideo() {
		if (videoView.isPlaying()) {
			// The position is saved before pausing, and resumeVideo seeks back to it.
			savedPosition = videoView.getCurrentPosition();
			videoView.pause();
		}
	}
	
	public void resumeVideo() {
		// Resumes only a video that was started and has not completed or been stopped, and only if
		// it is not already playing.
		if (ticking && !videoView.isPlaying()) {
			videoView.seekTo(savedPosition);
			videoView.start();
		}
	}
	
	/**
	 * 已播放的秒数
	 */
	public int getPlayTime() {
		// Refreshes from the player only while playing; otherwise returns the last recorded count.
		if (videoView.isPlaying()) {
			playTime = Math.max(playTime, videoView.getCurrentPosition() / 1000);
		}
		return playTime;
	}
	
	/**
	 * 广告的应用已安装：按钮改为打开应用
	 */
	public void showOpenApp() {
		detailView.setText("打开应用");
	}
	
	/**
	 * 停止播放并释放播放器
	 */
	public void stopVideo() {
		stopCountDown();
		// After stopPlayback, and with ticking now false, resumeVideo does nothing; only a new
		// playVideo restarts playback.
		videoView.stopPlayback();
	}
	
	private int getTotalSeconds() {
		int total = videoView.getDuration();
		// Uses the player's length once known, so 15500 ms becomes 15; before preparing,
		// getDuration is not positive and the ad's seconds are used.
		return total > 0 ? total / 1000 : duration;
	}
	
	private void showCountDown() {
		// Never shows below 0, so a total of 15 with 17 played shows 0.
		countDownView.setText(String.valueOf(Math.max(0, getTotalSeconds() - playTime)));
	}
	
	private void stopCountDown() {
		ticking = false;
		handler.removeCallbacks(countDownTask);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Stops the loop when the view leaves the window so the handler no longer updates it.
		stopCountDown();
		super.onDetachedFromWindow();
	}
	
}
