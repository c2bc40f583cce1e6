/*
 * Shows one article in a WebView. The id passed in the intent is appended to a relative path, and
 * the result is loaded under ScGlobal.basePath with JavaScript enabled. The back button only
 * closes the screen.
 */
package sc.com.redenvelopes.news;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import sc.com.common.ScGlobal;
import sc.com.common.util.SPUtils;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.model.Memeber;

public class NewsDetailActivity extends AppCompatActivity {

    Memeber user;
    WebView webView;
    String url = "wechat/article/show?id=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        webView = (WebView)findViewById(R.id.webView);
        String userStr = SPUtils.get(this,"scuser","").toString();
        if(!StrUtil.isNullOrEmpty(userStr)){
            Gson gson=new Gson();
            user = gson.fromJson(userStr, Memeber.class);
        }
        String id = getIntent().getStringExtra("id");
        // url is an instance field, so each new screen starts from the bare path before the id is
        // appended. If the extra is missing, string concatenation appends the text null.
        url += id;
        initWebView();
    }

    public void initWebView(){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存模式
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(ScGlobal.basePath+url);
        // With a plain WebViewClient set, links tapped in the page load inside this WebView rather
        // than being handed to another app.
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
}
