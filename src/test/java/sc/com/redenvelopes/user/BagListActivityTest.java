/*
 * The test checks the red-packet history screen, which shows a member's received or sent packets
 * in a WebView. The URL is built from ScGlobal.basePath and the "userid" extra. The shadow WebView
 * only records the URL it was asked to load, so page() fetches that same path from the server to
 * check the HTML. Clicking either title loads its page and swaps the two title colours.
 */
package sc.com.redenvelopes.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sc.com.common.ScGlobal;
import sc.com.redenvelopes.AppTest;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.Screens;

@RunWith(RobolectricTestRunner.class)
public class BagListActivityTest extends AppTest {

    @Test
    public void historyShowsTheReceivedPageFirstAndTheTitlesSwitchBetweenReceivedAndSent() throws Exception {
        // The grab happens before the screen opens, so the received page fetched below already
        // includes it.
        Screens.fetch("bag/send/openBag", "userid", "m2", "nick", "小红", "bagid", "b2", "pwd", "8888"); // bob grabs carol's packet
        // The "userid" extra selects whose history is shown and ends up in both page URLs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BagListActivity.class).putExtra("userid", "m2");
        BagListActivity history = Robolectric.buildActivity(BagListActivity.class, intent).setup().get();
        WebView web = history.findViewById(R.id.webview);

        assertEquals(ScGlobal.basePath + "wechat/bagReceive?userid=m2", shadowOf(web).getLastLoadedUrl());
        assertTrue(page(web).contains("<td>老王</td>"));

        // The selected title turns #333333 and the other #999999.
        history.findViewById(R.id.title2).performClick();
        assertEquals(ScGlobal.basePath + "wechat/bagSend?userid=m2", shadowOf(web).getLastLoadedUrl());
        assertTrue(page(web).contains("<td>10元 / 5个</td>"));
        assertTrue(page(web).contains("<td>3元 / 3个</td>"));
        assertEquals(Color.parseColor("#333333"), ((TextView) history.findViewById(R.id.title2)).getCurrentTextColor());
        assertEquals(Color.parseColor("#999999"), ((TextView) history.findViewById(R.id.title1)).getCurrentTextColor());

        history.findViewById(R.id.title1).performClick();
        assertEquals(ScGlobal.basePath + "wechat/bagReceive?userid=m2", shadowOf(web).getLastLoadedUrl());
        assertEquals(Color.parseColor("#333333"), ((TextView) history.findViewById(R.id.title1)).getCurrentTextColor());
    }

    /** What the server serves at the URL the WebView loaded. */
    private static String page(WebView web) throws Exception {
        // Stripping basePath leaves the relative path Screens.fetch expects. This relies on the
        // loaded URL starting with basePath.
        return Screens.fetch(shadowOf(web).getLastLoadedUrl().substring(ScGlobal.basePath.length()));
    }
}
