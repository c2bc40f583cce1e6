package com.nordaza.ads.nativead.video.view;

import android.content.Context;
import android.widget.VideoView;

import com.nordaza.ads.commonlib.AdSettings;

/**
 * 自适应视频内容的VideoView: with VideoNativeAd.enableVideoContentAdaptive() it sizes itself to the
 * video's aspect ratio; otherwise it fills the space its parent gives it.
 */
public class AdaptiveVideoView extends VideoView {

    public AdaptiveVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (AdSettings.getInstance().autoReport) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        }
    }
}
