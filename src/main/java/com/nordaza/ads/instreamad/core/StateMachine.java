/*
 * Drives an in-stream ad through its life by holding one current state object and passing each
 * command to it. Each state acts only on the commands it expects and ignores the rest. Requesting
 * and Finished ignore everything, so leaving them depends on prepare, reset or play being called
 * from outside. Command 8 skips the states entirely and is handled the same way in all of them.
 */
package com.nordaza.ads.instreamad.core;

import android.content.Intent;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.AdItem;
import com.nordaza.ads.data.ReportTask;

/**
 * 贴片广告状态机：空闲 → 请求中 → 收到广告 → 下载资源 → 就绪 → 播放 → 结束。
 * 命令：1 展示，2 请求，4 下载资源，5 资源就绪，7 点击，8 应用安装完成(包名)，22 播放结束，23/24 暂停/恢复。
 */
public class StateMachine {
	
	private final InStreamAdCore core;
	
	final AdState IDLE = new Idle();
	final AdState REQUESTING = new Requesting();
	final AdState RECEIVED = new Received();
	final AdState LOADING = new Loading();
	final AdState READY = new Ready();
	final AdState PLAYING = new Playing();
	final AdState FINISHED = new Finished();
	
	/**
	 * Starts as Idle; the seven state objects are created once per machine and reused.
	 */
	AdState state = IDLE;
	
	public StateMachine(InStreamAdCore core) {
		this.core = core;
	}
	
	void changeState(AdState target) {
		// Logs the states' toString names, for example "changeState Loading -> Ready".
		Logger.info("changeState " + state + " -> " + target);
		state = target;
	}
	
	/**
	 * 新的请求之前回到空闲
	 */
	public void prepare() {
		changeState(IDLE);
	}
	
	/**
	 * 收到广告，等待下载资源（命令4）
	 */
	public void reset() {
		changeState(RECEIVED);
	}
	
	/**
	 * 已就绪的广告再次加载：离开就绪状态，随后用保留的广告重新走一遍资源准备
	 */
	public void play() {
		// Moves to Received like reset, so the next command 4 downloads the kept ad's resources
		// again.
		changeState(RECEIVED);
	}
	
	public void handleCommand(byte cmd) {
		handleCommand(cmd, null);
	}
	
	public void handleCommand(byte cmd, Object obj) {
		// 安装完成在任何状态下都处理
		if (cmd == 8) {
			// The install is passed on only with a String package name and while an ad is current;
			// otherwise the command is dropped.
			if (obj instanceof String && core.getCurrentVideoAd() != null) {
				core.onAppInstalled((String) obj);
			}
			return;
		}
		state.handleEvent(cmd, obj);
	}
	
	private class Idle implements AdState {
		@Override
		public void handleEvent(byte cmd, Object obj) {
			if (cmd == 2) {
				// The state changes before the request starts, so a second command 2 sent
				// meanwhile lands in Requesting and is ignored.
				changeState(REQUESTING);
				// 先补发之前失败的上报
				core.flushReports();
				core.startRequest();
			}
		}
		
		@Override
		public String toString() {
			return "Idle";
		}
	}
	
	private class Requesting implements AdState {
		@Override
		public void handleEvent(byte cmd, Object obj) {
		}
		
		@Override
		public String toString() {
			return "Requesting";
		}
	}
	
	private class Received implements AdState {
		@Override
		public void handleEvent(byte cmd, Object obj) {
			if (cmd == 4) {
				// Entering Loading first means a repeated command 4 during the download is
				// ignored.
				changeState(LOADING);
				core.downloadAdResources();
			}
		}
		
		@Override
		public String toString() {
			return "Received";
		}
	}
	
	private class Loading implements AdState {
		@Override
		public void handleEvent(byte cmd, Object obj) {
			if (cmd == 5) {
				// Ready is set before the success notification, so a display command sent in
				// response to it finds the machine already Ready.
				changeState(READY);
				core.notifyLoadSuccess();
			}
		}
		
		@Override
		public String toString() {
			return "Loading";
		}
	}
	
	private class Ready implements AdState {
		@Override
		public void handleEvent(byte cmd, Object obj) {
			if (cmd == 1) {
				AdItem item = core.getCurrentVideoAd();
				// A missing ad, or isReadyPlay false, leaves the state at Ready so display can be
				// retried.
				if (item == null || !core.isReadyPlay()) {
					Logger.error("InStreamAd can not display now.");
					return;
				}
				changeState(PLAYING);
				// The picture is set before playback so it covers the video until the player is
				// prepared.
				if (item.image != null) {
					core.videoView.setVideoPicture(item.image);
				}
				core.videoView.playVideo(item.productUrl, item.videoDuration);
			}
		}
		
		@Override
		public String toString() {
			return "Ready";
		}
	}
	
	private class Playing implements AdState {
		@Override
		public void handleEvent(byte cmd, Object obj) {
			if (cmd == 22) {
				changeState(FINISHED);
				core.onVideoFinished();
			} else if (cmd == 23) {
				core.videoView.pauseVideo();
			} else if (cmd == 24) {
				// Command 24 is acted on only while core.resumed is true; otherwise it is ignored.
				if (core.resumed) {
					core.videoView.resumeVideo();
				}
			} else if (cmd == 7) {
				handleClick();
			}
		}
		
		/**
		 * download:// 开头的下载应用，其他的在内置浏览器中打开落地页
		 */
		private void handleClick() {
			AdItem item = core.getCurrentVideoAd();
			// Only the first landing URL is used; an empty list gives null, which the empty check
			// below rejects.
			String url = item.landingUrls.isEmpty() ? null : item.landingUrls.get(0);
			if (TextUtils.isEmpty(url)) {
				Logger.error("InStreamAd click url is empty.");
				return;
			}
			if (url.startsWith("download://")) {
				// 等待安装完成的通知（命令8）
				core.register();
				core.handleClickUrl(url);
			} else {
				// click_type 1 的默认点击上报已包含落地页上报
				if (item.clickType != 1) {
					new ReportTask(core.adResponse).reportLanding();
				}
				// Static fields hand the url and the core's callback to BrowserAdActivity before
				// it starts.
				BrowserAdActivity.url = url;
				BrowserAdActivity.closeListener = core.getCallback();
				Intent intent = new Intent(AppUtils.appContext, BrowserAdActivity.class);
				// NEW_TASK is needed because the activity is started from the application context,
				// not from an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppUtils.appContext.startActivity(intent);
			}
		}
		
		@Override
		public String toString() {
			return "Playing";
		}
	}
	
	private class Finished implements AdState {
		@Override
		public void handleEvent(byte cmd, Object obj) {
		}
		
		@Override
		public String toString() {
			return "Finished";
		}
	}
	
}
