/*
 * Loads the rules page (wechat/bigContent with scid=cityRule) into a JavaScript-enabled WebView.
 * agreeClick writes the flag as "1" through SPUtils and closes the screen; backClick closes
 * without writing it.
 */
package sc.com.redenvelopes.city;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sc.com.common.ScGlobal;
import sc.com.common.util.SPUtils;
import sc.com.redenvelopes.R;

/**
 * The partner rules, shown before the first purchase. Accepting stores "cityRuleFlag", which
 * CityDetailActivity.buyClick checks before offering payment.
 */
public class CityRuleActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_rule);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存模式
        webView.loadUrl(ScGlobal.basePath + "wechat/bigContent?scid=cityRule");
        // A plain WebViewClient keeps pages the rules link to inside this WebView instead of
        // handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
    }

    //同意规则
    public void agreeClick(View view) {
        SPUtils.put(this, "cityRuleFlag", "1");
        finish();
    }

    /**
     * Leaves with cityRuleFlag unchanged, so declining stores nothing.
     */
    public void backClick(View view) {
        finish();
    }
}
