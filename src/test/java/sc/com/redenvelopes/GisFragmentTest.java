/*
 * Drives the map tab of MainActivity under Robolectric against the app server started by AppTest,
 * with alice's member record stored before each test. fixAt fakes both the device's GPS fix and
 * the geocoder's address for a place. openMapInBeijing first saves the place keys, then opens the
 * screen and waits until the server's packets are drawn as markers. marker, tap and started then
 * find a map marker by tag, click its view to get the newest dialog, and take the next started
 * intent while checking its class. started removes each intent it returns from Robolectric's
 * queue, so successive calls read the launches in order.
 */
package sc.com.redenvelopes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import sc.com.common.ScGlobal;
import sc.com.common.conf.WxConstants;
import sc.com.common.util.SPUtils;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.bag.AdvbagActivity;
import sc.com.redenvelopes.bag.AdvbagUserActivity;
import sc.com.redenvelopes.bag.UserbagActivity;
import sc.com.redenvelopes.city.CityDetailActivity;
import sc.com.redenvelopes.model.CityInfo;
import sc.com.redenvelopes.model.Send;
import sc.com.redenvelopes.user.BagListActivity;
import sc.com.redenvelopes.user.ServiceActivity;

/** The map tab of MainActivity as alice (m1, 2 invites, 20 yuan) sees it, against the app server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GisFragmentTest extends AppTest {

    Application app;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // The WeChat API handle is static and would otherwise carry over from an earlier test;
        // theShareMarker test sets WeChat up itself.
        WxConstants.api = null;
        Screens.signIn("alice");
    }

    /**
     * Parallel arrays: entry i of a place is saved under KEYS[i]. fixAt reads entries 0 and 1 as
     * latitude and longitude, and entries 2 to 4 as province, city and district.
     */
    static final String[] KEYS = {"lat", "lng", "sheng", "shi", "xian"};
    static final String[] BEIJING = {"39.906049", "116.398773", "北京市", "北京市", "东城区"};
    static final String[] HANGZHOU = {"30.274084", "120.15507", "浙江省", "杭州市", "西湖区"};

    /** The device's fix at the place, and the geocoder's address for it. */
    private void fixAt(String[] place) {
        Address a = new Address(Locale.CHINA);
        a.setAdminArea(place[2]);
        a.setLocality(place[3]);
        a.setSubLocality(place[4]);
        // The geocoder shadow answers a reverse lookup with this single address, so the district
        // the app derives from the fix comes from the place array.
        shadowOf(TencentLocationManager.getInstance(app).getGeocoder()).setFromLocation(Collections.singletonList(a));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(place[0]));
        fix.setLongitude(Double.parseDouble(place[1]));
        fix.setTime(System.currentTimeMillis());
        // The shadowed LocationManager hands this fix to the listeners registered with it, as if
        // GPS had reported it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    ActivityController<MainActivity> screen;

    /** MainActivity as LoginActivity starts it; the map tab is its default tab. */
    private MainActivity openMain() {
        // setup() runs create, start and resume. The controller is kept in a field so
        // aClosedMapTakesNoMoreFixes can drive the same screen to destroy.
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        return screen.get();
    }

    /** The member was last located (saved place), and is now, at the seed's spot in 北京市东城区. */
    private MainActivity openMapInBeijing() {
        // The place is saved before the screen opens, so the screen starts with a saved place in
        // 东城区 as well as a live fix there.
        for (int i = 0; i < KEYS.length; i++) {
            SPUtils.put(app, KEYS[i], BEIJING[i]);
        }
        fixAt(BEIJING);
        MainActivity main = openMain();
        // The test expects pwdBagb2 among the Beijing packets, so its marker shows that the packet
        // reply has been drawn; the 500 ms settle lets the other replies, such as the balance and
        // the notice, land too.
        Screens.waitFor(() -> marker(main, "pwdBagb2") != null);
        Screens.settle(500);
        return main;
    }

    private static TencentMap map(MainActivity main) {
        return ((MapView) main.findViewById(R.id.mapview)).getMap();
    }

    /**
     * Linear search by tag that returns the first match, or null when no marker has the tag.
     * Several markers share the tag "redbag", so only the first of them is returned.
     */
    private static Marker marker(MainActivity main, String tag) {
        for (Marker m : map(main).getMarkers()) {
            if (tag.equals(m.getTag())) {
                return m;
            }
        }
        return null;
    }

    private Dialog tap(MainActivity main, String tag) {
        // Throws NullPointerException when no marker has the tag. The dialog returned is simply
        // the latest one shown, which the tests take to be the one this click opened.
        marker(main, tag).getView().performClick();
        return ShadowDialog.getLatestDialog();
    }

    private Intent started(Class<?> screen) {
        // Fails with NullPointerException when nothing was started. Because the intent is
        // consumed, a later call sees the launch after it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String bagOf(Intent intent) {
        // The "userBag" extra is the packet as Send JSON; only its scid is compared.
        return new Gson().fromJson(intent.getStringExtra("userBag"), Send.class).getScid();
    }

    @Test
    public void theMapShowsNearbyPacketsTheMemberTheShareRadiusTheBalanceAndTheNotice() {
        MainActivity main = openMapInBeijing();

        // Five ad packets share the tag "redbag". With b1, b2, b3, the share marker and the
        // member's position that makes 5 + 5 = 10 markers, which the size check below expects.
        assertEquals(5, map(main).getMarkers().stream().filter(m -> "redbag".equals(m.getTag())).count());
        for (String tag : new String[]{"userBagb1", "pwdBagb2", "pwdBagb3", "shareMarker", "userPos"}) {
            assertNotNull(tag, marker(main, tag));
        }
        assertEquals(10, map(main).getMarkers().size());
        assertEquals(39.906049, marker(main, "userPos").getPosition().getLatitude(), 1e-9);
        TextView areaSize = marker(main, "shareMarker").getView().findViewById(R.id.areaSize);
        // The share radius is shown as "1200米" and drawn as a circle of radius 1200.0, so both
        // come from the same value.
        assertEquals("1200米", areaSize.getText().toString());
        assertEquals(1200.0, map(main).getCircles().get(0).getRadius(), 0);
        assertEquals("20.00000000", ((TextView) main.findViewById(R.id.userMoney)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.notice).getVisibility());
        assertEquals("新版上线，红包天天抢", ((TextView) main.findViewById(R.id.noticeTitle)).getText().toString());
    }

    @Test
    public void aFailedFixSaysSoAndALaterFixIsSavedAndThePacketsAndCityBadgeAreFetchedForIt() {
        // No saved place and no fix have been set, so the first location attempt fails and a toast
        // is expected. Packets are still fetched, and b1 is drawn.
        MainActivity main = openMain();
        Screens.waitFor(() -> "定位失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        Screens.waitFor(() -> marker(main, "userBagb1") != null);
        Screens.settle(500);
        main.findViewById(R.id.cityInfo).performClick();
        // Null means the badge click started nothing, because no district is known yet.
        assertNull("no district known yet, no city badge", shadowOf(app).getNextStartedActivity());

        fixAt(HANGZHOU);
        // Advancing the looper clock by 60 s lets the time-driven location updates run and deliver
        // the Hangzhou fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(HANGZHOU[i], SPUtils.get(app, KEYS[i], ""));
        }
        // The Hangzhou packet set is expected to hold b3 but not b1, so this condition proves the
        // markers were refetched for the new place.
        Screens.waitFor(() -> marker(main, "userBagb1") == null && marker(main, "pwdBagb3") != null);
        assertEquals(30.274084, marker(main, "userPos").getPosition().getLatitude(), 1e-9);
        // The city info arrives in a later reply, so the badge is clicked on each poll. peek
        // leaves the intent queued for started below.
        Screens.waitFor(() -> {
            main.findViewById(R.id.cityInfo).performClick();
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        CityInfo city = new Gson().fromJson(started(CityDetailActivity.class).getStringExtra("cityInfo"), CityInfo.class);
        assertEquals("杭州市", city.getCname());
    }

    @Test
    public void aClosedMapTakesNoMoreFixes() {
        openMapInBeijing();
        // After pause, stop and destroy, a Hangzhou fix plus 60 s of looper time must leave the
        // saved district at 东城区.
        screen.pause().stop().destroy();
        fixAt(HANGZHOU);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("东城区", SPUtils.get(app, "xian", ""));
    }

    @Test
    public void theReCentreButtonReloadsTheMapAroundTheMember() {
        MainActivity main = openMapInBeijing();
        // A copy, so later changes to the map's markers cannot alter what is compared.
        List<Marker> before = new ArrayList<>(map(main).getMarkers());
        map(main).setCenter(new LatLng(39.95, 116.45));
        map(main).setZoom(11);

        main.findViewById(R.id.uerAddrBtn).performClick();

        // A reload is detected by the markers being replaced: the map is non-empty again and the
        // old first Marker object is gone. Afterwards the count must match, the zoom must be back
        // at 15 and the centre back at the member's latitude.
        Screens.waitFor(() -> !map(main).getMarkers().isEmpty() && !map(main).getMarkers().contains(before.get(0)));
        assertEquals(before.size(), map(main).getMarkers().size());
        assertEquals(15, map(main).getZoomLevel());
        assertEquals(39.906049, map(main).getMapCenter().getLatitude(), 1e-9);
    }

    @Test
    public void tappingAnAdPacketOpensTheRedPacketDialogWhoseOpenButtonStartsTheAdPacket() {
        MainActivity main = openMapInBeijing();
        // Taps the first "redbag" marker found; every marker with that tag is an ad packet.
        Dialog dlg = tap(main, "redbag");
        assertTrue(dlg.isShowing());

        dlg.findViewById(R.id.openBtn).performClick();

        started(AdvbagActivity.class);
        assertFalse(dlg.isShowing());
    }

    @Test
    public void tappingAUserPacketShowsTheSenderAndOpensThePacket() {
        MainActivity main = openMapInBeijing();
        Dialog dlg = tap(main, "userBagb1");
        ImageView logo = dlg.findViewById(R.id.logo);
        // Keeps the placeholder drawable by reference, so the wait below can tell when the
        // sender's avatar has replaced it.
        Object placeholder = logo.getDrawable();
        assertEquals("小红", ((TextView) dlg.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, dlg.findViewById(R.id.pwdIpt).getVisibility());
        Screens.waitFor(() -> logo.getDrawable() != placeholder);

        dlg.findViewById(R.id.openBtn).performClick();

        assertEquals("b1", bagOf(started(AdvbagUserActivity.class)));
        assertFalse(dlg.isShowing());
    }

    @Test
    public void aPasswordPacketAsksForItsPasswordOnlyInItsFirstFiveMinutesAndTheServerChecksIt() {
        MainActivity main = openMapInBeijing();
        // Per the test name, b2 is still inside its first five minutes, so the password field must
        // be visible.
        Dialog dlg = tap(main, "pwdBagb2");
        EditText pwd = dlg.findViewById(R.id.pwdIpt);
        assertEquals(View.VISIBLE, pwd.getVisibility());
        View open = dlg.findViewById(R.id.openBtn);

        // With an empty password the click only toasts, and nothing is started.
        open.performClick();
        assertEquals("密码不能为空。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        pwd.setText("1234");
        open.performClick();
        Intent intent = started(AdvbagUserActivity.class);
        assertEquals("1234", intent.getStringExtra("pwd"));
        // the map gets no hash of the password: the server checks what is typed
        assertNotEquals(StrUtil.md5("b2" + "8888"), new Gson().fromJson(intent.getStringExtra("userBag"), Send.class).getPwd());
        // Opening the packet screen with the wrong password "1234" must draw a toast from the
        // server's check and leave the amount empty.
        TextView money = Robolectric.buildActivity(AdvbagUserActivity.class, intent).setup().get().findViewById(R.id.money);
        Screens.waitFor(() -> "密码有误。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", money.getText().toString());

        // Each tap opens a new dialog, so the new password field is typed into.
        dlg = tap(main, "pwdBagb2");
        ((EditText) dlg.findViewById(R.id.pwdIpt)).setText("8888");
        dlg.findViewById(R.id.openBtn).performClick();
        intent = started(AdvbagUserActivity.class);
        assertEquals("b2", bagOf(intent));
        assertEquals("8888", intent.getStringExtra("pwd"));
        TextView got = Robolectric.buildActivity(AdvbagUserActivity.class, intent).setup().get().findViewById(R.id.money);
        Screens.waitFor(() -> got.length() > 0);

        // Per the test name, b3 is past its first five minutes: it has no password field and its
        // intent carries an empty "pwd".
        Dialog old = tap(main, "pwdBagb3");
        assertEquals(View.GONE, old.findViewById(R.id.pwdIpt).getVisibility());
        old.findViewById(R.id.openBtn).performClick();
        intent = started(AdvbagUserActivity.class);
        assertEquals("b3", bagOf(intent));
        assertEquals("", intent.getStringExtra("pwd"));
    }

    @Test
    public void theShareMarkerSendsTheInviteLinkToAWeChatChatOrMoments() throws Exception {
        WeChat.install();
        MainActivity main = openMapInBeijing();
        Dialog dlg = tap(main, "shareMarker");

        // Indexed by scene: index 0 is the friend button and 1 is the moments button, and each
        // must yield a request whose scene equals its index.
        int[] buttons = {R.id.friend, R.id.quan};
        for (int scene = 0; scene < 2; scene++) {
            dlg.findViewById(buttons[scene]).performClick();
            Intent toWeChat;
            // Skips started intents until one addressed to package com.tencent.mm. It throws
            // NullPointerException if the queue runs out first.
            do {
                toWeChat = shadowOf(app).getNextStartedActivity();
            } while (!"com.tencent.mm".equals(toWeChat.getComponent().getPackageName()));
            SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat.getExtras());
            assertEquals(scene, req.scene);
            assertEquals(ScGlobal.basePath + "appdownload?userid=m1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertTrue(req.message.title.endsWith("APP下载"));
            assertEquals("红包每天抢不停", req.message.description);
            // The thumbnail must be non-empty and at most 32 * 1024 = 32768 bytes.
            assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32 * 1024);
        }
    }

    @Test
    public void theNoticeCityBadgeBagListAndSendButtonsOpenTheirScreens() {
        MainActivity main = openMapInBeijing();

        main.findViewById(R.id.notice).performClick();
        // The notice screen is built from the intent the click started, so its title and loaded
        // URL come from that intent.
        ServiceActivity notice = Robolectric.buildActivity(ServiceActivity.class, started(ServiceActivity.class)).setup().get();
        assertEquals("通知公告", ((TextView) notice.findViewById(R.id.title)).getText().toString());
        assertEquals(ScGlobal.basePath + "wechat/bigContent?scid=notice",
                shadowOf((WebView) notice.findViewById(R.id.webView)).getLastLoadedUrl());
        notice.backClick(null);
        assertTrue(notice.isFinishing());

        main.findViewById(R.id.cityInfo).performClick();
        CityInfo city = new Gson().fromJson(started(CityDetailActivity.class).getStringExtra("cityInfo"), CityInfo.class);
        assertEquals("c1101", city.getScid());
        assertEquals("东城区", city.getCname());

        main.findViewById(R.id.bagListBtn).performClick();
        assertEquals("m1", started(BagListActivity.class).getStringExtra("userid"));

        main.findViewById(R.id.sendBagBtn).performClick();
        Intent send = started(UserbagActivity.class);
        // The test expects the send screen to get these values from the member record: 2 invites
        // under "invientNum", a send amount of 0.0 and "m3" as redWhite.
        assertEquals(2, send.getIntExtra("invientNum", -1));
        assertEquals(0.0, send.getDoubleExtra("sendMoney", -1), 0);
        assertEquals("m3", send.getStringExtra("redWhite"));
    }
}
