/*
 * Shows a map centred on the user's position, with red-envelope markers fetched from the server,
 * and opens a dialog when a marker is tapped. onCreateView restores the last saved coordinates and
 * region names from SPUtils, requests city info, wires the buttons, and starts location updates
 * through initMap. Each successful fix overwrites the lat/lng/region fields, ScGlobal and the
 * saved preferences. It then calls initMapShow, which re-registers the marker click handler and
 * calls getUserBags; that request's success callback clears the map and redraws every overlay.
 * Marker tag strings route taps to the dialog methods, which look up the tapped bag in userBags;
 * head images are downloaded on a worker thread and handed to the UI thread through handle.
 */
package sc.com.redenvelopes;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import sc.com.common.ScGlobal;
import sc.com.common.conf.WxConstants;
import sc.com.common.util.GlideCircleTransform;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.SPUtils;
import sc.com.common.util.StrUtil;
import sc.com.common.util.WxUtil;
import sc.com.redenvelopes.bag.AdvbagActivity;
import sc.com.redenvelopes.bag.AdvbagUserActivity;
import sc.com.redenvelopes.bag.UserbagActivity;
import sc.com.redenvelopes.city.CityDetailActivity;
import sc.com.redenvelopes.model.CityInfo;
import sc.com.redenvelopes.model.Memeber;
import sc.com.redenvelopes.model.Send;
import sc.com.redenvelopes.user.BagListActivity;
import sc.com.redenvelopes.user.ServiceActivity;

/**
 * Implements TencentLocationListener so that the manager started in initMap delivers fixes to
 * onLocationChanged and status changes to onStatusUpdate.
 */
public class GisFragment extends Fragment implements TencentLocationListener {

    MapView mapview = null;
    TencentMap tencentMap = null;
    TextView userMoney;
    ImageView uerAddrBtn;
    ImageView bagListBtn;
    ImageView sendBagBtn;
    LinearLayout notice;
    TextView noticeTitle;
    LinearLayout cityInfoLL;
    ImageView cityIcon;
    /**
     * Replaced as a whole on every successful getUserBags response; userBagClick and pwdBagClick
     * search it by scid to map a marker tag back to its bag.
     */
    List<Send> userBags = new ArrayList<>();
    private TencentLocationManager mLocationManager;
    /**
     * Static, so the latest successful fix can be read without a fragment instance; it stays null
     * until the first fix with ERROR_OK.
     */
    public static TencentLocation mLocation = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gis, container, false);
        // Restores the last known position so the map and the first requests have coordinates
        // before any fix arrives; the literal defaults apply only when nothing was saved, and the
        // region names default to empty strings.
        lat = SPUtils.get(getContext(),"lat","39.906049").toString();
        lng = SPUtils.get(getContext(),"lng","116.398773").toString();
        sheng = SPUtils.get(getContext(),"sheng","").toString();
        shi = SPUtils.get(getContext(),"shi","").toString();
        xian = SPUtils.get(getContext(),"xian","").toString();
        // Queries city info for the restored region names; the parsed result is kept in cityInfo
        // for the cityInfoLL click.
        getCityInfo();
        bagListBtn = (ImageView)view.findViewById(R.id.bagListBtn);
        uerAddrBtn = (ImageView)view.findViewById(R.id.uerAddrBtn);
        sendBagBtn = (ImageView)view.findViewById(R.id.sendBagBtn);
        userMoney = (TextView)view.findViewById(R.id.userMoney);
        notice = (LinearLayout)view.findViewById(R.id.notice);
        noticeTitle = (TextView)view.findViewById(R.id.noticeTitle);
        mapview = (MapView) view.findViewById(R.id.mapview);
        // MapView lifecycle calls are forwarded by hand from this fragment: onCreate here with the
        // saved state, then onResume, onPause, onStop and onDestroy below.
        mapview.onCreate(savedInstanceState);
        cityInfoLL = (LinearLayout)view.findViewById(R.id.cityInfo);
        cityIcon = (ImageView)view.findViewById(R.id.cityIcon);
        // Must run after mapview is found and created, because initMap calls getMap on it and then
        // draws through initMapShow.
        initMap();
        bagListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a stored scuser JSON the button does nothing; otherwise the member's
                // scid is passed to the bag list screen.
                String userStr = SPUtils.get(getContext(),"scuser","").toString();
                if(StrUtil.isNullOrEmpty(userStr))
                {
                    return;
                }
                Gson gson = new Gson();
                Memeber m = gson.fromJson(userStr,Memeber.class);
                Intent intent = new Intent(getContext(),BagListActivity.class);
                intent.putExtra("userid",m.getScid());
                startActivity(intent);
            }
        });
        uerAddrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initMapShow();
            }
        });
        sendBagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the invite count, sent amount and redWhite from the last getUserBags
                // response; before the first response they are 0, 0.0 and "".
                Intent intent = new Intent(view.getContext(), UserbagActivity.class);
                intent.putExtra("invientNum",invientNum);
                intent.putExtra("sendMoney",sendMoney);
                intent.putExtra("redWhite",redWhite);
                startActivity(intent);
            }
        });
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // notice is made visible only by getUserBags, and only when the response carries a
                // noticeTitle.
                if(notice.getVisibility()==View.VISIBLE)
                {
                    String url = ScGlobal.basePath+"wechat/bigContent?scid=notice";
                    Intent intent = new Intent(getContext(), ServiceActivity.class);
                    intent.putExtra("title","通知公告");
                    intent.putExtra("url",url);
                    startActivity(intent);
                }
            }
        });
        cityInfoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cityInfo stays null until getCityInfo's callback parses a non-empty response, so
                // taps before that are ignored.
                if(cityInfo != null)
                {
                    Intent intent = new Intent(getContext(), CityDetailActivity.class);
                    intent.putExtra("cityInfo", StrUtil.toJson(cityInfo));
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        mapview.onResume();
        // Refreshes the bags on every resume, so returning from a bag screen redraws the markers;
        // on the first display, initMap has already posted one refresh.
        initMapShow();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapview.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        //在activity执行onStop时必须调用MapView的onStop()
        mapview.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        //在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
        mapview.onDestroy();
        //停止定位
        mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    public void initMap()
    {
        tencentMap = mapview.getMap();
        initMapShow();
        mLocationManager = TencentLocationManager.getInstance(getContext());
        // Asks for request level 3, an update every 60 * 1000 = 60000 ms, and direction data.
        TencentLocationRequest request = TencentLocationRequest.create()
                .setRequestLevel(3)
                .setInterval(60 * 1000)
                .setAllowDirection(true);
        //开始定位
        mLocationManager = TencentLocationManager.getInstance(getContext());
        // Each update, successful or not, arrives in onLocationChanged below.
        mLocationManager.requestLocationUpdates(request, this);
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        // On failure, only a toast is shown; the previous coordinates and markers stay as they
        // were.
        if (error == TencentLocation.ERROR_OK) {
            mLocation = location;
            // 定位成功
            StringBuilder sb = new StringBuilder();
            sb.append("(纬度=").append(location.getLatitude()).append(",经度=")
                    .append(location.getLongitude()).append(",精度=").append(location.getAccuracy())
                    .append("), 来源=").append(location.getProvider()).append(", 地址=")
                    .append(location.getAddress());
            // Coordinates are kept as strings because they are sent as request parameters and
            // parsed back with Double.parseDouble in getUserBags.
            lng=String.valueOf(location.getLongitude());
            lat=String.valueOf(location.getLatitude());
            sheng = location.getProvince();
            shi = location.getCity();
            xian = location.getDistrict();
            // Copies the fix into ScGlobal so that other screens can read the current position and
            // region.
            ScGlobal.lng=lng;
            ScGlobal.lat=lat;
            ScGlobal.sheng = sheng;
            ScGlobal.shi = shi;
            ScGlobal.xian = xian;
            tencentMap = mapview.getMap();
            if(lat!=null)
            {
                // Persists the fix so that the next onCreateView starts from this position instead
                // of the defaults.
                SPUtils.put(getContext(),"lat",lat);
                SPUtils.put(getContext(),"lng",lng);
                SPUtils.put(getContext(),"sheng",sheng);
                SPUtils.put(getContext(),"shi",shi);
                SPUtils.put(getContext(),"xian",xian);
            }
            // Redraws the bags around the new position and reloads the city info for the new
            // region.
            initMapShow();
            getCityInfo();
        } else {
            // 定位失败
            Toast.makeText(getContext(), "定位失败，请检查网络", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }

    public void initMapShow()
    {
        // Routes a tap by the marker's tag: exact "redbag", any tag containing "userBag", any tag
        // containing "pwdBag", or exact "shareMarker". The user marker's "userPos" tag matches
        // none of these, so tapping it does nothing here.
        tencentMap.setOnMarkerClickListener(new TencentMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if("redbag".equals(marker.getTag().toString()))
                {

                    redBagClick();
                }
                else if(marker.getTag().toString().indexOf("userBag")!=-1)
                {
                    userBagClick(marker.getTag().toString());

                }
                else if(marker.getTag().toString().indexOf("pwdBag")!=-1)
                {
                    pwdBagClick(marker.getTag().toString());
                }
                else if("shareMarker".equals(marker.getTag().toString()))
                {
                    shareClick();
                }
                return false;
            }
        });


        // getUserBags does nothing when no user is stored, so the map keeps whatever it last
        // showed.
        getUserBags();

    }

    /**
     * One dialog reference is shared by all the marker dialogs; each tap replaces it, and each
     * open button dismisses whichever dialog was created last.
     */
    Dialog dlg;
    /**
     * These three values are filled from each getUserBags response and forwarded by sendBagBtn.
     */
    int invientNum = 0;
    Double sendMoney = 0.0;
    String redWhite = "";
    /**
     * The open button launches AdvbagActivity without any bag data; the dialog only knows that a
     * generic red bag was tapped.
     */
    public void redBagClick()
    {
        dlg = new Dialog(getContext(), R.style.sc_dialog);
        View layout = this.getLayoutInflater().inflate(R.layout.dlg_redbag, null);
        ImageView openBtn = (ImageView)layout.findViewById(R.id.openBtn);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), AdvbagActivity.class);
                startActivity(intent);
                dlg.dismiss();
            }
        });
        dlg.setContentView(layout);
        dlg.show();
    }
    /**
     * Holds the bag chosen by the most recent marker tap; the open-button listener and the image
     * thread read it after the dialog is shown.
     */
    Send userBag = null;
    /**
     * Rebuilds each candidate tag as "userBag" + scid and compares it exactly, e.g. tag
     * "userBag42" selects the bag whose scid is 42.
     */
    public void userBagClick(String markerId)
    {
        for(int i = 0;i<userBags.size();i++)
        {
            if(markerId.equals("userBag"+userBags.get(i).getScid()))
            {
                userBag = userBags.get(i);
                break;
            }
        }
        dlg = new Dialog(getContext(), R.style.sc_dialog);
        View layout = this.getLayoutInflater().inflate(R.layout.dlg_redbag, null);
        // Rebinds userHead to this dialog's logo view so that handle draws the downloaded head
        // image into the dialog being shown.
        userHead = (ImageView)layout.findViewById(R.id.logo);
        TextView userName = (TextView)layout.findViewById(R.id.name);
        userName.setText(userBag.getUserNick());
        ImageView openBtn = (ImageView)layout.findViewById(R.id.openBtn);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), AdvbagUserActivity.class);
                intent.putExtra("userBag",StrUtil.toJson(userBag));
                startActivity(intent);
                dlg.dismiss();
            }
        });
        dlg.setContentView(layout);
        dlg.show();

        // Android forbids network access on the main thread, so the image is fetched on a worker,
        // and the bitmap is posted with what = 0 for handle to apply on the UI thread.
        new Thread(new Runnable(){

            @Override
            public void run() {
                Bitmap bmp = getURLimage(userBag.getHeadImg());
                Message msg = new Message();
                msg.what = 0;
                msg.obj = bmp;
                handle.sendMessage(msg);   // 将Message对象发送出去

            }

        }).start();
    }
    /**
     * Both fields are set by pwdBagClick and read later by its open-button listener.
     */
    EditText pwdIpt;
    long breakTime;
    /**
     * Same tag lookup as userBagClick, with the "pwdBag" prefix, but this dialog may also ask for
     * a password.
     */
    public void pwdBagClick(String markerId)
    {
        for(int i = 0;i<userBags.size();i++)
        {
            if(markerId.equals("pwdBag"+userBags.get(i).getScid()))
            {
                userBag = userBags.get(i);
                break;
            }
        }
        dlg = new Dialog(getContext(), R.style.sc_dialog);
        View layout = this.getLayoutInflater().inflate(R.layout.dlg_redbag, null);
        userHead = (ImageView)layout.findViewById(R.id.logo);
        TextView userName = (TextView)layout.findViewById(R.id.name);
        userName.setText(userBag.getUserNick());
        pwdIpt = (EditText)layout.findViewById(R.id.pwdIpt);
        // The pattern has to match the server's scCreateDate text, including milliseconds after a
        // space; if parsing throws, the trace is printed, the field stays hidden, and breakTime
        // keeps the value from the previous call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        try {
            // Age of the bag in milliseconds; below 5*60*1000 = 300000 ms the password field is
            // shown, e.g. a bag created 120000 ms ago shows it, while one created 400000 ms ago
            // does not.
            breakTime =  new Date().getTime() - sdf.parse(userBag.getScCreateDate()).getTime();
            if(breakTime<5*60*1000){
                pwdIpt.setVisibility(View.VISIBLE);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        ImageView openBtn = (ImageView)layout.findViewById(R.id.openBtn);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pwd = pwdIpt.getText().toString();
                // Within the same five-minute window an empty password stops the open; after it,
                // the open goes ahead with whatever text is in the field, possibly empty.
                if(breakTime<5*60*1000)
                {
                    if(StrUtil.isNullOrEmpty(pwd))
                    {
                        Toast.makeText(getContext(), "密码不能为空。", Toast.LENGTH_LONG).show();
                        return;
                    }
                    //密码由服务端在拆红包时校验
                }
                Intent intent = new Intent(view.getContext(), AdvbagUserActivity.class);
                intent.putExtra("userBag",StrUtil.toJson(userBag));
                intent.putExtra("pwd",pwd);
                startActivity(intent);
                dlg.dismiss();
            }
        });
        dlg.setContentView(layout);
        dlg.show();
        new Thread(new Runnable(){

            @Override
            public void run() {
                Bitmap bmp = getURLimage(userBag.getHeadImg());
                Message msg = new Message();
                msg.what = 0;
                msg.obj = bmp;
                handle.sendMessage(msg);   // 将Message对象发送出去

            }

        }).start();
    }
    /**
     * Offers two share targets: the friend option sends to a WeChat chat session, and the quan
     * option sends to the WeChat timeline.
     */
    public void shareClick()
    {
        dlg = new Dialog(getContext(), R.style.sc_dialog);
        View layout = this.getLayoutInflater().inflate(R.layout.dlg_share, null);
        TextView friend = (TextView)layout.findViewById(R.id.friend);
        TextView quan = (TextView)layout.findViewById(R.id.quan);
        friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share(SendMessageToWX.Req.WXSceneSession);
            }
        });
        quan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share(SendMessageToWX.Req.WXSceneTimeline);
            }
        });
        dlg.setContentView(layout);
        dlg.show();
    }
    public void share(int scene)
    {
        // Reads the stored member so that the shared download link carries the member's scid as
        // userid.
        String userStr = SPUtils.get(getContext(),"scuser","").toString();
        Gson gson = new Gson();
        Memeber m = gson.fromJson(userStr,Memeber.class);
        //初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        //填写网页的url
        webpage.webpageUrl = ScGlobal.basePath+"appdownload?userid="+m.getScid();
        //用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        //填写网页标题、描述、位图
        msg.title = "多米红包APP下载";
        msg.description = "红包每天抢不停";
        // The thumbnail comes from the logo_small resource and is converted to bytes by
        // WxUtil.bmpToByteArray, because WXMediaMessage carries the image as raw bytes.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.logo_small);
        msg.thumbData = WxUtil.bmpToByteArray(thumb, true);
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis()); //transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = scene;

        //调用api接口发送数据到微信
        if(WxConstants.api==null){
            // The WeChat API object is created on the first share and kept in the static
            // WxConstants.api, so later shares reuse it.
            WxConstants.api = WXAPIFactory.createWXAPI(getContext(), "YOUR_WX_APP_ID", true);
        }
        WxConstants.api.registerApp("YOUR_WX_APP_ID");
        req.checkArgs();
        WxConstants.api.sendReq(req);
    }

    /**
     * Shared position and region strings, written by onCreateView's restore and by each fix, and
     * read by getUserBags and getCityInfo.
     */
    String lat;
    String lng;
    String sheng;
    String shi;
    String xian;

    public void getUserBags()
    {
        String userStr = SPUtils.get(getContext(),"scuser","").toString();
        if(!StrUtil.isNullOrEmpty(userStr))
        {
            Gson gson = new Gson();
            Memeber m = gson.fromJson(userStr,Memeber.class);
            // Posts the member id, coordinates and region names; the map is only redrawn when this
            // request succeeds.
            String url = ScGlobal.basePath+"bag/memeber/getBags";
            RequestParams params = new RequestParams();
            params.put("userid",m.getScid());
            params.put("lng",lng);
            params.put("lat",lat);
            params.put("sheng",sheng);
            params.put("shi",shi);
            params.put("xian",xian);
            HttpCilentUtil client = new HttpCilentUtil(getContext(), new HttpClientRes() {
                @Override
                public void onSuccess(String res) {
                    // Clears every overlay first, so repeated refreshes on resume and on each fix
                    // do not stack duplicate markers and circles.
                    tencentMap.clearAllOverlays();
                    Double dlat = Double.parseDouble(lat);
                    Double dlng = Double.parseDouble(lng);
                    LatLng userPoint=new LatLng(dlat,dlng);
                    //移动地图
                    tencentMap.setCenter(userPoint);
                    tencentMap.setZoom(15);
                    Gson gson = new Gson();
                    Map<String, String> map = gson.fromJson(res, new TypeToken<Map<String, String>>() {}.getType());
                    // bagNum comes from the response as a string. Each red bag is offset from the
                    // user by (0.5 - random) * 0.01 degrees on each axis, i.e. within ±0.005; e.g.
                    // random 0.2 gives +0.003.
                    int bagNum = Integer.parseInt(map.get("bagNum"));
                    String openTime = map.get("openTime");
                    for(int i = 0;i<bagNum;i++)
                    {
                        Double blat = dlat+(0.5-Math.random())*0.01;
                        Double blng = dlng+ (0.5-Math.random())*0.01;
                        LatLng point=new LatLng(blat,blng);
                        Marker marker = tencentMap.addMarker(new MarkerOptions()
                                .position(point)
                                .anchor(0.5f,0.5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_adv))
                                .draggable(false));
                        // The "redbag" tag routes taps on these markers to redBagClick.
                        marker.setTag("redbag");
                    }
                    String userBagStr = map.get("userBags");
                    if(!StrUtil.isNullOrEmpty(userBagStr))
                    {
                        // Replaces userBags with this response's list, so the marker tags built
                        // below match what the click lookups search.
                        userBags=gson.fromJson(userBagStr, new TypeToken<List<Send>>() {}.getType());
                        for(Send bag:userBags)
                        {
                            Double blat = dlat+(0.5-Math.random())*0.01;
                            Double blng = dlng+ (0.5-Math.random())*0.01;
                            LatLng point=new LatLng(blat,blng);
                            // A bag with a non-empty pwd gets the password icon and a "pwdBag"
                            // tag; any other bag gets a "userBag" tag, with the scid appended in
                            // both cases.
                            if(!StrUtil.isNullOrEmpty(bag.getPwd()))
                            {
                                Marker marker = tencentMap.addMarker(new MarkerOptions()
                                        .position(point)
                                        .anchor(0.5f,0.5f)
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_pwdbag))
                                        .draggable(false));
                                marker.setTag("pwdBag"+bag.getScid());
                            }
                            else {
                                Marker marker = tencentMap.addMarker(new MarkerOptions()
                                        .position(point)
                                        .anchor(0.5f,0.5f)
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_userbag))
                                        .draggable(false));
                                marker.setTag("userBag"+bag.getScid());
                            }
                        }
                    }
                    // The balance is miPrice * miNum shown to 8 decimals, e.g. 0.5 * 3 gives
                    // "1.50000000"; when miNum is absent or empty it shows "0.00000000".
                    DecimalFormat df=new DecimalFormat("0.00000000");
                    Double money = 0.0;
                    if(!StrUtil.isNullOrEmpty(map.get("miNum")))
                    {
                        Double miPrice = Double.parseDouble(map.get("miPrice"));
                        Double miNum = Double.parseDouble(map.get("miNum"));
                        money = miPrice * miNum;
                    }
                    userMoney.setText(df.format(money));
                    invientNum = Integer.parseInt(map.get("inviteNum"));
                    sendMoney = Double.parseDouble(map.get("sendMoney"));
                    redWhite = map.get("redWhite");
                    // The radius is 1000 m plus 100 m per invite, e.g. 3 invites give 1300, shown
                    // as "1300米" and drawn as the circle around the user.
                    int iareaSize = 1000+(invientNum*100);
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.marker_share,null);
                    TextView areaSize = (TextView) layout.findViewById(R.id.areaSize);
                    areaSize.setText(iareaSize+"米");
                    // Places the share marker 0.01 degrees of latitude south of the user, using
                    // the inflated marker_share view instead of an icon.
                    LatLng sharePoint=new LatLng(dlat-0.01,dlng);
                    Marker shareMarker = tencentMap.addMarker(new MarkerOptions()
                            .position(sharePoint)
                            .anchor(0.5f,0.5f)
                            .draggable(false));
                    shareMarker.setMarkerView(layout);
                    shareMarker.setTag("shareMarker");
                    //绘制圆
                    tencentMap.addCircle(new CircleOptions()
                            .center(userPoint)
                            .radius((double) (iareaSize))
                            .strokeColor(Color.LTGRAY)
                            .strokeWidth(2));

                    // The user's own marker is anchored at 0.8 of its height, and its "userPos"
                    // tag is ignored by the click handler.
                    Marker marker = tencentMap.addMarker(new MarkerOptions()
                            .position(userPoint)
                            .anchor(0.5f,0.8f)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_user))
                            .draggable(false));
                    marker.setTag("userPos");
                    // The notice is only ever switched on here; nothing in this fragment hides it
                    // again.
                    if(!StrUtil.isNullOrEmpty(map.get("noticeTitle")))
                    {
                        noticeTitle.setText(map.get("noticeTitle"));
                        notice.setVisibility(View.VISIBLE);
                    }
                }
            },false);
            client.post(url, params);
        }
    }

    CityInfo cityInfo = null;
    /**
     * Posts the current region names; the response, when non-empty, becomes cityInfo and sets the
     * round city icon.
     */
    public void getCityInfo()
    {
        String url = ScGlobal.basePath+"city/info/getCityInfo";
        HttpCilentUtil client = new HttpCilentUtil(getContext(), new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                // An empty response leaves cityInfo and the icon as they were.
                if(!StrUtil.isNullOrEmpty(res))
                {
                    Gson gson = new Gson();
                    cityInfo = gson.fromJson(res,CityInfo.class);
                    // Falls back to the app logo when the city has no head image; both paths are
                    // cropped round by GlideCircleTransform.
                    if(!StrUtil.isNullOrEmpty(cityInfo.getHeadImg()))
                    {
                        Glide.with(getContext())
                                .load(cityInfo.getHeadImg())
                                .transform(new GlideCircleTransform(getContext()))//圆形
                                .into(cityIcon);
                    }
                    else {
                        Glide.with(getContext())
                                .load(R.mipmap.logo)
                                .transform(new GlideCircleTransform(getContext()))//圆形
                                .into(cityIcon);

                    }
                }
            }
        });
        RequestParams params = new RequestParams();
        params.put("sheng",sheng);
        params.put("shi",shi);
        params.put("xian",xian);
        client.post(url,params);

    }
    ImageView userHead;
    /**
     * The Handler is bound to the thread that creates the fragment, so handleMessage runs on the
     * UI thread. Message 0 sets the bitmap into the userHead of the most recently opened dialog,
     * and a failed download passes null.
     */
    private Handler handle = new Handler(){
        public void handleMessage(Message msg) {   // 定义一个Handler，用于处理下载线程与UI间通讯
            switch (msg.what) {
                case 0:

                    Bitmap bmp = (Bitmap) msg.obj;
                    userHead.setImageBitmap(bmp);
                    break;

            }

        }

    };
    /**
     * A blocking download that must not run on the main thread. Only the connect step has a 6000
     * ms limit, and any exception is printed and yields null.
     */
    public Bitmap getURLimage(String url) {
        Bitmap bmp = null;
        try {
            URL myurl = new URL(url);
            // 获得连接
            HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
            conn.setConnectTimeout(6000);//设置超时时间为6000毫秒，conn.setConnectionTiem(0);表示没有时间限制
            conn.setDoInput(true);
            conn.setUseCaches(false);//不缓存本地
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
