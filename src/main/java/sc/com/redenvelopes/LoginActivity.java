/*
 * Signs the user in through the WeChat OpenSDK. A button sends an authorization request. When the
 * activity resumes with WxConstants.loginRes set and a non-empty WxConstants.code, that code is
 * posted to the server. A non-empty reply is stored under "scuser" and the app moves on to
 * MainActivity; an empty reply clears the shared login state.
 */
package sc.com.redenvelopes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

import sc.com.common.ScGlobal;
import sc.com.common.conf.WxConstants;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.SPUtils;
import sc.com.common.util.StrUtil;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Cleared on every creation so a result left over from an earlier attempt cannot trigger
        // the server call in onResume.
        WxConstants.loginRes = false;
        WxConstants.api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        WxConstants.api.registerApp("YOUR_WX_APP_ID");

    }

    public void wxLoginClick(View view) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // Each request gets a fresh random state, kept in WxConstants.reqId so the state in the
        // reply can be checked against it.
        WxConstants.reqId = UUID.randomUUID().toString();
        req.state = WxConstants.reqId;

        WxConstants.api.sendReq(req);
    }

    @Override
    protected void onResume() {
        if (WxConstants.loginRes && !StrUtil.isNullOrEmpty(WxConstants.code)) {
            String url = ScGlobal.basePath + "bag/memeber/getinfo";
            RequestParams params = new RequestParams();
            params.put("code", WxConstants.code);

            HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
                @Override
                public void onSuccess(String res) {
                    if (StrUtil.isNullOrEmpty(res)) {
                        Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                        // Resetting both fields stops the next onResume from posting the same
                        // rejected code again.
                        WxConstants.loginRes = false;
                        WxConstants.code = "";
                    } else {
                        SPUtils.put(LoginActivity.this, "scuser", res);

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        LoginActivity.this.startActivity(intent);
                        // Finishing takes login off the back stack, so Back from MainActivity does
                        // not return here.
                        LoginActivity.this.finish();
                    }
                }
            });
            client.post(url, params);
        }
        super.onResume();
    }
}
