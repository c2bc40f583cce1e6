/*
 * Shows the current user's city purchase records in a list and opens a city detail screen for a
 * tapped record. onCreate restores the user from the JSON saved under "scuser". Only when a user
 * exists does it post the user id to the buyInfo list endpoint. The success callback parses the
 * reply into BuyInfo objects, binds them through CityBuyAdapter and installs the click handler. A
 * tapped record is converted to a CityInfo and handed on as a JSON string.
 */
package sc.com.redenvelopes.city;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import sc.com.common.ScGlobal;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.SPUtils;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.model.BuyInfo;
import sc.com.redenvelopes.model.CityInfo;
import sc.com.redenvelopes.model.Memeber;

public class BuyDetailActivity extends AppCompatActivity{
    ListView listView;
    BaseAdapter madapter;
    /**
     * The parsed reply replaces this list wholesale. The item click handler reads from this field,
     * so its positions match the adapter built from the same list.
     */
    List<BuyInfo> list = new ArrayList<>();
    Memeber user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_detail);
        listView = (ListView)findViewById(R.id.listView);

        // Must run before the load, because loading dereferences user to get its id.
        getCurUser();

        //加载城主信息
        if (user != null) {
            loadCityInfo();
        }
    }

    //获取当前用户
    public void getCurUser(){
        // An absent or empty stored value leaves user null, which makes onCreate skip loading
        // entirely.
        String userStr = SPUtils.get(this, "scuser","").toString();
        if (!StrUtil.isNullOrEmpty(userStr)) {
            Gson gson = new Gson();
            user = gson.fromJson(userStr, Memeber.class);
        }
    }

    //加载城主信息
    public void loadCityInfo(){
        String url = ScGlobal.basePath+"city/buyInfo/getList";
        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes(){
            @Override
            public void onSuccess(String res) {
                // An empty reply leaves the list with no adapter and no click handler, so nothing
                // is shown or tappable.
                if (!StrUtil.isNullOrEmpty(res)){
                    Gson gson = new Gson();
                    list = gson.fromJson(res, new TypeToken<List<BuyInfo>>() {
                    }.getType());
                    madapter = new CityBuyAdapter(BuyDetailActivity.this,list);
                    listView.setAdapter(madapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            BuyInfo buyInfo = list.get(position);

                            Intent intent = new Intent(BuyDetailActivity.this, CityDetailActivity.class);
                            Bundle bundle = new Bundle();
                            // 记录所属城市：城市id和名称取自记录，其余同名字段照搬
                            CityInfo city = new Gson().fromJson(StrUtil.toJson(buyInfo), CityInfo.class);
                            city.setScid(buyInfo.getCityid());
                            city.setCname(buyInfo.getCityName());
                            // The city travels as a JSON string under the key cityInfo rather than
                            // as a parcelled object.
                            bundle.putString("cityInfo", StrUtil.toJson(city));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                }
            }
        });
        RequestParams params = new RequestParams();
        params.put("userid",user.getScid());//用户id
        client.post(url, params);

    }

    // 点击返回按钮事件
    public void backClick(View view){
        finish();
    }

}
