/*
 * Lets tests play the WeChat app's part. install registers a com.tencent.mm package that passes
 * the SDK's checks, so the app's own requests start an activity instead of being dropped. reply
 * sends a response back through the SDK's MMessageActV2 channel and builds the entry activity it
 * reaches. Both work on Robolectric's shadowed application, and reply reads its queue of started
 * activities.
 */
package sc.com.redenvelopes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Delivers a WeChat reply to the app's wxapi activities the way the WeChat app does, through the SDK's own channel. */
public class WeChat {

    /**
     * Packs the response with toBundle and sends it to the entry class in this app's package. It
     * then drains the queue of started activities until one names that class, dropping any earlier
     * starts. If none does, getNextStartedActivity yields null and the loop throws
     * NullPointerException. The returned activity has been through setup(), so its response
     * handler has already run.
     */
    public static Activity reply(Class<? extends Activity> entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!entry.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    /** Installs the WeChat app as the SDK checks it (package com.tencent.mm, the signature the SDK expects, its pay entry), so sendReq really sends. */
    public static void install() throws Exception {
        // The signature the SDK compares against is a private static constant. It is read by
        // reflection, so the installed package carries exactly that value.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The signature list holds just this one entry, built from the constant's string.
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }
}
