/*
 * Shows one city listing passed in as JSON, loads its purchase records into a list, and lets a
 * signed-in buyer pay for it through WeChat, Alipay or a server-side system payment. onCreate
 * parses the listing and the stored user, and every payment method later reads both. buyClick
 * opens the payment dialog only once a rules flag is set and the buyer is not the seller. Each
 * payment method posts userid and cityid to its own endpoint, and an empty reply means the city is
 * being traded. Alipay runs off the main thread and reports back through mHandler, which cancels
 * the order on failure.
 */
package sc.com.redenvelopes.city;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sc.com.common.ScGlobal;
import sc.com.common.conf.WxConstants;
import sc.com.common.util.GlideCircleTransform;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.SPUtils;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.model.AuthResult;
import sc.com.redenvelopes.model.BuyInfo;
import sc.com.redenvelopes.model.CityInfo;
import sc.com.redenvelopes.model.Memeber;
import sc.com.redenvelopes.model.PayResult;

public class CityDetailActivity extends AppCompatActivity {

    TextView cityName;
    TextView nick;
    ImageView headImg;
    TextView price;
    TextView buyBtn;
    ListView listView;
    BaseAdapter madapter;
    /**
     * Formats prices with exactly two decimals, so "12.5" becomes "12.50".
     */
    DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Parsed once in onCreate; its scid is the cityid sent to every endpoint, and its userid is
     * compared with the buyer to spot one's own listing.
     */
    CityInfo cityInfo;
    /**
     * Stays null when no user is stored, which keeps buyClick from opening the payment dialog.
     */
    Memeber user;
    Dialog dlg;
    /**
     * Starts empty so the field is never null before loadCityInfo replaces it wholesale.
     */
    List<BuyInfo> list = new ArrayList<BuyInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_detail);
        cityName = (TextView)findViewById(R.id.cityName);
        nick = (TextView)findViewById(R.id.nick);
        price = (TextView)findViewById(R.id.price);
        headImg = (ImageView)findViewById(R.id.headImg);
        buyBtn = (TextView)findViewById(R.id.buyBtn);
        listView = (ListView)findViewById(R.id.listView);
        // The extra holds the listing as JSON, put under the "cityInfo" key by CityListActivity
        // with StrUtil.toJson, and must be present for the lines below.
        String cityInfoStr = getIntent().getStringExtra("cityInfo");
        Gson gson = new Gson();
        cityInfo = gson.fromJson(cityInfoStr, CityInfo.class);
        cityName.setText(cityInfo.getCname());
        nick.setText(cityInfo.getNick());
        // Double.parseDouble throws on a null or non-numeric price, so the stored price must be a
        // numeric string.
        price.setText(df.format(Double.parseDouble(cityInfo.getPrice())));
        // A listing without a head image falls back to the app logo; both are cropped to a circle.
        if (!StrUtil.isNullOrEmpty(cityInfo.getHeadImg())) {
            Glide.with(this).load(cityInfo.getHeadImg()).transform(new GlideCircleTransform(this)).into(headImg);
        } else {
            Glide.with(this).load(R.mipmap.logo).transform(new GlideCircleTransform(this)).into(headImg);
        }
        // The user must be loaded before any buy click, because the payment methods read user
        // without checking it themselves.
        getCurUser();
        loadCityInfo();
    }
    public void getCurUser() {
        // Reads the JSON stored under "scuser"; the empty default means nobody is signed in and
        // user stays null.
        String userStr = SPUtils.get(this, "scuser", "").toString();
        if (!StrUtil.isNullOrEmpty(userStr)) {
            Gson gson = new Gson();
            user = gson.fromJson(userStr, Memeber.class);
        }
    }
    public void loadCityInfo() {
        String url = ScGlobal.basePath + "city/buyInfo/getList";
        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                // An empty reply leaves the list view without an adapter.
                if (!StrUtil.isNullOrEmpty(res)) {
                    Gson gson = new Gson();
                    list = gson.fromJson(res, new TypeToken<List<BuyInfo>>(){}.getType());
                    madapter = new CityBuyAdapter(CityDetailActivity.this, list);
                    listView.setAdapter(madapter);
                }
            }
        });
        RequestParams params = new RequestParams();
        // Only the listing's scid is sent; the reply is a JSON array of purchase records.
        params.put("cityid", cityInfo.getScid());
        client.post(url, params);
    }
    public void loadBuyInfo() {

    }
    public void buyClick(View view) {
        // Until the "cityRuleFlag" preference holds a value, a tap opens the rules screen instead
        // of the payment choices.
        String cityRuleFlag = SPUtils.get(this, "cityRuleFlag", "").toString();
        if (StrUtil.isNullOrEmpty(cityRuleFlag)) {
            Intent intent = new Intent(this, CityRuleActivity.class);
            startActivity(intent);
        } else {
            // 判断是否是自己出售的
            if (user != null && !cityInfo.getUserid().equals(user.getScid())) {
                // The payment dialog is built only when a user is stored and the seller differs
                // from them, so tapping one's own listing does nothing. Choosing a way closes it.
                dlg = new Dialog(this, R.style.sc_dialog);
                // The dialog layout offers three payment views, each wired below to close the
                // dialog and start one payment path.
                View layout = getLayoutInflater().inflate(R.layout.dlg_paytype, null);
                TextView wechat = (TextView)layout.findViewById(R.id.wechat);
                TextView ali = (TextView)layout.findViewById(R.id.ali);
                TextView sys = (TextView)layout.findViewById(R.id.sys);
                wechat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        wechatPay();
                    }
                });
                ali.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        payV2();
                    }
                });
                sys.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        sysPay();
                    }
                });
                dlg.setContentView(layout);
                dlg.show();
            }
        }
    }

    /**
     * Asks the server for a WeChat prepay order and hands it to the WeChat SDK; reached only from
     * the dialog, so user is non-null here.
     */
    public void wechatPay() {
        String url = ScGlobal.basePath + "city/buyInfo/wechatPay";
        RequestParams params = new RequestParams();
        params.put("userid", user.getScid());
        params.put("cityid", cityInfo.getScid());
        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                // An empty reply is read as the city already being in a trade; the toast asks to
                // try later and nothing is paid.
                if (StrUtil.isNullOrEmpty(res)) {
                    String tip = "该城交易中，请稍后再试";
                    Toast.makeText(CityDetailActivity.this, tip, Toast.LENGTH_LONG).show();
                    return;
                }
                Gson gson = new Gson();
                // The reply is a flat JSON object whose string fields map one to one onto the
                // PayReq fields below; a missing key leaves that field null.
                Map<String,String> map = (Map<String,String>)gson.fromJson(res, new
                        TypeToken<Map<String, String>>() {}.getType());
                PayReq req = new PayReq();
                req.appId = map.get("appId");
                req.partnerId = map.get("partnerId");
                req.prepayId = map.get("prepayId");
                req.packageValue = map.get("packageValue");
                req.nonceStr = map.get("nonceStr");
                req.timeStamp = map.get("timeStamp");
                req.sign = map.get("sign");
                // The API handle is a shared static, created and registered on first use and
                // reused afterwards.
                if (WxConstants.api == null) {
                    WxConstants.api = WXAPIFactory.createWXAPI(CityDetailActivity.this, "YOUR_WECHAT_APP_ID", true);
                    WxConstants.api.registerApp("YOUR_WECHAT_APP_ID");
                }
                WxConstants.api.sendReq(req);
                // The activity closes right after handing off to WeChat, so the payment outcome is
                // not handled on this screen.
                finish();
            }
        });
        client.post(url, params);
    }
    /**
     * Order id from the latest Alipay reply; the handler sends it to cancelPay when payment fails,
     * and it stays empty until an order is created.
     */
    String orderid = "";
    /**
     * Creates an Alipay order on the server, then runs the Alipay SDK with the returned order
     * string; like the other paths it relies on user being set.
     */
    public void payV2() {
        String url = ScGlobal.basePath + "city/buyInfo/aliPay";
        RequestParams params = new RequestParams();
        params.put("userid", user.getScid());
        params.put("cityid", cityInfo.getScid());
        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                if (StrUtil.isNullOrEmpty(res)) {
                    String tip = "该城交易中，请稍后再试";
                    Toast.makeText(CityDetailActivity.this, tip, Toast.LENGTH_LONG).show();
                    return;
                }
                Gson gson = new Gson();
                Map<String, String> map = (Map<String, String>)gson.fromJson(res, new
                        TypeToken<Map<String, String>>() {}.getType());
                // Stored in a field because the handler runs later and only receives the SDK's
                // result map.
                orderid = map.get("orderid");
                final String orderInfo = map.get("params");   // 订单参数
                // PayTask.payV2 blocks until the payment finishes, so it runs on a new thread
                // rather than the main thread.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(CityDetailActivity.this);
                        Map<String, String> result = alipay.payV2(orderInfo, true);
                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        // The result map travels back to the main thread through mHandler, tagged
                        // with SDK_PAY_FLAG.
                        mHandler.sendMessage(msg);
                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        });
        client.post(url, params);
    }
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    @SuppressWarnings("unused")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(CityDetailActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Any status other than 9000, including a missing one, counts as failure.
                        Toast.makeText(CityDetailActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        // 调用未支付接口
                        String url = ScGlobal.basePath + "city/buyInfo/cancelPay";
                        RequestParams params = new RequestParams();
                        // The Alipay order id saved by payV2 is sent under the "prepayid" key; the
                        // reply is only logged.
                        params.put("prepayid", orderid);
                        HttpCilentUtil client = new HttpCilentUtil(CityDetailActivity.this, new HttpClientRes() {
                            @Override
                            public void onSuccess(String res) {
                                System.out.println("--");
                            }
                        }, false);
                        client.post(url,params);

                        return;
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(CityDetailActivity.this,
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(CityDetailActivity.this,
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };
    /**
     * Opens the full city list on top of this screen.
     */
    public void cityList (View view) {
        Intent intent = new Intent(this, CityListActivity.class);
        startActivity(intent);
    }

    public void backClick(View view) {
        finish();
    }

    /**
     * 系统支付
     */
    public void sysPay() {
        // Pays through the server's own endpoint: any non-empty reply means the request was
        // accepted, after which the screen closes.
        String url = ScGlobal.basePath + "city/buyInfo/sysPay";
        RequestParams params = new RequestParams();
        params.put("userid", user.getScid());
        params.put("cityid", cityInfo.getScid());
        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                // Same rule as the other paths: an empty reply means the city is currently being
                // traded.
                if (StrUtil.isNullOrEmpty(res)) {
                    String tip = "该城交易中，请稍后再试";
                    Toast.makeText(CityDetailActivity.this, tip, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Toast.makeText(CityDetailActivity.this, "提交成功", Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        });
        client.post(url, params);
    }
}
