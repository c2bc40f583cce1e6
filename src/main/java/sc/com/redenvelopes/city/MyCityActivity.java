/*
 * Shows the stored member's city balance and a list of city entries, each fetched over HTTP with
 * the member's scid sent as userid. onCreate and onResume both call getUserInfo and then
 * getCityData, so the data is fetched again whenever the screen returns to the front. The two
 * requests run independently, and each callback updates only its own views. Tapping a list entry
 * serializes it to JSON and opens CityDetailActivity with it. The other click handlers open the
 * cash, buy, buy-detail and rule screens, or close this one.
 */
package sc.com.redenvelopes.city;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sc.com.common.ScGlobal;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.SPUtils;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.model.CityInfo;
import sc.com.redenvelopes.model.Memeber;
import sc.com.redenvelopes.user.ServiceActivity;

public class MyCityActivity extends AppCompatActivity {

    Memeber user;
    TextView money;
    TextView noDataTip;
    ListView listView;
    BaseAdapter madapter;

    /**
     * Each non-empty list response replaces this list. The item click listener reads this field at
     * click time, so a tapped position indexes the same list the adapter is showing.
     */
    List<CityInfo> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_city);
        money = (TextView)findViewById(R.id.money);
        noDataTip = (TextView)findViewById(R.id.noDataTip);
        listView = (ListView)findViewById(R.id.listView);

        // The member saved under "scuser" supplies the scid sent as userid by both requests. user
        // stays null when nothing is stored, and then nothing is requested.
        String userStr = SPUtils.get(this,"scuser","").toString();
        if(!StrUtil.isNullOrEmpty(userStr)){
            Gson gson=new Gson();
            user = gson.fromJson(userStr, Memeber.class);
        }
        if(user != null){
            getUserInfo();
            getCityData();
        }
    }

    /**
     * Posts the member's id and reads the JSON reply as a flat string map, using only cityMoney.
     * That value is parsed and shown with two decimals, so "12.5" is displayed as 12.50. When
     * cityMoney is absent or empty, the balance text keeps what it showed before; a non-numeric
     * value makes Double.parseDouble throw.
     */
    public void getUserInfo(){
        String url = ScGlobal.basePath + "bag/memeber/getBags";
        RequestParams params = new RequestParams();
        params.put("userid",user.getScid());
        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                Gson gson = new Gson();
                Map<String,String> map = gson.fromJson(res,new TypeToken<Map<String,String>>(){}.getType());
                DecimalFormat df = new DecimalFormat("0.00");
                if(!StrUtil.isNullOrEmpty(map.get("cityMoney"))){
                    Double cityMoney = Double.parseDouble(map.get("cityMoney"));
                    money.setText(df.format(cityMoney));
                }

            }
        },false);
        client.post(url,params);
    }

    /**
     * A non-empty reply replaces list, gets a new CityAdapter, re-registers the click listener and
     * hides the no-data tip. An empty reply leaves the previous list, adapter and tip unchanged.
     */
    public void getCityData(){
        String url = ScGlobal.basePath + "city/info/mobileList";
        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                if(!StrUtil.isNullOrEmpty(res)){
                    Gson gson = new Gson();
                    list = gson.fromJson(res,new TypeToken<List<CityInfo>>(){}.getType());
                    madapter = new CityAdapter(MyCityActivity.this,list);
                    listView.setAdapter(madapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            CityInfo ci = list.get(position);
                            Intent intent = new Intent(MyCityActivity.this,CityDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("cityInfo", StrUtil.toJson(ci));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                    noDataTip.setVisibility(View.GONE);
                }
            }
        });

        RequestParams params = new RequestParams();
        // Asks for page 1 with up to 100 entries. Both numbers are sent as strings, and order is
        // sent as an empty string.
        params.put("pageNumber",String.valueOf(1));
        params.put("pageSize",String.valueOf(100));
        params.put("order","");
        params.put("userid",user.getScid());
        client.post(url,params);
    }

    public void cashClick(View view){
        Intent intent = new Intent(this, CityCashActivity.class);
        startActivity(intent);
    }

    public void buyClick(View view){
        Intent intent = new Intent(this,CityListActivity.class);
        startActivity(intent);
    }

    /**
     * Also runs right after onCreate on a fresh start, so both requests go out again then. Coming
     * back from the cash or buy screens refreshes the balance and list.
     */
    @Override
    public void onResume(){
        if(user != null){
            getUserInfo();
            getCityData();
        }
        super.onResume();
    }

    /**
     * Opens ServiceActivity with the title 合伙人规则 and a page URL under ScGlobal.basePath, so the
     * rule text comes from that page.
     */
    public void ruleClick(View view){
        String url = ScGlobal.basePath + "wechat/bigContent?scid=cityRule";
        Intent intent = new Intent(this, ServiceActivity.class);
        intent.putExtra("title", "合伙人规则");
        intent.putExtra("url",url);
        startActivity(intent);
    }

    public void buyDetail(View view){
        Intent intent = new Intent(MyCityActivity.this,BuyDetailActivity.class);
        startActivity(intent);
    }

    public void backClick(View view){
        finish();
    }
}
