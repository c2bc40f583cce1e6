/*
 * Shows a web page under a title bar: onCreate takes the "title" and "url" extras from the
 * starting intent and loads the URL into a WebView with JavaScript enabled, and backClick closes
 * the screen.
 */
package sc.com.redenvelopes.user;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import sc.com.redenvelopes.R;

/**
 * A titled web page: the extras "title" and "url" (absolute).
 */
public class ServiceActivity extends AppCompatActivity {

    TextView title;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        title = (TextView) findViewById(R.id.title);
        webView = (WebView) findViewById(R.id.webView);
        title.setText(getIntent().getStringExtra("title"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存模式
        webView.loadUrl(getIntent().getStringExtra("url"));
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // passing them to an outside browser.
        webView.setWebViewClient(new WebViewClient());
    }

    public void backClick(View view) {
        finish();
    }
}
