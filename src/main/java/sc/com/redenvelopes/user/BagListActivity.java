/*
 * Shows two server pages for the userid passed in the intent, switched by two title tabs that
 * share one WebView. The first page loads on creation. Each tab click darkens its own title, greys
 * the other and reloads the WebView with the matching path.
 */
package sc.com.redenvelopes.user;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import sc.com.common.ScGlobal;
import sc.com.redenvelopes.R;

public class BagListActivity extends Activity {

    WebView webView;
    TextView title1;
    TextView title2;
    String userid;
    /**
     * Index 0 is the first tab's path and index 1 the second's. The userid is appended directly
     * after the '=' of each path.
     */
    String[] urls = {"wechat/bagReceive?userid=","wechat/bagSend?userid="};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bag_list);
        title1 = (TextView)findViewById(R.id.title1);
        title2 = (TextView)findViewById(R.id.title2);
        webView = (WebView)findViewById(R.id.webview);
        userid = getIntent().getStringExtra("userid");
        initWebView(0);
    }

    /**
     * idx must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException. The userid is
     * appended as given, so a missing extra adds the text null.
     */
    public void initWebView(int idx){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存模式
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(ScGlobal.basePath+urls[idx]+userid);
        webView.setWebViewClient(new WebViewClient());
    }

    private class WebViewClientDemo extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    public void backClick(View view){
        finish();
    }

    public void title1Click(View view){
        title1.setTextColor(Color.parseColor("#333333"));
        title2.setTextColor(Color.parseColor("#999999"));
        initWebView(0);
    }

    public void title2Click(View view){
        title1.setTextColor(Color.parseColor("#999999"));
        title2.setTextColor(Color.parseColor("#333333"));
        initWebView(1);
    }
}
