/*
 * Runs the app end to end on the JVM and saves pictures of it, with no assertions. AppServer and
 * AdServer start first because the screens load from them. The launcher activity is built, its
 * WeChat sign-in is answered through WeChat.reply, and the activity it starts next is built in
 * turn. Screens captures each stage. Both servers stop in a finally block, so their ports are
 * freed even when a step throws.
 */
package sc.com.redenvelopes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import sc.com.redenvelopes.wxapi.WXEntryActivity;
import standin.AdServer;
import standin.AppServer;

/**
 * Starts the program (README: mvn -B -ntp test -Dtest=StartApp): the stand-in servers on their
 * default ports, then the manifest's launcher activity under Robolectric. Signs in as the WeChat app
 * would answer (code "alice") and saves screenshots under target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer appServer = AppServer.start(8090);
        AdServer adServer = AdServer.start(8091);
        try {
            // Takes the launcher intent from the package manager, so the run follows whichever
            // activity the manifest declares instead of naming one.
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // setup() drives the activity through create, start, resume and visible, so the login
            // view is laid out before the capture.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
            Activity login = controller.get();
            Screens.capture(login.getWindow().getDecorView(), "login");
            System.out.println("Screenshot: target/screenshots/login.png");

            // The tap makes the app send its auth request. The lines below answer it with ERR_OK
            // and code alice through the SDK channel.
            Screens.tap(login, "微信登录");
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.code = "alice";
            WeChat.reply(WXEntryActivity.class, resp);
            // Cycles the login activity through pause and resume, as coming back from WeChat
            // would, so any work it does on resume runs after the reply.
            controller.pause().resume();
            // The main screen starts asynchronously. The test peeks without consuming until a
            // start is recorded, then takes that intent on the next line.
            Screens.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity main = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Gives the main screen three seconds of looper time to load its data and images
            // before the capture.
            Screens.settle(3000);
            Screens.capture(main.getWindow().getDecorView(), "main");
            System.out.println("Screenshot: target/screenshots/main.png");
        } finally {
            appServer.stop();
            adServer.stop();
        }
    }
}
