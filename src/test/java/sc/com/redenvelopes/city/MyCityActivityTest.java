/*
 * Two tests cover the signed-in member's city screens. The first checks that MyCityActivity shows
 * the balance and the owned cities, and that each button starts its target screen. The second
 * makes one purchase through the server, then checks that BuyDetailActivity lists the trades and
 * that a record opens CityDetailActivity. Started activities are read one per tap, in order, by
 * next(), which also checks the target class. The two text helpers read any TextView by id, either
 * from an activity's decor view or from a single row view.
 */
package sc.com.redenvelopes.city;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sc.com.common.ScGlobal;
import sc.com.redenvelopes.AppTest;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.Screens;
import sc.com.redenvelopes.model.CityInfo;
import sc.com.redenvelopes.user.ServiceActivity;

/** My cities, and the purchase records reached from it. */
@RunWith(RobolectricTestRunner.class)
public class MyCityActivityTest extends AppTest {
    /**
     * The application's shadow collects the intents started by every activity, so one queue serves
     * all screens in a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The balance, the owned cities and the purchase below all depend on the data held for the
        // member signed in here.
        Screens.signIn("alice");
    }

    @Test
    public void myCitiesShowTheBalanceAndTheCitiesAndLeadToRulesMarketRecordsAndWithdrawal() {
        MyCityActivity mine = Robolectric.buildActivity(MyCityActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.listView);
        // The wait covers both the list and the balance. A balance of "0.00" is taken to mean not
        // yet loaded, so a member whose balance really is zero would make this wait time out.
        Screens.waitFor(() -> list.getAdapter() != null && !"0.00".equals(text(mine, R.id.money)));
        assertEquals("1500.00", text(mine, R.id.money));
        assertEquals(View.GONE, mine.findViewById(R.id.noDataTip).getVisibility());
        assertEquals(2, list.getCount());
        assertEquals("东城区", text(list.getAdapter().getView(0, null, list), R.id.cityName));
        assertEquals("广州市", text(list.getAdapter().getView(1, null, list), R.id.cityName));

        // Position 1 is 广州市. Its CityInfo reaches CityDetailActivity as JSON in the "cityInfo"
        // extra, and that JSON carries scid c4401.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("c4401", new Gson().fromJson(next(CityDetailActivity.class).getStringExtra("cityInfo"), CityInfo.class).getScid());
        Screens.tap(mine, "规则");
        Intent rules = next(ServiceActivity.class);
        // The rules URL is built from ScGlobal.basePath, so it follows whatever server the run
        // points at.
        assertEquals("合伙人规则 " + ScGlobal.basePath + "wechat/bigContent?scid=cityRule",
                rules.getStringExtra("title") + " " + rules.getStringExtra("url"));
        Screens.tap(mine, "购买城市");
        next(CityListActivity.class);
        Screens.tap(mine, "交易记录");
        next(BuyDetailActivity.class);
        Screens.tap(mine, "提现");
        next(CityCashActivity.class);
    }

    @Test
    public void purchaseRecordsListTheMembersTradesAndARowOpensThatRecordsCity() {
        // The purchase goes straight to the server before the screen opens, so the records list
        // already holds it and shows 2 rows.
        Screens.fetch("city/buyInfo/sysPay", "userid", "m3", "cityid", "c1101"); // 老王 buys 东城区 from 阿明
        BuyDetailActivity records = Robolectric.buildActivity(BuyDetailActivity.class).setup().get();
        ListView list = records.findViewById(R.id.listView);
        Screens.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getCount());
        View sold = list.getAdapter().getView(0, null, list);
        // The sold row lists the city, the previous owner's nick and price, the buyer's nick and
        // price, and then the compensation text, each field taken from its own view.
        assertEquals("东城区 阿明 800.00 老王 960.00 竞选补偿（32.00）元", text(sold, R.id.city) + " " + text(sold, R.id.onick) + " "
                + text(sold, R.id.oprice) + " " + text(sold, R.id.nick) + " " + text(sold, R.id.price) + " " + text(sold, R.id.money));

        list.performItemClick(sold, 0, 0);
        Intent intent = next(CityDetailActivity.class);
        // Robolectric only records started intents and launches nothing, so the recorded intent is
        // replayed into a new CityDetailActivity.
        CityDetailActivity detail = Robolectric.buildActivity(CityDetailActivity.class, intent).setup().get();
        ListView cityRecords = detail.findViewById(R.id.listView);
        Screens.waitFor(() -> cityRecords.getAdapter() != null);
        assertEquals("东城区", text(detail, R.id.cityName));
        assertEquals("c1101", new Gson().fromJson(intent.getStringExtra("cityInfo"), CityInfo.class).getScid());
        assertEquals(2, cityRecords.getCount()); // the records of 东城区: 老王's purchase and 阿明's
    }

    /**
     * Pops the oldest started intent. If nothing was started, the intent is null and getComponent
     * throws, which fails the test at the tap that started nothing.
     */
    private Intent next(Class<? extends Activity> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
