package sc.com.common.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Posts a form to the server and hands the body ("" when empty) to the callback on the main thread.
 * Errors do not reach the callback. With the loading flag on, a dialog shows while the request runs.
 */
public class HttpCilentUtil {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    private Context ctx;
    private HttpClientRes res;
    private boolean loading;

    public HttpCilentUtil(Context ctx, HttpClientRes res) {
        this(ctx, res, true);
    }

    public HttpCilentUtil(Context ctx, HttpClientRes res, boolean loading) {
        this.ctx = ctx;
        this.res = res;
        this.loading = loading;
    }

    public void post(String url, RequestParams params) {
        final ProgressDialog dialog = loading ? ProgressDialog.show(ctx, null, "加载中...") : null;
        client.post(ctx, url, params, new TextHttpResponseHandler("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String body) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                res.onSuccess(body == null ? "" : body);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable e) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Toast.makeText(ctx, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
