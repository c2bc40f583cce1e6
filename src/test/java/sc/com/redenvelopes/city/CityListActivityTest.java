/*
 * One end-to-end test drives the city market screen through loading, paging to the end, the three
 * sort controls, the province filter and opening a row. Each step waits with Screens.waitFor for
 * the asynchronous reply to reach the list. The helpers rebuild a row's visible text from the
 * adapter, trigger end-of-list paging by scrolling and reporting an idle scroll state, and check
 * which sort label is highlighted and which icon the sort image shows. Every expected row, count
 * and price comes from the data the server returns, so a change to that data means changing these
 * literals.
 */
package sc.com.redenvelopes.city;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sc.com.redenvelopes.AppTest;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.Screens;
import sc.com.redenvelopes.model.CityInfo;

@RunWith(RobolectricTestRunner.class)
public class CityListActivityTest extends AppTest {
    /**
     * ACTIVE is the text colour only the selected sort label may have. GREY (next line) is the
     * colour every other sort label must show.
     */
    private static final int ACTIVE = Color.parseColor("#d95b40");
    private static final int GREY = Color.parseColor("#999999");

    @Test
    public void marketLoadsPagesSortsFiltersAndOpensARow() {
        // setup() takes the activity through create, start and resume with its views laid out, so
        // its first requests are already under way when it returns.
        CityListActivity market = Robolectric.buildActivity(CityListActivity.class).setup().get();
        ListView list = market.findViewById(R.id.listView);
        Spinner provinces = market.findViewById(R.id.shengSpinner);
        // page 1 is asked for by onCreate, onResume and the province spinner: wait until every reply is in
        Screens.waitFor(() -> list.getAdapter() != null && provinces.getAdapter() != null
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // Page 1 holds 20 rows. row() joins city, nick and price with single spaces, so a row with
        // an empty nick shows two spaces, as in "深圳市  3000.00元".
        assertEquals(20, list.getCount());
        assertEquals("东城区 阿明 960.00元", row(list, 0));

        // scrolling to the end loads page 2 (4 rows); the empty page 3 stops the paging
        scrollToEnd(list);
        Screens.waitFor(() -> list.getCount() == 24);
        scrollToEnd(list);
        // hasNext goes false only when the empty page 3 comes back. The extra scroll after that
        // must request nothing more. No condition can prove that, so settle gives a stray request
        // time to show up in pageNumber or the count.
        Screens.waitFor(() -> !market.hasNext);
        scrollToEnd(list);
        Screens.settle(200);
        assertEquals(3, market.pageNumber);
        assertEquals(24, list.getCount());

        // The re-sort arrives asynchronously, so the wait watches row 0 change before the labels
        // and icon are checked. While price is not the active sort, the icon stays grey.
        market.findViewById(R.id.sortName).performClick();
        Screens.waitFor(() -> row(list, 0).startsWith("长宁区"));
        assertSort(market, R.id.sortName, R.mipmap.sort_grey);
        // The first tap on price sorts high to low, so 3000.00 leads and the icon points down.
        // Tapping the icon reverses the order, so 300.00 leads, the icon points up and price stays
        // the active label.
        market.findViewById(R.id.sortPrice).performClick();
        Screens.waitFor(() -> row(list, 0).equals("深圳市  3000.00元"));
        assertSort(market, R.id.sortPrice, R.mipmap.sort_down);
        market.findViewById(R.id.sortIcon).performClick();
        Screens.waitFor(() -> row(list, 0).equals("通州区  300.00元"));
        assertSort(market, R.id.sortPrice, R.mipmap.sort_up);

        assertEquals("浙江省", provinces.getAdapter().getItem(3));
        // Selecting index 3 fires the spinner's listener, which reloads the list for that province
        // only.
        provinces.setSelection(3);
        Screens.waitFor(() -> list.getCount() == 7);
        assertEquals("湖州市  350.00元", row(list, 0));
        // The ascending price order survives the filter: 350.00 comes first and 1800.00 is last of
        // the 7 rows.
        assertEquals("杭州市 小红 1800.00元", row(list, 6));

        // The click passes position and id 6. The activity puts the row's CityInfo into the
        // "cityInfo" extra as JSON, and Gson reads it back to check scid, name and owner.
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
        Intent detail = shadowOf(market).getNextStartedActivity();
        assertEquals(CityDetailActivity.class.getName(), detail.getComponent().getClassName());
        CityInfo city = new Gson().fromJson(detail.getStringExtra("cityInfo"), CityInfo.class);
        assertEquals("c3301 杭州市 m2", city.getScid() + " " + city.getCname() + " " + city.getUserid());
    }

    /**
     * getView is given a null convertView, so it always inflates a fresh row from the adapter's
     * current data, whatever the ListView has laid out on screen.
     */
    private static String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        return text(v, R.id.cityName) + " " + text(v, R.id.nick) + " " + text(v, R.id.price);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * setSelection moves to the last row, and idling the main looper runs the layout, so the
     * assertion can confirm the last row is really visible. Then the activity's own scroll
     * listener is called by hand with SCROLL_STATE_IDLE, the event the paging reacts to.
     */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * The loop checks all three labels: the one matching activeId must be ACTIVE and the other two
     * GREY. The icon is identified by the resource its drawable was created from, not by its
     * pixels.
     */
    private static void assertSort(CityListActivity market, int activeId, int icon) {
        for (int id : new int[]{R.id.sortDefault, R.id.sortName, R.id.sortPrice}) {
            assertEquals(id == activeId ? ACTIVE : GREY, ((TextView) market.findViewById(id)).getCurrentTextColor());
        }
        ImageView sortIcon = market.findViewById(R.id.sortIcon);
        assertEquals(icon, shadowOf(sortIcon.getDrawable()).getCreatedFromResId());
    }
}
