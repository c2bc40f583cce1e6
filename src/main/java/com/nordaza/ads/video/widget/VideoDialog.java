/*
 * Builds a dialog in code for one of three situations: a white vertical layout with a message and
 * an end-aligned row of buttons chosen by type. Each button gets a fixed id from the constants and
 * the same click listener, so that listener tells the buttons apart by id. The dialog does not
 * dismiss itself on a click. Back and outside taps can't cancel it, so only the listener's
 * handling of a button ends it.
 */
package com.nordaza.ads.video.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The video ad's question dialogs. Its buttons carry the ids the controller's click listener
 * switches on: confirm/cancel download, continue/exit playing, and OK.
 */
public class VideoDialog extends Dialog {
    public static final int ID_OK = 1049005;
    public static final int ID_CONFIRM_DOWNLOAD = 1050797;
    public static final int ID_CANCEL_DOWNLOAD = 1050541;
    public static final int ID_CONTINUE_PLAY = 1050029;
    public static final int ID_EXIT_PLAY = 1049773;

    public enum DialogType {
        /**
         * Not on Wi-Fi: download the app anyway?
         */
        DOWNLOAD_APP_NOTICE,
        /**
         * The video file is gone.
         */
        ERROR_PLAYING,
        /**
         * Close pressed before the video ended.
         */
        EXIT_PLAYING
    }

    /**
     * message replaces the type's own text when not empty; listener gets the button clicks.
     */
    public VideoDialog(Context context, String message, DialogType type, View.OnClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        // 16 dp of padding converted to pixels: at density 2.0 this is 32 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView text = new TextView(context);
        text.setTextColor(Color.BLACK);
        text.setText(TextUtils.isEmpty(message) ? defaultMessage(type) : message);
        root.addView(text);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        root.addView(buttons);
        // Buttons are added left to right in this order within the end-aligned row, so the
        // proceeding choice sits last.
        if (type == DialogType.DOWNLOAD_APP_NOTICE) {
            addButton(buttons, ID_CANCEL_DOWNLOAD, "取消", listener);
            addButton(buttons, ID_CONFIRM_DOWNLOAD, "下载", listener);
        } else if (type == DialogType.EXIT_PLAYING) {
            addButton(buttons, ID_CONTINUE_PLAY, "继续播放", listener);
            addButton(buttons, ID_EXIT_PLAY, "退出", listener);
        } else {
            // ERROR_PLAYING, the only other type, gets just the OK button.
            addButton(buttons, ID_OK, "确定", listener);
        }
        setContentView(root);
    }

    private static String defaultMessage(DialogType type) {
        switch (type) {
            case DOWNLOAD_APP_NOTICE:
                return "当前为非Wi-Fi网络，是否继续下载应用？";
            case EXIT_PLAYING:
                return "视频还未播放完，确定退出吗？";
            // ERROR_PLAYING falls to this default text.
            default:
                return "视频文件不存在，无法播放";
        }
    }

    private void addButton(LinearLayout parent, int id, String label, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(label);
        button.setOnClickListener(listener);
        parent.addView(button);
    }
}
