/*
 * Lets the member withdraw money from a grain balance, where the money equals miNum grains ×
 * miPrice. loadUserInfo fetches the balance and shows the amount that can be transferred out. A
 * text watcher turns the typed amount into a grain count as it is entered. cashAll fills in the
 * whole balance, and saveClick checks the amount before saveData posts it. The withdrawal reply is
 * read as text: contains 提现失败 means failure; contains 未绑定手机号 offers to open BindPhoneActivity;
 * anything else means success. Every reply reloads the balance and re-enables the save button.
 */
package sc.com.redenvelopes.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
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

public class CashActivity extends Activity {

    /**
     * money = miPrice × miNum. money and miNum start at 0 and miPrice stays null until the first
     * balance response brings them.
     */
    Double money = 0.0;
    Double miNum = 0.0;
    Double miPrice;
    TextView moneyTV;
    TextView miNumTV;
    EditText cashMoneyET;
    TextView saveBtn;

    MyTextWathcer myTextWathcer;

    /**
     * df4 formats grain counts and prices; df2 formats money amounts.
     */
    DecimalFormat df4 = new DecimalFormat("0.0000");
    DecimalFormat df2 = new DecimalFormat("0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash);
        miNumTV = (TextView)findViewById(R.id.miNum);
        moneyTV = (TextView)findViewById(R.id.money);
        cashMoneyET = (EditText)findViewById(R.id.cashMoney);
        saveBtn = (TextView)findViewById(R.id.saveBtn);
        loadUserInfo();
        myTextWathcer = new MyTextWathcer();
        cashMoneyET.addTextChangedListener(myTextWathcer);
    }

    /**
     * Posts the stored member's id and reads miNum and miPrice from the string map in the reply.
     * Nothing is requested when no member is stored. For example, miPrice 0.5 and miNum 30 give
     * money 15.0, shown as 可转出金额：15.00元.
     */
    public void loadUserInfo(){
        String userStr = SPUtils.get(this,"scuser","").toString();
        if(!StrUtil.isNullOrEmpty(userStr)){
            Gson gson=new Gson();
            Memeber m = gson.fromJson(userStr, Memeber.class);
            String url = ScGlobal.basePath + "bag/memeber/getBags";
            RequestParams params = new RequestParams();
            params .put("userid",m.getScid());
            HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
                @Override
                public void onSuccess(String res) {
                    Gson gson = new Gson();
                    Map<String,String> map = gson.fromJson(res,new TypeToken<Map<String,String>>(){}.getType());
                    // money is reset first, so a reply without miNum shows 0.00. miNum and miPrice
                    // then keep their earlier values.
                    money = 0.0;
                    if(!StrUtil.isNullOrEmpty(map.get("miNum"))){
                        miPrice = Double.parseDouble(map.get("miPrice"));
                        miNum = Double.parseDouble(map.get("miNum"));
                        money = miPrice*miNum;
                    }
                    moneyTV.setText("可转出金额："+df2.format(money)+"元");
                }
            },false);
            client.post(url,params);
        }
    }

    /**
     * Setting the text fires the watcher, which shows amount ÷ miPrice. The next line then
     * overwrites that with the stored miNum, so the full grain count is displayed instead of one
     * derived from the rounded amount.
     */
    public void cashAll(View v){
        cashMoneyET.setText(df2.format(money));
        miNumTV.setText("="+df4.format(miNum)+"米粒");
    }

    /**
     * Checks in order: empty, below 1, above balance. Exactly 1 passes. A lone decimal point
     * counts as 0.
     */
    public void saveClick(View v){
        if(!StrUtil.isNullOrEmpty(cashMoneyET.getText().toString())){
            // The "0" prefix makes input like ".5" parse as 0.5. "12" becomes "012", which is
            // still 12.0.
            Double cashMoney = Double.parseDouble("0"+cashMoneyET.getText().toString());
            if(cashMoney<1){
                Toast.makeText(CashActivity.this,"转出金额必须大于1元", Toast.LENGTH_LONG).show();
            }else{
                if(cashMoney>money){
                    Toast.makeText(CashActivity.this,"转出金额不能大于钱包余额", Toast.LENGTH_LONG).show();
                }else{
                    saveData(cashMoney);
                }
            }
        }else{
            Toast.makeText(CashActivity.this,"转出金额不能为空", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * miPrice is always set here: saveClick only calls this when the amount is at least 1 and no
     * more than money, and money only rises above 0 in a balance reply that also sets miPrice.
     */
    public void saveData(Double cashMoney){
        // The button stays disabled until the reply arrives, so repeated taps cannot post the same
        // withdrawal again. If no member is stored, nothing is posted and the button stays
        // disabled.
        saveBtn.setEnabled(false);

        String userStr = SPUtils.get(this,"scuser","").toString();
        if(!StrUtil.isNullOrEmpty(userStr)){
            Gson gson=new Gson();
            Memeber m = gson.fromJson(userStr, Memeber.class);
            String url = ScGlobal.basePath + "bag/cash/saveData";
            RequestParams params = new RequestParams();
            params.put("userid",m.getScid());
            params.put("userNick",m.getNickname());
            params.put("cashMoney",df2.format(cashMoney));
            // The grain count sent is the amount ÷ miPrice at four decimals; 10 at a price of 0.5
            // is sent as 20.0000.
            params .put("miNum",df4.format(cashMoney/miPrice));
            params .put("miPrice",df4.format(miPrice));
            HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
                @Override
                public void onSuccess(String res) {
                    // tip keeps 提现失败 in the not-bound case, so that reply shows the dialog and a
                    // failure toast together.
                    String tip = "提现失败";
                    if(res.indexOf("提现失败")==-1){
                        if(res.indexOf("未绑定手机号") != -1){
                            AlertDialog dialog = new AlertDialog.Builder(CashActivity.this).setTitle("提示")
                                    .setMessage("未绑定手机号，请绑定后再试。").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(CashActivity.this,BindPhoneActivity.class);
                                            startActivity(intent);
                                        }
                                    }).create();
                            dialog.show();
                        }else{
                            tip = "提现申请成功";
                        }
                    }

                    Toast.makeText(CashActivity.this,tip,Toast.LENGTH_LONG).show();
                    // Reloads the balance after every reply, so the displayed amount matches the
                    // server after a withdrawal.
                    loadUserInfo();
                    saveBtn.setEnabled(true);
                }
            },false);
            client.post(url,params);
        }

    }

    /**
     * Keeps the grain preview in step with the typed amount: amount ÷ miPrice at four decimals, or
     * 0.0000 when empty or before the price has arrived.
     */
    private class MyTextWathcer implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Reads the field directly instead of s. The miPrice check keeps the division from running
         * before the first balance reply.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if(!StrUtil.isNullOrEmpty(cashMoneyET.getText().toString())&&miPrice!=null){
                Double cashMoney = Double.parseDouble("0"+cashMoneyET.getText().toString());
                miNumTV.setText("="+df4.format(cashMoney/miPrice)+"米粒");
            }else{
                miNumTV.setText("="+"0.0000"+"米粒");
            }

        }
    }

    public void backClick(View view){
        finish();
    }

}
