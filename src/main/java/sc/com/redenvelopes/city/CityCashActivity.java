/*
 * Lets a city owner withdraw the city reward balance to WeChat or Alipay. onCreate fills the
 * Alipay fields from values saved by an earlier Alipay withdrawal and restores the user from the
 * "scuser" JSON. If a user is found, it fetches the balance into money. Each withdraw button
 * checks the typed amount against money and its own range, then saveData posts the request. Its
 * callback shows the outcome and fetches the balance again so money stays current; amounts go to
 * the server with two decimals.
 */
package sc.com.redenvelopes.city;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.util.Map;

import sc.com.common.ScGlobal;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.SPUtils;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.model.Memeber;
import sc.com.redenvelopes.user.BindPhoneActivity;

/**
 * 城主奖励提现
 */
public class CityCashActivity extends AppCompatActivity{
    Memeber user;
    TextView moneyTV;
    EditText cashMoneyET,aliAccountET,userNameET;
    /**
     * Every amount check uses this balance. It stays 0.0 until the fetch succeeds, so until then
     * any amount of 1 or more is rejected as above the balance.
     */
    Double money = 0.0;
    TextView saveBtn;

    DecimalFormat df4 = new DecimalFormat("0.0000");//格式化小数
    DecimalFormat df2 = new DecimalFormat("0.00");//格式化小数


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_cash);

        moneyTV = (TextView)findViewById(R.id.money);
        cashMoneyET = (EditText)findViewById(R.id.cashMoney);
        aliAccountET = (EditText)findViewById(R.id.aliAccount);
        userNameET = (EditText)findViewById(R.id.userName);
        saveBtn = (TextView)findViewById(R.id.saveBtn);

        //获取支付宝账号
        aliAccountET.setText( SPUtils.get(this,"aliAccount","").toString());
        userNameET.setText( SPUtils.get(this,"aliUserName","").toString());

        //获取当前用户
        String userStr = SPUtils.get(this, "scuser","").toString();
        if (!StrUtil.isNullOrEmpty(userStr)) {
            Gson gson = new Gson();
            user = gson.fromJson(userStr, Memeber.class);
        }
        //加载提现信息
        if (user != null) {
            loadUserInfo();
        }
    }

    /**
     * Requires user to be non-null. The reply is read as a string map; when cityMoney is missing
     * or empty, money and the shown value keep their previous contents.
     */
    public void loadUserInfo(){
        String url = ScGlobal.basePath+"bag/memeber/getBags";
        RequestParams params = new RequestParams();
        params.put("userid",user.getScid());
        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes(){
            @Override
            public void onSuccess(String res) {
                Gson gson = new Gson();
                Map<String,String> map = gson.fromJson(res, new TypeToken<Map<String,String>>(){}.getType());
                DecimalFormat df = new DecimalFormat("0.00");
                if (!StrUtil.isNullOrEmpty(map.get("cityMoney"))){
                    money = Double.parseDouble(map.get("cityMoney"));
                    moneyTV.setText(df.format(money));//格式化小数
                }
            }
        },false);
        client.post(url, params);
    }
    //点击全部提现按钮
    public void cashAll(View v){
        // Fills the input with the whole balance at two decimals, so 12.5 becomes 12.50 and either
        // withdraw button can check the same text.
        cashMoneyET.setText(df2.format(money));
    }

    //点击提现按钮
    public void saveClick(View v){

    }

    //点击微信提现按钮
    public void wechatSaveClick(View view){
        //判断提现金额不能大于钱包金额
        if (!StrUtil.isNullOrEmpty(cashMoneyET.getText().toString())) {
            //单独的小数点按0计
            Double cashMoney = Double.parseDouble("0"+cashMoneyET.getText().toString());
            // The checks run in order, so only the first failing rule is reported. WeChat accepts
            // at least 1, below 1000 and no more than the balance. With a balance of 800, typing
            // 1200 reports the balance rule, not the 1000 limit.
            if (cashMoney<1){
                Toast.makeText(this,"转出金额必须大于1元",Toast.LENGTH_LONG).show();
            }else if (cashMoney>money){
                Toast.makeText(this,"转出金额不能大于钱包余额",Toast.LENGTH_LONG).show();
            }else if (cashMoney>=1000){
                Toast.makeText(this,"转出金额大于1000元，请使用支付宝转出",Toast.LENGTH_LONG).show();
            }else {
                saveData(cashMoney,"微信","");
                // The input is cleared right after posting, before the reply arrives.
                cashMoneyET.setText("");
            }
        }else{
            Toast.makeText(this,"转出金额不能为空",Toast.LENGTH_LONG).show();
        }
    }

    //点击支付宝提现按钮
    public void aliSaveClick(View view){
        //判断提现金额不能大于钱包金额
        if (!StrUtil.isNullOrEmpty(cashMoneyET.getText().toString())) {
            Double cashMoney = Double.parseDouble("0"+cashMoneyET.getText().toString());
            String aliAccount = aliAccountET.getText().toString();
            String aliUserName = userNameET.getText().toString();
            // Alipay accepts 1000 to 5000 inclusive within the balance and needs both an account
            // and a name. Amounts from 1 to under 1000 are sent to the WeChat button, so every
            // amount from 1 to 5000 within the balance fits exactly one of the two paths.
            if (cashMoney<1){
                Toast.makeText(this,"转出金额必须大于1元",Toast.LENGTH_LONG).show();
            }else if (cashMoney>money){
                Toast.makeText(this,"转出金额不能大于钱包余额",Toast.LENGTH_LONG).show();
            }else if (cashMoney>5000){
                Toast.makeText(this,"单次转出金额不能大于5000",Toast.LENGTH_LONG).show();
            }else if (cashMoney<1000){
                Toast.makeText(this,"提现金额较小，请使用微信提现",Toast.LENGTH_LONG).show();
            }else if (StrUtil.isNullOrEmpty(aliAccount)){
                Toast.makeText(this,"请输入支付宝账号",Toast.LENGTH_LONG).show();
            }else if (StrUtil.isNullOrEmpty(aliUserName)){
                Toast.makeText(this,"请输入用户姓名",Toast.LENGTH_LONG).show();
            }else {
                //保存支付宝账号到本地
                SPUtils.put(this,"aliAccount",aliAccount);
                SPUtils.put(this,"aliUserName",aliUserName);

                // The account sent joins the name and the account with a full-width comma. The
                // WeChat path sends an empty string in this slot.
                saveData(cashMoney,"支付宝",aliUserName+"，"+aliAccount);
                cashMoneyET.setText("");
            }
        }else{
            Toast.makeText(this,"转出金额不能为空",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the user from storage again instead of using the user field, and sends nothing when no
     * user is stored.
     */
    public void saveData(Double cashMoney,String payType,String aliAccount){
        //获取当前用户
        String userStr = SPUtils.get(this, "scuser","").toString();
        if (!StrUtil.isNullOrEmpty(userStr)) {
            Gson gson = new Gson();
            Memeber m = gson.fromJson(userStr, Memeber.class);

            String url = ScGlobal.basePath+"city/cityCash/saveData";
            RequestParams params = new RequestParams();
            params.put("userid",m.getScid());
            params.put("userNick",m.getNickname());
            params.put("cashMoney",df2.format(cashMoney));
            params.put("payType",payType);
            params.put("aliAccount",aliAccount);

            HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes(){
                @Override
                public void onSuccess(String res) {
                    String tip = "提现失败";
                    // The outcome is decided by substrings of the reply. A failure text keeps the
                    // failure tip. A phone-binding text opens a dialog that can start
                    // BindPhoneActivity, and the failure tip is still shown. Any other reply
                    // counts as success.
                    if (res.indexOf("提现失败")==-1) {
                        //未绑定手机号，请先绑定
                        if (res.indexOf("未绑定手机号") != -1) {
                            AlertDialog dialog = new AlertDialog.Builder(CityCashActivity.this)
                                    .setTitle("提示")
                                    .setMessage("未绑定手机号，请绑定后再试。")
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(CityCashActivity.this, BindPhoneActivity.class);
                                            startActivity(intent);
                                        }
                                    }).create();
                            dialog.show();
                        } else {
                            tip = "提现申请成功";
                        }
                    }
                    Toast.makeText(CityCashActivity.this, tip, Toast.LENGTH_LONG).show();
                    //加载提现信息
                    loadUserInfo();
                }
            },false);
            client.post(url, params);
        }
    }

    // 点击返回按钮事件
    public void backClick(View view){
        finish();
    }

}
