/*
 * Keeps at most one receiver, held in a static field and registered on the application context
 * rather than on the caller's context. Each of the three broadcasts becomes a numbered event on
 * the shared EventDispatcher. Nothing here unregisters it, so isRegistered stays true once
 * register succeeds.
 */
package com.nordaza.ads.video.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.nordaza.ads.commonlib.base.EventDispatcher;
import com.nordaza.ads.commonlib.util.Logger;

/**
 * Runtime receiver for what should pause or resume a playing video ad: headphones unplugged
 * (event 4), screen off (event 13), user back on the unlocked screen (event 5).
 */
public class AudioReceiver extends BroadcastReceiver {
    private static AudioReceiver receiver = null;

    public static boolean isRegistered() {
        return receiver != null;
    }

    public static void register(Context context) {
        // A null context or an existing receiver makes this a no-op, so repeated calls register
        // only once.
        if (context == null || receiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Screen-off broadcasts reach only receivers registered at runtime, not ones declared in
        // the manifest.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        receiver = new AudioReceiver();
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("AudioReceiver " + action);
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            EventDispatcher.getInstance().dispatch(4, null);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            EventDispatcher.getInstance().dispatch(13, null);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            EventDispatcher.getInstance().dispatch(5, null);
        }
    }
}
