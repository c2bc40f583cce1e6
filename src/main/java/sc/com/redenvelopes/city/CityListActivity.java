/*
 * Lists cities page by page from one server endpoint, filtered by a province chosen in a spinner
 * and ordered by one of three sort labels. getCityData restarts at page 1 and replaces the list,
 * while addData, started when scrolling stops on the last row, appends the next page. Both
 * requests send the shared pageNumber, pageSize, order and sheng fields. hasNext stops further
 * paging once a page comes back empty. Tapping a city passes it as JSON to CityDetailActivity.
 */
package sc.com.redenvelopes.city;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import sc.com.common.ScGlobal;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.model.CityInfo;

public class CityListActivity extends AppCompatActivity {
    ListView listView;
    BaseAdapter madapter;
    TextView sortDefault;
    TextView sortName;
    TextView sortPrice;
    ImageView sortIcon;
    List<CityInfo> list = new ArrayList<CityInfo>();
    Spinner shengSpinner;
    List<CityInfo> shengList = new ArrayList<CityInfo>();
    /**
     * Rows requested per page; sent with every list request.
     */
    int pageSize = 20;
    /**
     * Page numbers start at 1; getCityData resets the page to 1, and the scroll listener advances
     * it before each addData.
     */
    int pageNumber = 1;
    /**
     * Cleared by an empty reply, which stops the scroll listener from asking for more pages until
     * getCityData sets it again.
     */
    boolean hasNext = true;
    /**
     * Sort key sent to the server: empty for default, "name", or "price" and "price1" for the two
     * price directions.
     */
    String order = "";
    /**
     * Selected province's scid, or empty for all provinces.
     */
    String sheng = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_list);
        listView = (ListView)findViewById(R.id.listView);
        sortDefault = (TextView)findViewById(R.id.sortDefault);
        sortName = (TextView)findViewById(R.id.sortName);
        sortPrice = (TextView)findViewById(R.id.sortPrice);
        sortIcon = (ImageView)findViewById(R.id.sortIcon);
        shengSpinner = (Spinner)findViewById(R.id.shengSpinner);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        //判断滚动到底部
                        if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
                            if (hasNext) {
                                pageNumber++;
                                addData();
                            }
                        }
                        if (listView.getFirstVisiblePosition() == 0) {
                        }
                        break;
                }

            }
        });
        // Cities are requested before the province list arrives, so the first page is unfiltered.
        getCityData();
        getShengData();
    }
    public void getShengData() {
        String url = ScGlobal.basePath + "city/info/shengList";
        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                if (!StrUtil.isNullOrEmpty(res)) {
                    Gson gson = new Gson();
                    shengList = gson.fromJson(res,  new TypeToken<List<CityInfo>>(){}.getType());
                    // One slot longer than the province list: index 0 is a blank entry meaning all
                    // provinces, and province i sits at index i+1.
                    String[] shengNames = new String[shengList.size() + 1];
                    shengNames[0] = "";
                    for (int i=1; i<shengList.size()+1; i++) {
                        shengNames[i] = shengList.get(i-1).getFullname();
                    }
                    // 建立Adapter并且绑定数据源
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(CityListActivity.this, android.R.layout.simple_spinner_item, shengNames);
                    //绑定 Adapter到控件
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    shengSpinner.setAdapter(adapter);
                    shengSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            if (position == 0) {
                                sheng = "";
                                getCityData();
                            } else {
                                // Positions are shifted by the blank entry, so position 3 picks
                                // shengList.get(2).
                                CityInfo ci = shengList.get(position-1);
                                sheng = ci.getScid();
                                getCityData();
                            }

                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                            sheng = "";
                            getCityData();
                        }
                    });

                }
            }
        });
        RequestParams params = new RequestParams();
        client.post(url, params);
    }
    public void getCityData() {
        // Resetting paging here makes every new sort or province start again from its first page.
        pageNumber = 1;
        hasNext = true;
        String url = ScGlobal.basePath + "city/info/mobileList";
        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                if (!StrUtil.isNullOrEmpty(res)) {
                    Gson gson = new Gson();
                    // The list and its adapter are replaced together; an empty reply keeps the old
                    // rows and only marks that there are no more pages.
                    list = gson.fromJson(res,  new TypeToken<List<CityInfo>>(){}.getType());
                    madapter = new CityAdapter(CityListActivity.this, list);
                    listView.setAdapter(madapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3){
                            // Reads the list field, which addData extends in place, so appended
                            // rows are also reachable by position.
                            CityInfo ci = list.get(position);
                            Intent intent = new Intent(CityListActivity.this, CityDetailActivity.class);
                            Bundle bundle = new Bundle();
                            // Passed as JSON under "cityInfo", the key CityDetailActivity reads
                            // back.
                            bundle.putString("cityInfo", StrUtil.toJson(ci));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                } else {
                    hasNext = false;
                }
            }
        });
        RequestParams params = new RequestParams();
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(pageSize));
        params.put("order", order);
        params.put("sheng", sheng);
        client.post(url, params);
    }
    public void addData() {
        // The sort and province in force when the request goes out are captured so a reply that
        // arrives after either has changed can be recognised.
        final String pageOrder = order;
        final String pageSheng = sheng;
        String url = ScGlobal.basePath + "city/info/mobileList";
        HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                // 排序或省份已改，丢弃旧条件的这一页
                if (!pageOrder.equals(order) || !pageSheng.equals(sheng)) {
                    return;
                }
                if (!StrUtil.isNullOrEmpty(res)) {
                    Gson gson = new Gson();
                    List<CityInfo> nextPage = gson.fromJson(res,  new TypeToken<List<CityInfo>>(){}.getType());
                    // Appends to the list that getCityData built the adapter on, then tells the
                    // adapter to redraw.
                    list.addAll(nextPage);
                    madapter.notifyDataSetChanged();
                } else {
                    hasNext = false;
                }
            }
        }, false);
        RequestParams params = new RequestParams();
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(pageSize));
        params.put("order", order);
        params.put("sheng", sheng);
        client.post(url, params);
    }
    public void sortDefaultClick(View view) {
        // Does nothing when the default order is already active; otherwise clears order,
        // highlights this label and reloads from page 1.
        if (!StrUtil.isNullOrEmpty(order)) {
            order = "";
            sortDefault.setTextColor(Color.parseColor("#d95b40"));
            sortName.setTextColor(Color.parseColor("#999999"));
            sortPrice.setTextColor(Color.parseColor("#999999"));
            sortIcon.setImageResource(R.mipmap.sort_grey);
            getCityData();
        }
    }

    public void sortNameClick(View view) {
        // A tap on an already active name sort is ignored.
        if (!order.equals("name")) {
            order = "name";
            sortDefault.setTextColor(Color.parseColor("#999999"));
            sortName.setTextColor(Color.parseColor("#d95b40"));
            sortPrice.setTextColor(Color.parseColor("#999999"));
            sortIcon.setImageResource(R.mipmap.sort_grey);
            getCityData();
        }
    }
    public void sortPriceClick(View view) {
        // From any other sort a tap selects "price" with the down icon; further taps alternate
        // between "price1" with the up icon and "price" with the down icon, reloading each time.
        if (!order.equals("price") && !order.equals("price1")) {
            order = "price";
            sortDefault.setTextColor(Color.parseColor("#999999"));
            sortName.setTextColor(Color.parseColor("#999999"));
            sortPrice.setTextColor(Color.parseColor("#d95b40"));
            sortIcon.setImageResource(R.mipmap.sort_down);
            getCityData();
        } else if (order.equals("price")) {
            order = "price1";
            sortDefault.setTextColor(Color.parseColor("#999999"));
            sortName.setTextColor(Color.parseColor("#999999"));
            sortPrice.setTextColor(Color.parseColor("#d95b40"));
            sortIcon.setImageResource(R.mipmap.sort_up);
            getCityData();
        } else if (order.equals("price1")) {
            order = "price";
            sortDefault.setTextColor(Color.parseColor("#999999"));
            sortName.setTextColor(Color.parseColor("#999999"));
            sortPrice.setTextColor(Color.parseColor("#d95b40"));
            sortIcon.setImageResource(R.mipmap.sort_down);
            getCityData();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first start the list is requested again
        // here; returning from the detail screen refreshes it as well.
        getCityData();
    }

    public void backClick(View view) {
        finish();
    }
}
