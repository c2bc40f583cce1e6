/*
 * Shows the result of opening a red envelope beside a column of native express ads. On creation it
 * reads the stored "scuser" member and posts a signed request to open the bag, then fills in the
 * money and 米粒 amounts. Meanwhile a one-second timer counts down from 5 and keeps Back blocked
 * until it ends. Ten ads are requested and placed one per container; clicking any ad posts a
 * second signed request that replaces receive and refreshes the shown amounts.
 */
package sc.com.redenvelopes.bag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sc.com.common.ScGlobal;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.SPUtils;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.model.Memeber;
import sc.com.redenvelopes.model.Receive;

public class AdvbagActivity  extends Activity implements NativeExpressAD.NativeExpressADListener {
    Memeber user;
    TextView countDown,money,miNum;
    ImageView backBtn;
    /**
     * Set only when the countdown reaches zero; onKeyDown checks it to unlock Back.
     */
    boolean backFlag=false;
    String code="";
    /**
     * Stays null until the open-bag reply arrives, and largeBag does nothing while it is null.
     */
    Receive receive;
    Timer timer;
    /**
     * Seconds left; the handler shows the value and then decrements it once per tick.
     */
    int time=5;

    private NativeExpressAD nativeExpressAD;
    private NativeExpressADView nativeExpressADView;
    /**
     * Ten slots to match loadAD(10); entry i of a loaded list goes into containers[i].
     */
    private ViewGroup[] containers = new ViewGroup[10];

    /**
     * Runs on the main thread, so the timer's background ticks can safely reach the views here.
     * Trace: ticks 1 to 5 show 5, 4, 3, 2 and 1. On tick 6 time is 0, so the timer stops, the
     * countdown hides and the back button appears, about six seconds after creation.
     */
    private Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    if(time==0){
                        timer.cancel();
                        countDown.setVisibility(View.GONE);
                        backBtn.setVisibility(View.VISIBLE);
                        backFlag=true;
                    }else {
                        countDown.setText(String.valueOf(time--));
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advbag);

        backBtn=(ImageView) findViewById(R.id.backBtn);
        countDown=(TextView) findViewById(R.id.countDown);
        money=(TextView) findViewById(R.id.money);
        miNum=(TextView) findViewById(R.id.miNum);
        containers[0] = (ViewGroup) findViewById(R.id.container);
        containers[1] = (ViewGroup) findViewById(R.id.container1);
        containers[2] = (ViewGroup) findViewById(R.id.container2);
        containers[3] = (ViewGroup) findViewById(R.id.container3);
        containers[4] = (ViewGroup) findViewById(R.id.container4);
        containers[5] = (ViewGroup) findViewById(R.id.container5);
        containers[6] = (ViewGroup) findViewById(R.id.container6);
        containers[7] = (ViewGroup) findViewById(R.id.container7);
        containers[8] = (ViewGroup) findViewById(R.id.container8);
        containers[9] = (ViewGroup) findViewById(R.id.container9);
        // The value is the raw JSON reply that LoginActivity stored. If it is missing, user stays
        // null and no bag is opened.
        String userStr = SPUtils.get(AdvbagActivity.this, "scuser", "").toString();
        if (!StrUtil.isNullOrEmpty(userStr)) {
            Gson gson = new Gson();
            user = gson.fromJson(userStr, Memeber.class);
        }

        timer=new Timer();
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                Message msg=new Message();
                msg.what=0;
                handle.sendMessage(msg);
            }
        };
        // First tick after one second, then one every second.
        timer.schedule(task,1000,1000);

        if (user != null) {
            loadBagInfo();
        }
        advInit();
    }

    private void advInit() {
        hideSoftInput();
        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
        nativeExpressAD = new NativeExpressAD(this, adSize, "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID", this);

        nativeExpressAD.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(0).setAutoPlayMuted(true).build()); // 本次拉回的视频广告，在用户看来是否为自动播放的、是否有声音

        nativeExpressAD.loadAD(10);   // 一次性拉取10个广告

    }

    public void backClick(View view) {
        finish();
    }

    /**
     * Only called with user set. Posts the member's scid and a signature that getCode builds from
     * its openid and unionid; a non-empty reply is parsed as a Receive and shown. An empty reply
     * leaves receive null, so later ad clicks send nothing.
     */
    public void loadBagInfo() {
        String url = ScGlobal.basePath+"bag/receive/openBag";
        RequestParams params = new RequestParams();
        params.put("userid", user.getScid());
        params.put("code", getCode(user.getOpenid(),user.getUnionid()));
        HttpCilentUtil client = new HttpCilentUtil(AdvbagActivity.this, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                if (!StrUtil.isNullOrEmpty(res)) {
                    Gson gson = new Gson();
                    receive = gson.fromJson(res, Receive.class);
                    money.setText(receive.getMoney());
                    miNum.setText("+"+receive.getMiNum()+"米粒");
                }
            }
        }, false);
        client.post(url, params);
    }

    /**
     * Builds the request signature. The two ids, a fixed salt and code with its double quotes
     * removed are sorted in String order, and each is appended followed by its length. The total
     * length is then appended and the result is hashed with MD5 as UTF-8. Example: sorted parts
     * "a" and "bc" give "a1bc2", length 5, so "a1bc25" is hashed. Both ids must be non-null, since
     * sorting a null element throws.
     */
    private String getCode(String userid,String unionid){
        String[] arr={userid,unionid,"YOUR_SIGN_SALT",code.replaceAll("\"","")};
        Arrays.sort(arr);
        String str="";
        for(int i=0;i<arr.length;i++){
            str+=arr[i]+arr[i].length();
        }
        return StrUtil.md5(str+str.length(),"UTF-8");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes Back and Home until the countdown ends, so the screen stays up for the full
        // count.
        if(!backFlag && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
    private void hideSoftInput() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Called on each ad click. receive is only set by loadBagInfo, which only runs with user set,
     * so user is non-null past the guard.
     */
    private void largeBag(){
        //红包尚未拆开
        if (receive == null) {
            return;
        }
        final String url = ScGlobal.basePath+"bag/receive/advClick";
        final RequestParams params = new RequestParams();
        params.put("userid", user.getScid());
        params.put("rid", receive.getScid());
        // The sign is the MD5 of the member scid, the receive scid and the fixed salt,
        // concatenated in that order.
        params.put("sign", StrUtil.md5(user.getScid()+receive.getScid()+"YOUR_SIGN_SALT"));

        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                if (!StrUtil.isNullOrEmpty(res)) {
                    Gson gson = new Gson();
                    // The reply replaces receive, so later clicks send the new record's scid.
                    receive = gson.fromJson(res, Receive.class);
                    money.setText(receive.getMoney());
                    miNum.setText("+"+receive.getMiNum()+"米粒");
                }
            }
        },false);
        client.post(url, params);
    }

    @Override
    public void onNoAD(AdError adError) {

    }

    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        // The first pass makes each used container visible and clears any ad from an earlier batch
        // before new views are added.
        for(int i=0;i<list.size();i++){
            if (containers[i].getVisibility() != View.VISIBLE){
                containers[i].setVisibility(View.VISIBLE);
            }

            if (containers[i].getChildCount() > 0) {
                containers[i].removeAllViews();
            }
        }


        for(int j=0;j<list.size();j++){

            NativeExpressADView adv = list.get(j);
            containers[j].addView(adv);
            // render is called only after the view is attached to its container.
            adv.render();
        }
    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {
        largeBag();
    }

    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

    }
}
