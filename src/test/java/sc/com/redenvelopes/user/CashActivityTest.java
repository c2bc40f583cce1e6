/*
 * Four tests cover the wallet withdrawal screen. open() signs the member in, starts CashActivity
 * and waits until the balance text has arrived. Typing an amount updates miNum with its value in
 * 米粒; "全部" fills in the whole balance. Saving checks the amount locally and refuses it with a
 * toast. An accepted withdrawal reloads the balance. A member without a phone gets a dialog that
 * leads to BindPhoneActivity.
 */
package sc.com.redenvelopes.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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

/** Wallet withdrawal: 阿明 (alice) has 2000 米粒 at 0.01 元, 小红 (bob) has no bound phone. */
@RunWith(RobolectricTestRunner.class)
public class CashActivityTest extends AppTest {

    @Test
    public void theBalanceAndTheMiliOfAnAmountShowAndBadAmountsAreRefused() {
        CashActivity cash = open("alice", "可转出金额：20.00元");
        type(cash, "5");
        // 5 元 at 0.01 元 per 米粒 is 500 米粒, printed with four decimals.
        assertEquals("=500.0000米粒", text(cash, R.id.miNum));
        Screens.tap(cash, "全部");
        assertEquals("20.00 =2000.0000米粒", text(cash, R.id.cashMoney) + " " + text(cash, R.id.miNum));

        // Refusal cases: an empty amount; 0.5 is below 1 元; 20.01 is above the 20.00 balance; "."
        // is not a number and is reported as under 1 元. After ".", the conversion shows zero.
        assertRefused(cash, "", "转出金额不能为空");
        assertRefused(cash, "0.5", "转出金额必须大于1元");
        assertRefused(cash, "20.01", "转出金额不能大于钱包余额");
        assertRefused(cash, ".", "转出金额必须大于1元");
        assertEquals("=0.0000米粒", text(cash, R.id.miNum));
    }

    @Test
    public void beforeTheBalanceHasArrivedAmountsAreRefusedAndAllFillsNothing() {
        Screens.signIn("alice");
        // With an unreachable server, the balance never arrives. The conversion then shows zero,
        // "全部" fills 0.00, and any positive amount exceeds the balance.
        ScGlobal.basePath = "http://localhost:1/"; // the server can't be reached
        CashActivity cash = Robolectric.buildActivity(CashActivity.class).setup().get();
        type(cash, "5");
        assertEquals("=0.0000米粒", text(cash, R.id.miNum));
        Screens.tap(cash, "全部");
        assertEquals("0.00", text(cash, R.id.cashMoney));
        assertRefused(cash, "5", "转出金额不能大于钱包余额");
    }

    @Test
    public void anAcceptedWithdrawalIsSentAndTheBalanceReloads() {
        CashActivity cash = open("alice", "可转出金额：20.00元");
        type(cash, "5");
        cash.findViewById(R.id.saveBtn).performClick();
        // The reloaded balance is 20.00 - 5 = 15.00. The save button must be enabled again once
        // the request has finished.
        Screens.waitFor(() -> text(cash, R.id.money).equals("可转出金额：15.00元"));
        assertEquals("提现申请成功", ShadowToast.getTextOfLatestToast());
        assertEquals(true, cash.findViewById(R.id.saveBtn).isEnabled());
    }

    @Test
    public void aMemberWithoutABoundPhoneIsOfferedTheBindPhoneScreen() {
        CashActivity cash = open("bob", "可转出金额：5.00元");
        type(cash, "2");
        cash.findViewById(R.id.saveBtn).performClick();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's click is handled synchronously. Idling the main looper lets any
        // work it posted run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BindPhoneActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Declining to proceed without a phone sends no withdrawal, so the balance is unchanged.
        assertEquals("可转出金额：5.00元", text(cash, R.id.money));
        assertFalse(ShadowToast.showedToast("提现申请成功。"));
    }

    private static CashActivity open(String member, String balance) {
        Screens.signIn(member);
        CashActivity cash = Robolectric.buildActivity(CashActivity.class).setup().get();
        // Waiting for the exact balance text also guards against reading the screen before the
        // server's reply has been shown.
        Screens.waitFor(() -> balance.equals(text(cash, R.id.money)));
        return cash;
    }

    private static void type(CashActivity cash, String amount) {
        ((EditText) cash.findViewById(R.id.cashMoney)).setText(amount);
    }

    private static void assertRefused(CashActivity cash, String amount, String toast) {
        type(cash, amount);
        cash.findViewById(R.id.saveBtn).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static String text(CashActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
