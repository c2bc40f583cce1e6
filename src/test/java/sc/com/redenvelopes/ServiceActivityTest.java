package sc.com.redenvelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sc.com.common.ScGlobal;
import sc.com.redenvelopes.user.ServiceActivity;
import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceActivityTest {

    AppServer server;

    @Before
    public void startServer() {
        server = AppServer.start(0);
        ScGlobal.basePath = server.getBaseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void showsTheGivenTitleLoadsTheUrlAndClosesOnBack() {
        // as the map's notice bar starts it
        String url = ScGlobal.basePath + "wechat/bigContent?scid=notice";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceActivity.class)
                .putExtra("title", "通知公告").putExtra("url", url);
        ServiceActivity page = Robolectric.buildActivity(ServiceActivity.class, intent).setup().get();

        assertEquals("通知公告", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.backClick(null);
        assertTrue(page.isFinishing());
    }
}
