/*
 * Two tests cover the profile screen. The first waits for the member's phone and avatar to load,
 * then taps each button. It checks the started screen and, where relevant, the extras passed to
 * it, ending with the 客服群 link's URI. The second stores a blank member and checks that the
 * profile, main, city, bag and bind-phone screens still open, that the member-dependent actions
 * start nothing, and that nothing throws. Started intents are read in order from the application's
 * shadow by next().
 */
package sc.com.redenvelopes.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sc.com.common.ScGlobal;
import sc.com.common.util.SPUtils;
import sc.com.redenvelopes.AppTest;
import sc.com.redenvelopes.MainActivity;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.Screens;
import sc.com.redenvelopes.bag.AdvbagActivity;
import sc.com.redenvelopes.bag.UserbagActivity;
import sc.com.redenvelopes.city.BuyDetailActivity;
import sc.com.redenvelopes.city.CityCashActivity;
import sc.com.redenvelopes.city.MyCityActivity;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Screens.signIn("alice");
    }

    @Test
    public void profileShowsTheMemberAndItsButtonsOpenTheirScreens() {
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TextView phone = profile.findViewById(R.id.phone);
        ImageView avatar = profile.findViewById(R.id.headImg);
        // The avatar starts as the logo resource and is replaced by the downloaded image. isLogo
        // tells the two apart by the drawable's source resource.
        Screens.waitFor(() -> phone.getText().toString().equals("13800000001") && !isLogo(avatar.getDrawable()));
        assertTrue(((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);
        assertEquals("阿明", ((TextView) profile.findViewById(R.id.nickName)).getText().toString());

        Screens.tap(profile, "红包记录");
        // The history screen receives the signed-in member's id, m1, as "userid"; the invite URL
        // below carries the same id.
        assertEquals("m1", next(BagListActivity.class).getStringExtra("userid"));
        Screens.tap(profile, "我的城市");
        next(MyCityActivity.class);
        Screens.tap(profile, "绑定手机");
        next(BindPhoneActivity.class);
        Screens.tap(profile, "关于我们");
        Intent about = next(ServiceActivity.class);
        assertEquals("关于我们 " + ScGlobal.basePath + "wechat/bigContent?scid=aboutus",
                about.getStringExtra("title") + " " + about.getStringExtra("url"));
        Screens.tap(profile, "邀请记录");
        Intent invites = next(ServiceActivity.class);
        assertEquals("邀请记录 " + ScGlobal.basePath + "wechat/invite?userid=m1",
                invites.getStringExtra("title") + " " + invites.getStringExtra("url"));
        Screens.tap(profile, "客服群");
        String qqGroup = shadowOf(app).getNextStartedActivity().getDataString();
        // The 客服群 button starts an activity with a data URI rather than a component, so the URI
        // scheme is checked instead of a class.
        assertTrue(qqGroup, qqGroup.startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
    }

    @Test
    public void withNoMemberStoredTheScreensOpenAndTheirMemberButtonsDoNothing() {
        // Storing an empty "scuser" overrides the sign-in from setUp, so every screen below sees
        // no member.
        SPUtils.put(app, "scuser", "");
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        Screens.tap(profile, "红包记录");
        Screens.tap(profile, "邀请记录");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bagListBtn).performClick();
        // The started-activity queue is read oldest first. A null here means neither profile tap
        // nor the main screen's history button started anything.
        assertNull(shadowOf(app).getNextStartedActivity());
        Robolectric.buildActivity(MyCityActivity.class).setup();
        Robolectric.buildActivity(BuyDetailActivity.class).setup();
        Robolectric.buildActivity(CityCashActivity.class).setup();
        Robolectric.buildActivity(AdvbagActivity.class).setup();
        UserbagActivity send = Robolectric.buildActivity(UserbagActivity.class).setup().get();
        // areaClick and saveClick are called directly with a null View. Passing only requires that
        // nothing throws without a member.
        send.areaClick(null);
        send.saveClick(null);
        Robolectric.buildActivity(BindPhoneActivity.class).setup().get().saveClick(null);
        // Gives any request these screens started time to come back and be handled while the test
        // is still running.
        Screens.settle(300);
    }

    private static boolean isLogo(Drawable d) {
        return shadowOf(d).getCreatedFromResId() == R.mipmap.logo;
    }

    /**
     * Pops the oldest started intent and checks its class. If nothing was started, the intent is
     * null and getComponent throws.
     */
    private Intent next(Class<? extends Activity> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
