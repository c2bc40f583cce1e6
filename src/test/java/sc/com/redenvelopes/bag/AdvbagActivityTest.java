/*
 * Checks the ad packet screen, AdvbagActivity, against the running server. Opening it credits an
 * amount that also appears as a 米粒 figure and on the server's receipt page. Ten ad slots fill with
 * native ads, back is blocked until a countdown ends, and an ad tap raises the amount. A second
 * case points the app at an unreachable address to show that an ad tap does nothing before the
 * packet has opened.
 */
package sc.com.redenvelopes.bag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.ads.nativ.NativeExpressADView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import sc.com.common.ScGlobal;
import sc.com.redenvelopes.AppTest;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.Screens;

@RunWith(RobolectricTestRunner.class)
public class AdvbagActivityTest extends AppTest {
    /**
     * The ten ad containers in layout order. The first test expects each one to hold a
     * NativeExpressADView as its first child.
     */
    private static final int[] SLOTS = {R.id.container, R.id.container1, R.id.container2, R.id.container3, R.id.container4,
            R.id.container5, R.id.container6, R.id.container7, R.id.container8, R.id.container9};

    @Test
    public void anAdPacketShowsItsAmountAndAdsBlocksBackForFiveSecondsAndAnAdTapRaisesTheAmount() throws Exception {
        Screens.signIn("alice");
        AdvbagActivity bag = Robolectric.buildActivity(AdvbagActivity.class).setup().get(); // the map's open button starts it bare
        TextView money = bag.findViewById(R.id.money);
        // The amount arrives from the server asynchronously; an empty text means no answer yet.
        Screens.waitFor(() -> money.length() > 0);
        String first = money.getText().toString();
        assertEquals("+" + miNum(first) + "米粒", text(bag, R.id.miNum));
        // The receipt page for userid m1 must list the same amount as a system packet, which ties
        // the shown figure to what the server recorded.
        assertTrue(Screens.fetch("wechat/bagReceive", "userid", "m1").contains("系统红包</td><td>" + first + "元"));

        // container9 is the last slot, so the test waits on it before walking all ten.
        Screens.waitFor(() -> ((ViewGroup) bag.findViewById(R.id.container9)).getChildCount() > 0);
        for (int slot : SLOTS) {
            ViewGroup container = bag.findViewById(slot);
            assertEquals(View.VISIBLE, container.getVisibility());
            assertTrue(container.getChildAt(0) instanceof NativeExpressADView);
        }
        assertEquals(View.GONE, bag.findViewById(R.id.backBtn).getVisibility());
        // While the countdown runs, the back button is hidden and the back key leaves the activity
        // unfinished.
        assertFalse(back(bag));

        ((ViewGroup) bag.findViewById(R.id.container3)).getChildAt(0).performClick();
        Screens.waitFor(() -> !first.equals(money.getText().toString()));
        String raised = money.getText().toString();
        // Compares as BigDecimal, so the raise is judged by value, not by string order. On failure
        // the message shows the raised amount.
        assertTrue(raised, new BigDecimal(raised).compareTo(new BigDecimal(first)) > 0);
        assertEquals("+" + miNum(raised) + "米粒", text(bag, R.id.miNum));

        // Once the countdown ends, the back button appears, the countdown view is gone, and the
        // back key finishes the screen.
        Screens.waitFor(() -> bag.findViewById(R.id.backBtn).getVisibility() == View.VISIBLE); // about 6 s
        assertEquals(View.GONE, bag.findViewById(R.id.countDown).getVisibility());
        assertTrue(back(bag));
    }

    @Test
    public void anAdTappedBeforeThePacketHasOpenedChangesNothing() {
        Screens.signIn("alice");
        // Set after sign-in, so only the screen's own requests miss the server and the packet
        // never opens.
        ScGlobal.basePath = "http://localhost:1/"; // the server can't be reached
        AdvbagActivity bag = Robolectric.buildActivity(AdvbagActivity.class).setup().get();
        Screens.waitFor(() -> ((ViewGroup) bag.findViewById(R.id.container3)).getChildCount() > 0);
        ((ViewGroup) bag.findViewById(R.id.container3)).getChildAt(0).performClick();
        // Runs 300 ms of looper time, so any late reaction to the tap would show before the check.
        Screens.settle(300);
        assertEquals("", text(bag, R.id.money));
    }

    /** Presses and releases the back key; true when that closed the screen. */
    private static boolean back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return a.isFinishing();
    }

    /**
     * Turns a yuan amount into the 米粒 figure at 100 per yuan with four decimals: "0.35" moves to
     * 35 and prints "35.0000". setScale(4) has no rounding mode, so an amount with more than six
     * decimals would throw ArithmeticException.
     */
    private static String miNum(String yuan) {
        return new BigDecimal(yuan).movePointRight(2).setScale(4).toPlainString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
