/*
 * Binds a phone number to the stored member in two steps: request an SMS code, then save the phone
 * together with that code. The code button's text doubles as its state. A tap sends a request only
 * while the text is exactly 验证码, and a successful send starts a background countdown. The
 * countdown thread posts each second's text through mHandler, which applies it on the main thread,
 * and the thread puts 验证码 back when it ends. Saving checks the inputs, posts userid, phone and
 * code, and treats any reply containing the character 1 as success.
 */
package sc.com.redenvelopes.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import sc.com.common.ScGlobal;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.SPUtils;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.model.Memeber;

public class BindPhoneActivity extends AppCompatActivity {

    Memeber user;
    EditText phone;
    EditText code;
    TextView getCodeBtn;

    /**
     * Seconds left in the countdown. Only the countdown thread changes it, and the thread resets
     * it to 60 when it finishes, ready for the next run.
     */
    int getCodeBtnCount = 60;

    /**
     * Built while the activity is constructed on the main thread, so this Handler runs
     * handleMessage there. That makes it the only place the worker thread's button text reaches
     * the view.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getCodeBtn.setText(msg.obj.toString());
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        phone = (EditText)findViewById(R.id.phone);
        code = (EditText)findViewById(R.id.code);
        getCodeBtn = (TextView)findViewById(R.id.getCodeBtn);
        getCodeBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // While a countdown runs, the button reads like 42s, so taps are ignored until the
                // text returns to 验证码.
                if(getCodeBtn.getText().toString().equals("验证码")){
                    String phoneStr = phone.getText().toString();
                    if(StrUtil.isNullOrEmpty(phoneStr)){
                        Toast.makeText(BindPhoneActivity.this,"手机号不能为空",Toast.LENGTH_LONG).show();
                    }else{
                        String url = ScGlobal.basePath+"bag/memeber/sendSms";
                        RequestParams params = new RequestParams();
                        params.put("phone",phoneStr);
                        HttpCilentUtil client = new HttpCilentUtil(BindPhoneActivity.this, new HttpClientRes() {
                            @Override
                            public void onSuccess(String res) {
                                startCountdown();
                                Toast.makeText(BindPhoneActivity.this,"验证码发送成功",Toast.LENGTH_LONG).show();
                            }
                        });
                        client.post(url,params);
                    }
                }

            }
        });
        loadUserInfo();
    }

    /**
     * Leaves user null when nothing is stored under "scuser"; saving then does nothing.
     */
    public void loadUserInfo(){
        String userStr = SPUtils.get(this,"scuser","").toString();
        if(!StrUtil.isNullOrEmpty(userStr)){
            Gson gson=new Gson();
            user = gson.fromJson(userStr, Memeber.class);
        }
    }

    /**
     * Starts a thread that counts down from the current getCodeBtnCount once per second. From 60,
     * it shows 59s, 58s … 1s, one second apart. The next decrement reaches 0, which posts 验证码,
     * resets the count to 60 and ends the loop.
     */
    public void startCountdown(){
        Runnable runnable = new Runnable() {
            public void run() {
                while(true){
                    getCodeBtnCount--;
                    String btnText = getCodeBtnCount+"s";
                    if(getCodeBtnCount==0){
                        btnText = "验证码";
                        Message message = new Message();
                        message.what = 1;
                        message.obj = btnText;
                        mHandler.sendMessage(message);
                        getCodeBtnCount = 60;
                        break;
                    }else{
                        Message message = new Message();
                        message.what = 1;
                        message.obj = btnText;
                        mHandler.sendMessage(message);
                        try {
                            // An interrupt is only printed; the loop carries on and posts the next
                            // tick without waiting.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }


    public void saveClick(View view){
        if(user == null){
            return;
        }
        // Checks the phone first, then the code. Each empty field gets its own toast, and nothing
        // is sent until both are filled.
        String phoneStr = phone.getText().toString();
        if(StrUtil.isNullOrEmpty(phoneStr)){
            Toast.makeText(BindPhoneActivity.this,"手机号不能为空",Toast.LENGTH_LONG).show();
        }else{
            String codeStr = code.getText().toString();
            if(StrUtil.isNullOrEmpty(codeStr)){
                Toast.makeText(BindPhoneActivity.this,"验证码不能为空",Toast.LENGTH_LONG).show();
            }else{
                String url = ScGlobal.basePath+"bag/memeber/savePhone";
                RequestParams params = new RequestParams();
                params.put("userid",user.getScid());
                params.put("phone",phoneStr);
                params.put("code",codeStr);
                HttpCilentUtil client = new HttpCilentUtil(BindPhoneActivity.this, new HttpClientRes() {
                    @Override
                    public void onSuccess(String res) {
                        // 倒计时未在进行时才重新开始，免得两个线程同时递减
                        if(getCodeBtn.getText().toString().equals("验证码")){
                            startCountdown();
                        }
                        // Any 1 anywhere in the reply counts as success, so both "1" and "10" show
                        // 绑定成功; everything else shows 验证失败.
                        if(res.indexOf("1")!=-1){
                            Toast.makeText(BindPhoneActivity.this,"绑定成功",Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(BindPhoneActivity.this,"验证失败",Toast.LENGTH_LONG).show();
                        }

                    }
                });
                client.post(url,params);
            }
        }
    }

    public void backClick(View view){
        this.finish();
    }
}
