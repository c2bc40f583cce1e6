/*
 * Checks the partner withdrawal screen, CityCashActivity, against the server. It covers the amount
 * range each way accepts, the all button, and a withdrawal that lowers the balance and keeps the
 * Alipay details. It also covers the bind-phone offer for a member without a phone. open signs in,
 * builds the screen and waits until the server's balance shows, so later checks see loaded
 * figures. assertRefused types an amount, taps a way's button and compares the latest toast.
 */
package sc.com.redenvelopes.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sc.com.common.ScGlobal;
import sc.com.redenvelopes.AppTest;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.Screens;
import sc.com.redenvelopes.user.BindPhoneActivity;

/** Partner withdrawal: WeChat from 1 to below 1000 元, Alipay 1000 to 5000 元 with account and name. */
@RunWith(RobolectricTestRunner.class)
public class CityCashActivityTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void allFillsTheBalanceAndAmountsOutsideEachWaysLimitsAreRefused() {
        CityCashActivity cash = open("carol", "6000.00");
        Screens.tap(cash, "全部");
        // The all button copies the balance into the amount field as shown, two decimals included.
        assertEquals("6000.00", text(cash, R.id.cashMoney));

        assertRefused(cash, "0.5", "微信提现", "转出金额必须大于1元");
        // 8000 is refused for going over the balance, not for the 1000 WeChat cap, so the balance
        // check comes first.
        assertRefused(cash, "8000", "微信提现", "转出金额不能大于钱包余额");
        // 1000 is already too much for WeChat and 999 too little for Alipay, so the two ranges
        // meet at 1000 without overlap.
        assertRefused(cash, "1000", "微信提现", "转出金额大于1000元，请使用支付宝转出");
        assertRefused(cash, "", "微信提现", "转出金额不能为空");
        assertRefused(cash, "999", "支付宝提现", "提现金额较小，请使用微信提现");
        assertRefused(cash, "5000.5", "支付宝提现", "单次转出金额不能大于5000");
        // 5000 passes the Alipay cap and is stopped by the missing account, and then by the
        // missing name.
        assertRefused(cash, "5000", "支付宝提现", "请输入支付宝账号");
        ((EditText) cash.findViewById(R.id.aliAccount)).setText("laowang@example.com");
        assertRefused(cash, "5000", "支付宝提现", "请输入用户姓名");
        // None of the refusals changed the balance.
        assertEquals("6000.00", text(cash, R.id.money));
        // A lone dot is refused as below 1 on both ways rather than failing to parse.
        assertRefused(cash, ".", "微信提现", "转出金额必须大于1元");
        assertRefused(cash, ".", "支付宝提现", "转出金额必须大于1元");
    }

    @Test
    public void beforeTheBalanceHasArrivedAmountsAreRefusedAndAllFillsNothing() {
        Screens.signIn("carol");
        // Set after sign-in, so only the screen's balance request misses the server.
        ScGlobal.basePath = "http://localhost:1/"; // the server can't be reached
        CityCashActivity cash = Robolectric.buildActivity(CityCashActivity.class).setup().get();
        Screens.tap(cash, "全部");
        // With no balance loaded, all fills 0.00, and any positive amount is over it.
        assertEquals("0.00", text(cash, R.id.cashMoney));
        assertRefused(cash, "5", "微信提现", "转出金额不能大于钱包余额");
    }

    @Test
    public void anAcceptedWithdrawalIsSentAndTheAlipayAccountIsRemembered() {
        CityCashActivity cash = open("alice", "1500.00");
        ((EditText) cash.findViewById(R.id.cashMoney)).setText("1000");
        ((EditText) cash.findViewById(R.id.aliAccount)).setText("amin@example.com");
        ((EditText) cash.findViewById(R.id.userName)).setText("阿明");
        Screens.tap(cash, "支付宝提现");
        // 1500 minus 1000 leaves 500.00 once the server accepts, and the amount field is cleared.
        Screens.waitFor(() -> "500.00".equals(text(cash, R.id.money)));
        assertEquals("提现申请成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(cash, R.id.cashMoney));

        CityCashActivity again = open("alice", "500.00");
        // The reopened screen fills account and name from the earlier Alipay withdrawal.
        assertEquals("amin@example.com 阿明", text(again, R.id.aliAccount) + " " + text(again, R.id.userName));
        ((EditText) again.findViewById(R.id.cashMoney)).setText("200");
        Screens.tap(again, "微信提现");
        // 500 minus 200 leaves 300.00 by WeChat, with no Alipay fields involved.
        Screens.waitFor(() -> "300.00".equals(text(again, R.id.money)));
    }

    @Test
    public void aMemberWithoutABoundPhoneIsOfferedTheBindPhoneScreen() {
        CityCashActivity cash = open("bob", "300.00");
        ((EditText) cash.findViewById(R.id.cashMoney)).setText("100");
        Screens.tap(cash, "微信提现");
        // The refusal comes back from the server, so the test waits for the support-library dialog
        // offering to bind a phone.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("提现失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast("提现申请成功。"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the button click posted, so the BindPhoneActivity start is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BindPhoneActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The failed withdrawal left the balance as it was.
        assertEquals("300.00", text(cash, R.id.money));
    }

    private CityCashActivity open(String member, String balance) {
        Screens.signIn(member);
        CityCashActivity cash = Robolectric.buildActivity(CityCashActivity.class).setup().get();
        // The balance loads asynchronously; waiting for the expected figure also checks it.
        Screens.waitFor(() -> balance.equals(text(cash, R.id.money)));
        return cash;
    }

    private static void assertRefused(CityCashActivity cash, String amount, String button, String toast) {
        ((EditText) cash.findViewById(R.id.cashMoney)).setText(amount);
        Screens.tap(cash, button);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static String text(CityCashActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
