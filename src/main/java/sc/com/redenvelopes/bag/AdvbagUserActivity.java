/*
 * Shows a red envelope the user has just opened, taking the envelope as a JSON "userBag" extra and
 * an optional "pwd" extra. onCreate parses the extra into a Send, fills the text views, starts a
 * background download of the sender's head image and fills a three-column grid from the envelope's
 * file paths. A one-second Timer posts ticks to the main-thread Handler, which counts down and
 * then unlocks leaving the screen. Last, loadBagInfo posts an openBag request, and its reply fills
 * the money and count views.
 */
package sc.com.redenvelopes.bag;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
import sc.com.redenvelopes.model.SCFile;
import sc.com.redenvelopes.model.Send;

public class AdvbagUserActivity extends Activity {
    ImageView logo;
    ImageView adv;
    ImageView backBtn;
    TextView countDown ;
    Timer timer;

    ImageAdapter adapter;
    GridView gridView;
    boolean backFlag = false;
    int time = 5;

    TextView money;
    TextView miNum;
    TextView ctx;
    TextView name;

    String pwd;
    Send userBag;
    String[] urls;
    /**
     * Runs on the main thread, so the timer and download threads touch views only through it; what
     * 0 is a countdown tick, 1 carries the logo bitmap, 2 the adv bitmap.
     */
    private Handler handle = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    // With time starting at 5, ticks at 1s to 5s show 5, 4, 3, 2, 1, and the tick
                    // at 6s finds 0, stops the timer and swaps the countdown for the back button.
                    if(time == 0){
                        timer.cancel();
                        countDown.setVisibility(View.GONE);
                        backBtn.setVisibility(View.VISIBLE);
                        // From here onKeyDown lets back and home through.
                        backFlag = true;
                    }else {
                        countDown.setText(String.valueOf(time--));
                    }
                    break;
                case 1:
                    logo.setImageBitmap((Bitmap)msg.obj);
                    break;
                case 2:
                    adv.setImageBitmap((Bitmap)msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advbag_user);
        logo = (ImageView)findViewById(R.id.logo);
        adv = (ImageView)findViewById(R.id.adv);
        backBtn = (ImageView)findViewById(R.id.backBtn);
        countDown = (TextView)findViewById(R.id.countDown);
        money = (TextView)findViewById(R.id.money);
        miNum = (TextView)findViewById(R.id.miNum);
        ctx = (TextView)findViewById(R.id.ctx);
        name = (TextView)findViewById(R.id.name);

        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 0;
                handle.sendMessage(msg);
            }
        };
        // First tick after one second, then every second until the handler cancels the timer.
        timer.schedule(task, 1000, 1000);

        Intent intent = getIntent();
        String userBagStr = intent.getStringExtra("userBag");
        pwd = intent.getStringExtra("pwd");
        Gson gson = new Gson();
        userBag = gson.fromJson(userBagStr,Send.class);
        ctx.setText(userBag.getCtx());
        name.setText(userBag.getUserNick());

        // Network I/O is kept off the main thread, where Android throws
        // NetworkOnMainThreadException; a failed download posts a null bitmap.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = getURLimage(userBag.getHeadImg());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = bitmap;
                handle.sendMessage(msg);
            }
        }).start();

        // The envelope's files field is itself a JSON array of SCFile, decoded into a second
        // object list; only each path is kept, in order, so grid position matches urls index.
        List<SCFile> files = gson.fromJson(userBag.getFiles(),new TypeToken<List<SCFile>>(){}.getType());
        urls = new String[files.size()];
        for(int i=0;i<files.size();i++){
            urls[i] = files.get(i).getPath();
        }

        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new ImageAdapter(this,urls);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                v.setDrawingCacheEnabled(true);
                // The tapped cell's drawing cache is passed as a bitmap along with the full path
                // for that position.
                MyImageDialog myImageDialog=new MyImageDialog(AdvbagUserActivity.this,0,0,-300,v.getDrawingCache(true),urls[position]);
                myImageDialog.show();
            }
        });
        // Must run after the adapter is set, since the height comes from its count.
        setGridViewHeight();
        loadBagInfo();
    }

    public void setGridViewHeight()
    {
        int columeNum=3;
        // Rows times 200 px; for example 7 images give ceil(7/3) = 3 rows, so 600 px, and no
        // images give 0.
        int totalHeight = (int)((Math.ceil(adapter.getCount()*1.0/columeNum))*200);
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;          // 重新设定gridView的高度
        gridView.setLayoutParams(params);
    }

    public void backClick(View view){
        finish();
    }

    /**
     * Does nothing unless a logged-in user is stored under "scuser"; then the stored member's id
     * and nickname, the envelope id and the password go to openBag.
     */
    public void loadBagInfo(){
        String userStr = SPUtils.get(this,"scuser","").toString();
        if(!StrUtil.isNullOrEmpty(userStr)) {
            //初始化用户信息
            Gson gson = new Gson();
            Memeber m = gson.fromJson(userStr,Memeber.class);

            String url = ScGlobal.basePath+"bag/send/openBag";
            RequestParams params = new RequestParams();
            params.put("userid",m.getScid());
            params.put("nick",m.getNickname());
            params.put("bagid",userBag.getScid());
            params.put("pwd",pwd);
            // The reply is handled on the callback; a non-empty body is parsed as a Receive whose
            // money and count fill the views.
            HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
                @Override
                public void onSuccess(String res) {
                    // An empty reply means nothing is left to receive; the toast says "Too late,
                    // the red envelope has been grabbed". When a password was sent, the likely cause
                    // is that the server refused it.
                    if(StrUtil.isNullOrEmpty(res)) {
                        Toast.makeText(AdvbagUserActivity.this,StrUtil.isNullOrEmpty(pwd)?"来晚了，红包已被抢光":"密码有误。",Toast.LENGTH_LONG).show();
                    }else{
                        Gson gson = new Gson();
                        Receive receive = gson.fromJson(res,Receive.class);
                        money.setText(receive.getMoney());
                        miNum.setText("+"+receive.getMiNum()+"米粒");
                    }
                }
            },false);
            client.post(url, params);
        }
    }

    /**
     * Consumes back and home until the countdown has finished and set backFlag.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!backFlag&&(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Blocks for the connect and read, so callers run it off the main thread; any exception is
     * printed and null is returned, as it also is when the stream does not decode.
     */
    public Bitmap getURLimage(String url) {
        Bitmap bmp = null;
        try {
            URL myurl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
            conn.setConnectTimeout(6000);//设置超时
            conn.setDoInput(true);
            conn.setUseCaches(false);//不缓存
            conn.connect();
            InputStream is = conn.getInputStream();//获得图片的数据流
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }
}
