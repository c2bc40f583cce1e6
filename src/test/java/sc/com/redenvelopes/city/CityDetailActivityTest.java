/*
 * Checks the city detail screen, CityDetailActivity, and its three ways to buy: system pay from
 * the partner balance, WeChat and Alipay. The screen opens with the server's city JSON for a
 * Beijing district in the cityInfo extra. Buying first needs the rules screen accepted; pay skips
 * that by storing the cityRuleFlag preference, then picks a way in the payment dialog. setUp signs
 * in with code alice and clears the cached WeChat API handle before each test. balance reads the
 * figure MyCityActivity shows, and direct server calls check prices, owners and pending orders.
 */
package sc.com.redenvelopes.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sc.com.common.ScGlobal;
import sc.com.common.conf.WxConstants;
import sc.com.common.util.SPUtils;
import sc.com.redenvelopes.AppTest;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.Screens;
import sc.com.redenvelopes.WeChat;

@RunWith(RobolectricTestRunner.class)
public class CityDetailActivityTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The handle is static and survives between tests, so it is cleared and each test's
        // screens set it up afresh.
        WxConstants.api = null;
        Screens.signIn("alice");
    }

    @Test
    public void detailShowsTheCityAndItsRecordsAndOffersPaymentOnceTheRulesAreAccepted() {
        CityDetailActivity detail = open("朝阳区");
        ListView records = detail.findViewById(R.id.listView);
        // The records list gets its adapter once the server's answer arrives.
        Screens.waitFor(() -> records.getAdapter() != null);
        assertEquals("朝阳区 小红 1500.00", text(detail, R.id.cityName) + " " + text(detail, R.id.nick) + " " + text(detail, R.id.price));
        assertEquals(1, records.getCount());
        // Builds the first row fresh from the adapter to read its price, 1250.00, without waiting
        // for layout.
        TextView record = records.getAdapter().getView(0, null, records).findViewById(R.id.price);
        assertEquals("1250.00", record.getText().toString());

        detail.findViewById(R.id.buyBtn).performClick();
        // With the rules not yet accepted, buy opens CityRuleActivity instead of the payment
        // dialog.
        Intent rules = shadowOf(app).getNextStartedActivity();
        assertEquals(CityRuleActivity.class.getName(), rules.getComponent().getClassName());
        CityRuleActivity ruleScreen = Robolectric.buildActivity(CityRuleActivity.class, rules).setup().get();
        // The rules page loads from the server's bigContent page for cityRule.
        assertEquals(ScGlobal.basePath + "wechat/bigContent?scid=cityRule",
                shadowOf((android.webkit.WebView) ruleScreen.findViewById(R.id.webView)).getLastLoadedUrl());
        Screens.tap(ruleScreen, "同意并继续");
        assertTrue(ruleScreen.isFinishing());

        // After agreeing, the same button shows the payment dialog, recognised by its system-pay
        // option.
        detail.findViewById(R.id.buyBtn).performClick();
        Dialog payment = ShadowDialog.getLatestDialog();
        assertTrue(payment.isShowing() && payment.findViewById(R.id.sys) != null);

        // one's own city: 购买 offers nothing
        payment.dismiss();
        CityDetailActivity own = open("东城区");
        // Counts the shown dialogs before and after the tap, because the latest dialog is still
        // the dismissed payment one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        own.findViewById(R.id.buyBtn).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void systemPayBuysTheCityFromThePartnerBalanceAndIsRefusedWhenThatIsShort() {
        // The partner balance starts at 1500.00 for this member.
        assertEquals("1500.00", balance());
        pay(open("西城区"), R.id.sys);
        Screens.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        String city = Screens.fetch("city/info/getCityInfo", "shi", "北京市", "xian", "西城区");
        // After system pay, the city is listed under userid m1 at 1080.00, and the balance drops
        // by 900.00, from 1500.00 to 600.00.
        assertTrue(city, city.contains("\"price\":\"1080.00\",\"userid\":\"m1\",\"nick\":\"阿明\""));
        assertEquals("600.00", balance());

        CityDetailActivity dear = open("海淀区"); // 1200 元
        // The expected answer is the in-trade toast. The screen stays open, the balance is
        // unchanged and the city does not pass to m1.
        pay(dear, R.id.sys);
        Screens.waitFor(() -> "该城交易中，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dear.isFinishing());
        assertEquals("600.00", balance());
        assertFalse(Screens.fetch("city/info/getCityInfo", "shi", "北京市", "xian", "海淀区").contains("m1"));
    }

    @Test
    public void wechatPayHandsTheServersPayRequestToWeChatAndTheCityIsThenInATrade() throws Exception {
        WeChat.install();
        CityDetailActivity detail = open("海淀区");
        // WeChat pay hands the server's pay request to com.tencent.mm, and the screen finishes.
        pay(detail, R.id.wechat);
        Screens.waitFor(detail::isFinishing);
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("1900000109", toWeChat.getStringExtra("_wxapi_payreq_partnerid"));
        String prepayId = toWeChat.getStringExtra("_wxapi_payreq_prepayid");

        CityDetailActivity again = open("海淀区");
        // A second attempt at the same city is refused while the WeChat order holds it.
        pay(again, R.id.ali);
        Screens.waitFor(() -> "该城交易中，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", Screens.fetch("city/buyInfo/cancelPay", "prepayid", prepayId)); // it was the pending order
    }

    @Test
    public void alipayAnswersUnpaidAndTheOrderIsCancelled() {
        CityDetailActivity detail = open("丰台区");
        pay(detail, R.id.ali);
        // The Alipay call reports failure, shown as the failure toast.
        Screens.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // orderid is read straight from the activity. The order made for Alipay has the ali
        // prefix.
        assertTrue(detail.orderid.startsWith("ali"));
        // cancelPay goes out with that order id: the order no longer holds the city, so it can be bought
        boolean[] bought = {false};
        Screens.waitFor(() -> bought[0] || (bought[0] = "提交成功".equals(
                Screens.fetch("city/buyInfo/sysPay", "userid", "m3", "cityid", "c1106"))));
    }

    private CityDetailActivity open(String district) {
        Intent intent = new Intent(app, CityDetailActivity.class)
                .putExtra("cityInfo", Screens.fetch("city/info/getCityInfo", "shi", "北京市", "xian", district));
        return Robolectric.buildActivity(CityDetailActivity.class, intent).setup().get();
    }

    /** The partner balance that MyCityActivity shows. */
    private static String balance() {
        // Builds a fresh MyCityActivity on each call and waits for a figure other than 0.00. A
        // balance of exactly 0.00 would therefore keep it waiting.
        MyCityActivity mine = Robolectric.buildActivity(MyCityActivity.class).setup().get();
        TextView money = mine.findViewById(R.id.money);
        Screens.waitFor(() -> !"0.00".equals(money.getText().toString()));
        return money.getText().toString();
    }

    private void pay(CityDetailActivity detail, int way) {
        // Marks the rules as accepted, so buy goes straight to the payment dialog. way is the id
        // of the dialog's option: sys, wechat or ali.
        SPUtils.put(app, "cityRuleFlag", "1");
        detail.findViewById(R.id.buyBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(way).performClick();
    }

    private static String text(CityDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
