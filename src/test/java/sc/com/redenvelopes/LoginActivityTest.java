/*
 * Checks WeChat sign-in from the app's launcher screen against the app server. launchAndTap builds
 * whichever activity the manifest's launcher intent names and taps its "微信登录" button. signInWith
 * then feeds a WeChat auth reply with a given code to WXEntryActivity and pauses and resumes the
 * login screen. The reply's state is copied from WxConstants.reqId, which the tap sets, so the tap
 * must come first. Per the tests, code "alice" stores member m1 under "scuser" and opens
 * MainActivity, while "banned" shows a failure toast and stores nothing.
 */
package sc.com.redenvelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import sc.com.common.conf.WxConstants;
import sc.com.common.util.SPUtils;
import sc.com.redenvelopes.model.Memeber;
import sc.com.redenvelopes.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both fields are static; clearing them means the reqId checked later can only come from
        // this test's own tap.
        WxConstants.code = null;
        WxConstants.reqId = null;
    }

    /** The launcher intent from the manifest, its activity set up, and the WeChat button tapped. */
    private ActivityController<? extends Activity> launchAndTap() throws Exception {
        // Starting from the manifest's launcher intent lets the first test prove that the launcher
        // screen is LoginActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        Screens.tap(controller.get(), "微信登录");
        return controller;
    }

    private void signInWith(ActivityController<? extends Activity> login, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        // Carries the request id set by the tap, as a reply to that request would.
        resp.state = WxConstants.reqId;
        Activity entry = WeChat.reply(WXEntryActivity.class, resp);
        assertTrue(entry.isFinishing());
        // Pause and resume is what the login screen goes through when the WeChat entry screen
        // finishes and returns to it.
        login.pause().resume();
    }

    @Test
    public void tappingTheWeChatButtonOnTheLauncherScreenSendsTheSignInRequestAndNothingElse() throws Exception {
        ActivityController<? extends Activity> login = launchAndTap();

        assertTrue(login.get() instanceof LoginActivity);
        assertTrue(WxConstants.api.getClass().getName().startsWith("com.tencent.mm.opensdk."));
        assertNotNull(WxConstants.reqId);
        assertFalse(WxConstants.loginRes);
        // With no reply, going through pause and resume must start nothing and leave the screen
        // open.
        login.pause().resume();
        Screens.settle(300);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.get().isFinishing());
    }

    @Test
    public void weChatAuthCodeSignsInStoresTheMemberAndOpensTheMainScreen() throws Exception {
        ActivityController<? extends Activity> login = launchAndTap();
        signInWith(login, "alice");

        Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // SPUtils.get returns an Object, so it is turned into a string and parsed as the stored
        // member JSON.
        Memeber m = new Gson().fromJson(SPUtils.get(app, "scuser", "").toString(), Memeber.class);
        assertEquals("m1", m.getScid());
        assertEquals("阿明", m.getNickname());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.get().isFinishing());

        // The intent the login started must open a visible MainActivity with GisFragment in its
        // fragment container.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Screens.settle(500);
        assertTrue(main.getWindow().getDecorView().isShown());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GisFragment);
    }

    @Test
    public void anEmptySignInReplyShowsLoginFailedAndStaysOnTheLoginScreen() throws Exception {
        ActivityController<? extends Activity> login = launchAndTap();
        signInWith(login, "banned");

        Screens.waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The default "" is returned, meaning nothing was saved under "scuser".
        assertEquals("", SPUtils.get(app, "scuser", "").toString());
        assertFalse(WxConstants.loginRes);
    }
}
