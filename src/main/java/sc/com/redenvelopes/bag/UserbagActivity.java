/*
 * Lets a user with a stored profile compose a red envelope (text, picked media, total amount,
 * count, optional password and reach), upload the media and then pay through WeChat. onCreate
 * reads the stored user and the intent extras to work out the sending limit. The picker result
 * fills mSelected and the grid. saveClick validates the form and starts uploadFile, which uploads
 * the picked files one after another into fileList. After the last upload, saveSendData posts the
 * envelope and hands the returned payment fields to the WeChat SDK. Every click handler returns
 * early when no stored user was found, because the views are then never bound.
 */
package sc.com.redenvelopes.bag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sc.com.common.ScGlobal;
import sc.com.common.conf.WxConstants;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.SPUtils;
import sc.com.common.util.ScFileUtil;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.model.Memeber;
import sc.com.redenvelopes.model.SCFile;
import sc.com.redenvelopes.model.Send;

public class UserbagActivity extends AppCompatActivity {
    ImageView img;
    ImageView btnAddImg;
    EditText ctx;
    EditText money;
    EditText num;
    EditText pwd;
    TextView area;
    TextView xian;
    TextView shi;
    TextView guo;
    TextView moneyTip;
    Memeber user;
    GridView gridView;
    ImageAdapter adapter;
    /**
     * Set to null when the user confirms deleting the single image; the upload path reads
     * mSelected, not this field.
     */
    Uri uri=null;
    /**
     * Reach sent with the envelope: it defaults to one kilometre, and the four reach buttons
     * switch it to the whole district/county, the whole city or the whole country.
     */
    String areaStr="一公里";
    int invientNum=0;
    Double sendMoney=0.00;
    /**
     * Remaining amount in yuan the user may send, computed once in onCreate from the intent
     * extras.
     */
    Double canSend=0.00;
    /**
     * Holds user ids exempt from the amount limit; saveClick matches the user's scid against it as
     * a substring.
     */
    String redWhite="";
    /**
     * Pattern "0" prints the limit without decimals, so 450.0 is shown as 450.
     */
    DecimalFormat df = new DecimalFormat("0");
    /**
     * Media chosen in the latest picker round; its size is also the grid position of the trailing
     * add tile.
     */
    List<Uri> mSelected = new ArrayList<>();
    /**
     * Index of the next file to upload; uploadFile advances it after each post and resets it to 0
     * when a file is too large.
     */
    int uploadIdx=0;
    /**
     * Upload responses in upload order, serialized into the envelope by saveSendData.
     */
    List<SCFile> fileList=new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userbag);
        String userStr=SPUtils.get(this,"scuser","").toString();
        // Views and listeners are bound only when a stored user exists; otherwise every field
        // stays null and the buttons do nothing.
        if(!StrUtil.isNullOrEmpty(userStr)){
            Gson gson = new Gson();
            user=gson.fromJson(userStr,Memeber.class);
            img=(ImageView) findViewById(R.id.img);
            btnAddImg=(ImageView) findViewById(R.id.btnAddImg);
            ctx=(EditText) findViewById(R.id.ctx);
            money=(EditText) findViewById(R.id.money);
            num=(EditText) findViewById(R.id.num);
            pwd=(EditText) findViewById(R.id.pwd);
            area=(TextView) findViewById(R.id.area);
            xian=(TextView) findViewById(R.id.xian);
            shi=(TextView) findViewById(R.id.shi);
            guo=(TextView) findViewById(R.id.guo);
            moneyTip=(TextView) findViewById(R.id.moneyTip);
            //初始化gridview
            gridView = (GridView)findViewById(R.id.gridView);
            //生成动态数组，并且转载数据
            Uri[] mThumbIds = {
                    Uri.parse("android.resource://"+getApplicationContext().getPackageName()+"/"+R.mipmap.add_img)
            };
            //生成适配器的imageItem 与动态数组的元素相对应
            adapter = new ImageAdapter(this,mThumbIds);
            gridView.setAdapter(adapter);
            //添加事件监听
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View v, int position,
                                        long id)
                {
                    // The add tile is always the last grid item, at index mSelected.size(), so
                    // taps on picked thumbnails do nothing. Request code 0 routes the picker
                    // result to onActivityResult.
                    if (position==mSelected.size()){
                        Matisse.from(UserbagActivity.this)
                                .choose(MimeType.allOf())
                                .countable(true)
                                .maxSelectable(9)
                                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                .thumbnailScale(0.85f)
                                .imageEngine(new GlideEngine())
                                .theme(R.style.Matisse_Zhihu)
                                .forResult(0);
                    }
                }
            });
            img.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Deleting resets uri and swaps the image view back to the add button;
                    // mSelected and the grid are left unchanged.
                    new AlertDialog.Builder(UserbagActivity.this)
                            .setTitle("确认删除图片？")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    uri=null;
                                    img.setVisibility(View.GONE);
                                    btnAddImg.setVisibility(View.VISIBLE);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    return true;
                }
            });
            Intent intent=getIntent();
            invientNum=intent.getIntExtra("invientNum",0);
            sendMoney=intent.getDoubleExtra("sendMoney",0);
            // A base allowance of 200 yuan plus 200 per invited friend, minus what was already
            // sent; e.g. 2 invites and 150 sent gives 200*2+200-150 = 450.
            canSend=200*invientNum+200-sendMoney;
            moneyTip.setText("最大可发送金额："+df.format(canSend)+"元.\n每邀请一个好友成功注册可增加200元限额.");
            redWhite=intent.getStringExtra("redWhite");
        }
    }

    public void addImgClick(View view){
        // Same picker setup as the grid's add tile, up to nine items of any media type, with
        // request code 0 so onActivityResult receives the result.
        Matisse.from(this)
                .choose(MimeType.allOf())
                .countable(true)
                .maxSelectable(9)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .theme(R.style.Matisse_Zhihu)
                .forResult(0);
    }

    public void areaClick(View view){
        // The four reach handlers differ only in the string stored in areaStr and in which label
        // gets white text and the highlighted background; the other three get grey text and the
        // plain background.
        if(user==null){
            return;
        }
        areaStr="一公里";
        area.setTextColor(Color.parseColor("#ffffff"));
        xian.setTextColor(Color.parseColor("#333333"));
        shi.setTextColor(Color.parseColor("#333333"));
        guo.setTextColor(Color.parseColor("#333333"));
        area.setBackgroundResource(R.drawable.bg_border_radius);
        xian.setBackgroundResource(R.drawable.bg_border_radius_dd);
        shi.setBackgroundResource(R.drawable.bg_border_radius_dd);
        guo.setBackgroundResource(R.drawable.bg_border_radius_dd);
    }

    public void xianClick(View view){
        if(user==null){
            return;
        }
        areaStr="全区/县";
        area.setTextColor(Color.parseColor("#333333"));
        xian.setTextColor(Color.parseColor("#ffffff"));
        shi.setTextColor(Color.parseColor("#333333"));
        guo.setTextColor(Color.parseColor("#333333"));
        area.setBackgroundResource(R.drawable.bg_border_radius_dd);
        xian.setBackgroundResource(R.drawable.bg_border_radius);
        shi.setBackgroundResource(R.drawable.bg_border_radius_dd);
        guo.setBackgroundResource(R.drawable.bg_border_radius_dd);
    }

    public void shiClick(View view){
        if(user==null){
            return;
        }
        areaStr="全市";
        area.setTextColor(Color.parseColor("#333333"));
        xian.setTextColor(Color.parseColor("#333333"));
        shi.setTextColor(Color.parseColor("#ffffff"));
        guo.setTextColor(Color.parseColor("#333333"));
        area.setBackgroundResource(R.drawable.bg_border_radius_dd);
        xian.setBackgroundResource(R.drawable.bg_border_radius_dd);
        shi.setBackgroundResource(R.drawable.bg_border_radius);
        guo.setBackgroundResource(R.drawable.bg_border_radius_dd);
    }

    public void guoClick(View view){
        if(user==null){
            return;
        }
        areaStr="全国";
        area.setTextColor(Color.parseColor("#333333"));
        xian.setTextColor(Color.parseColor("#333333"));
        shi.setTextColor(Color.parseColor("#333333"));
        guo.setTextColor(Color.parseColor("#ffffff"));
        area.setBackgroundResource(R.drawable.bg_border_radius_dd);
        xian.setBackgroundResource(R.drawable.bg_border_radius_dd);
        shi.setBackgroundResource(R.drawable.bg_border_radius_dd);
        guo.setBackgroundResource(R.drawable.bg_border_radius);
    }

    public void saveClick(View view){
        if(user==null){
            return;
        }
        // Checks run in order, and only the first failing one shows a toast: text, at least one
        // picked file, amount, then count.
        if(StrUtil.isNullOrEmpty(ctx.getText().toString())){
            Toast.makeText(this,"请输入文字内容。",Toast.LENGTH_LONG).show();
        }else if(mSelected.size()==0){
            Toast.makeText(this,"请上传图片。",Toast.LENGTH_LONG).show();
        }else if(StrUtil.isNullOrEmpty(money.getText().toString())){
            Toast.makeText(this,"请输入总金额。",Toast.LENGTH_LONG).show();
        }else if(StrUtil.isNullOrEmpty(num.getText().toString())){
            Toast.makeText(this,"请输入红包个数。",Toast.LENGTH_LONG).show();
        }else{
            int imoney=Integer.parseInt(money.getText().toString());
            int inum=Integer.parseInt(num.getText().toString());
            // The limit applies only when the user is not in redWhite and the count is under 100;
            // envelopes with 100 or more parts skip the limit check.
            if(redWhite.indexOf(user.getScid())==-1&&inum<100&&canSend<Double.parseDouble(money.getText().toString())){
                Toast.makeText(this,"超过最大可发送金额，每邀请一个好友可增加200元发送限额。",Toast.LENGTH_LONG).show();
            }else if(imoney*100<inum){
                Toast.makeText(this,"当前金额为"+imoney+"元，红包个数不能大于："+imoney*100,Toast.LENGTH_LONG).show();
            }else if(imoney<=1&&inum>=100&&StrUtil.isNullOrEmpty(pwd.getText().toString())){
                Toast.makeText(this,"广告红包金额须大于1元",Toast.LENGTH_LONG).show();
            }else{
                // start a fresh upload round
                uploadIdx=0;
                // Cleared so that results from an earlier, interrupted round do not end up in the
                // new envelope.
                fileList.clear();
                uploadFile(mSelected.get(0));
            }
        }
    }

    public void backClick(View view){
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK && user != null) {
            // Replaces the previous selection rather than adding to it.
            mSelected = Matisse.obtainResult(data);
            Uri[] mThumbIds = new Uri[mSelected.size()+1];
            for(int i=0;i<mSelected.size();i++){
                mThumbIds[i]=mSelected.get(i);
            }
            // Appends the add tile after the picked media so the grid keeps offering the picker at
            // position mSelected.size().
            mThumbIds[mSelected.size()]=Uri.parse("android.resource://"+getApplicationContext().getPackageName()+"/"+R.mipmap.add_img);
            adapter.setmThumbIds(mThumbIds);
            // The adapter is set again so the grid rebinds to the new array before its height is
            // recomputed.
            gridView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            setGridViewHeight();
        }
    }

    public void setGridViewHeight(){
        int numColumns=gridView.getNumColumns();
        // Rows are rounded up and each row is given 200 pixels; e.g. 4 picked items plus the add
        // tile in 3 columns gives ceil(5/3) = 2 rows, so 400.
        int totalHeight=(int)(Math.ceil(adapter.getCount()*1.0 / numColumns)*200);
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height=totalHeight;
        gridView.setLayoutParams(params);
    }

    public void uploadFile(Uri uri) {
        File file = ScFileUtil.getFileByUri(uri,this);
        // Files over 20 MiB (20*1024*1024 bytes) stop the chain: uploadIdx is reset and
        // saveSendData is never reached.
        if(file.length()>1024*1024*20){
            Toast.makeText(this, "文件过大，上传失败", Toast.LENGTH_LONG).show();
            uploadIdx=0;
        }else {
            RequestParams params = new RequestParams();
            try {
                params.put("file", file, "application/octet-stream");
                String fileName=file.getPath();
                // A path without a dot gets "demo.mp3" appended before the whole path is
                // Base64-encoded as the fileName parameter.
                if(fileName.indexOf(".")==-1){
                    fileName=fileName+"demo.mp3";
                }
                fileName = Base64.encodeToString(fileName.getBytes(), Base64.DEFAULT);
                params.put("fileName", fileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
                @Override
                public void onSuccess(String res) {
                    Gson gson = new Gson();
                    SCFile scFile = gson.fromJson(res, SCFile.class);
                    fileList.add(scFile);
                    // The handler reads uploadIdx as the index of the next file; e.g. with 3
                    // picked files, responses arrive at indexes 1, 2 and 3, and only at 3, which
                    // equals the size, is the envelope saved.
                    if(mSelected.size()==uploadIdx){
                        saveSendData(fileList);
                    }else {
                        uploadFile(mSelected.get(uploadIdx));
                    }
                }
            });
            String url = ScGlobal.basePath + "file/upload";
            client.post(url, params);
            // Incremented after the post is issued, so the success handler relies on this step
            // having run before the response is handled.
            uploadIdx++;
        }
    }

    private void saveSendData(List<SCFile> files){
        Send send=new Send();
        send.setCtx(ctx.getText().toString());
        // The uploaded-file responses are sent as one JSON string rather than as separate
        // parameters.
        send.setFiles(StrUtil.toJson(files));
        send.setMoney(money.getText().toString());
        send.setSnum(num.getText().toString());
        send.setArea(areaStr);
        send.setPwd(pwd.getText().toString());
        send.setUserid(user.getOpenid());
        send.setUserNick(user.getNickname());
        send.setHeadImg(user.getHeadimgurl());
        // Location comes from the shared ScGlobal fields, not from this activity.
        send.setLng(ScGlobal.lng);
        send.setLat(ScGlobal.lat);
        send.setSheng(ScGlobal.sheng);
        send.setShi(ScGlobal.shi);
        send.setXian(ScGlobal.xian);
        String url = ScGlobal.basePath + "bag/send/saveSendData";
        RequestParams params = new RequestParams();
        params.put("str",StrUtil.toJson(send));
        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                // An empty reply is read as the daily sending limit having been reached, and no
                // payment is started.
                if(StrUtil.isNullOrEmpty(res)){
                    String tip="已超过今日最大限额，请12点以后再试";
                    Toast.makeText(UserbagActivity.this,tip,Toast.LENGTH_LONG).show();
                }else {
                    Gson gson = new Gson();
                    Map<String, String> map = gson.fromJson(res, new TypeToken<Map<String, String>>() {
                    }.getType());
                    // Each payment field is copied by key from the JSON map; a missing key leaves
                    // that field null.
                    PayReq req = new PayReq();
                    req.appId = map.get("appId");
                    req.partnerId = map.get("partnerId");
                    req.prepayId = map.get("prepayId");
                    req.packageValue = map.get("packageValue");
                    req.nonceStr = map.get("nonceStr");
                    req.timeStamp = map.get("timeStamp");
                    req.sign = map.get("sign");
                    // The shared WeChat API object is created and registered only the first time;
                    // later payments reuse it.
                    if(WxConstants.api==null){
                        WxConstants.api = WXAPIFactory.createWXAPI(UserbagActivity.this, "YOUR_WECHAT_APP_ID", true);
                        WxConstants.api.registerApp("YOUR_WECHAT_APP_ID");
                    }
                    WxConstants.api.sendReq(req);
                    // The activity closes as soon as the payment request is handed off, without
                    // waiting for the payment result.
                    finish();
                }
            }
        });
        client.post(url, params);
    }

}
