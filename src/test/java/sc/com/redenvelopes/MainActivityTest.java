/*
 * Checks MainActivity with alice signed in and the app server from AppTest: the bottom tabs, the
 * news and bag tabs' content, the update download and recreation. Each test builds the activity
 * with setup() and clicks tab views. It then idles the main looper so the fragment transaction
 * runs, and reads the visible fragment with shown(). A tab counts as selected when its image's
 * background comes from the given icon resource and its label has the ACTIVE colour. The update
 * flow depends on the version the server reports; setting it to the app's own version must show no
 * dialog.
 */
package sc.com.redenvelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sc.com.common.ScGlobal;
import sc.com.common.service.VersionService;
import sc.com.redenvelopes.news.NewsDetailActivity;
import sc.com.redenvelopes.user.CashActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * The label colours the tests expect on the selected tab (ACTIVE) and on an unselected one
     * (PLAIN).
     */
    static final int ACTIVE = Color.parseColor("#bc6850");
    static final int PLAIN = Color.parseColor("#9b9b9b");

    Application app;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        Screens.signIn("alice");
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /**
     * Returns the first non-hidden fragment in the manager's order, or null if all are hidden.
     */
    private Fragment shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) return f;
        }
        return null;
    }

    /** The update dialog (the other dialogs here are loading dialogs). */
    private AlertDialog updateDialog() {
        // Returns the first AlertDialog among the dialogs shown so far, or null before the update
        // dialog appears.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) return (AlertDialog) dialog;
        }
        return null;
    }

    private void assertTab(MainActivity main, int img, int text, int icon) {
        // The icon is identified by the resource id its background drawable was created from.
        assertEquals(icon, shadowOf(((ImageView) main.findViewById(img)).getBackground()).getCreatedFromResId());
        assertEquals(ACTIVE, ((TextView) main.findViewById(text)).getCurrentTextColor());
    }

    @Test
    public void tabsSwitchBetweenMapNewsAndBagAndKeepTheMapTab() {
        MainActivity main = open();
        Fragment map = shown(main);
        assertTrue(map instanceof GisFragment);
        assertTab(main, R.id.gisImg, R.id.gisText, R.mipmap.ic_tab_gis_1);

        main.findViewById(R.id.news).performClick();
        // Tab clicks post fragment transactions to the main looper, so it is idled before the
        // visible fragment is read.
        shadowOf(main.getMainLooper()).idle();
        assertTrue(shown(main) instanceof ArticleFragment);
        assertTab(main, R.id.newsImg, R.id.newsText, R.mipmap.ic_tab_news_1);
        assertEquals(PLAIN, ((TextView) main.findViewById(R.id.gisText)).getCurrentTextColor());

        main.findViewById(R.id.bag).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(shown(main) instanceof BagFragment);
        assertTab(main, R.id.bagImg, R.id.bagText, R.mipmap.ic_tab_bag_1);
        assertEquals(PLAIN, ((TextView) main.findViewById(R.id.newsText)).getCurrentTextColor());

        main.findViewById(R.id.gis).performClick();
        shadowOf(main.getMainLooper()).idle();
        // The same GisFragment instance is shown again, and the manager holds three fragments, so
        // switching tabs hides fragments rather than replacing them.
        assertSame(map, shown(main));
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
        assertTab(main, R.id.gisImg, R.id.gisText, R.mipmap.ic_tab_gis_1);
    }

    @Test
    public void newsTabListsTheArticlesAndOpensTheTappedOne() {
        MainActivity main = open();
        main.findViewById(R.id.news).performClick();
        shadowOf(main.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.listView);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // An unlaid-out ListView has no children, so getChildAt(1) would be null; a 360 by 640
        // layout creates the rows.
        list.layout(0, 0, 360, 640);

        // Row 1 is expected to carry article id "a2", which the detail screen puts into its show
        // URL.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        WebView web = (WebView) detail.findViewById(R.id.webView);
        assertEquals(ScGlobal.basePath + "wechat/article/show?id=" + intent.getStringExtra("id"),
                shadowOf(web).getLastLoadedUrl());
        assertEquals("a2", intent.getStringExtra("id"));
    }

    @Test
    public void bagTabShowsTheBalanceAndOpensTheWithdrawalScreen() {
        MainActivity main = open();
        main.findViewById(R.id.bag).performClick();
        shadowOf(main.getMainLooper()).idle();
        TextView money = (TextView) main.findViewById(R.id.money);
        Screens.waitFor(() -> money.getText().toString().equals("可转出金额：20.00元"));
        assertEquals("2000.0000米粒", ((TextView) main.findViewById(R.id.miNum)).getText().toString());

        main.findViewById(R.id.cashBtn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CashActivity.class.getName(), intent.getComponent().getClassName());
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, intent).setup().get();
        TextView cashMoney = (TextView) cash.findViewById(R.id.money);
        Screens.waitFor(() -> cashMoney.getText().toString().equals("可转出金额：20.00元"));
    }

    @Test
    public void newerVersionIsDownloadedAndOpenedForInstalling() {
        MainActivity main = open();
        Screens.waitFor(() -> updateDialog() != null);
        AlertDialog dialog = updateDialog();
        assertTrue(dialog.isShowing());

        // Here the negative button is the one that starts the download; the request id is read
        // from the activity's downloadId field.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = main.downloadId;
        assertEquals(ScGlobal.basePath + "apk/app-2.0.0.apk", shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());

        // Marks the shadowed request as finished, then broadcasts the completion for that id. The
        // activity must answer with a VIEW intent whose type is the APK MIME type and whose data
        // is the downloaded file's URI.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(main.getMainLooper()).idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(VersionService.APK_MIME, install.getType());
        assertEquals(dm.getUriForDownloadedFile(id), install.getData());
    }

    @Test
    public void sameVersionShowsNoUpdateDialog() {
        // The server reports the app's own version name, so no update should be offered.
        server.setVersion(VersionService.getVersionName(app));
        MainActivity main = open();
        // The absence of a dialog cannot be waited for, so 1.5 s of replies are let through before
        // checking.
        Screens.settle(1500);
        assertNull(updateDialog());
        assertFalse(main.isFinishing());
    }

    @Test
    public void afterTheScreenIsRecreatedOnlyTheMapTabShows() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        screen.get().findViewById(R.id.news).performClick();
        // After recreation only the map tab may be visible, and the manager must hold exactly two
        // fragments.
        MainActivity main = screen.recreate().get();
        Screens.waitFor(() -> ((ListView) main.findViewById(R.id.listView)).getAdapter() != null); // the articles came, once
        assertTrue(shown(main) instanceof GisFragment);
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> !f.isHidden()).count());
        assertEquals(2, main.getSupportFragmentManager().getFragments().size());
    }
}
