/*
 * Shows the news list. onCreateView binds the views and the tap handler, then loadData posts to
 * article/list with a loading dialog. On a non-empty reply, the JSON array of string maps replaces
 * list and each item gains a short "ctime" date. A SimpleAdapter then binds title and ctime to
 * rows and the no-data tip is hidden. A tap sends the item's "scid" as the "id" extra to
 * NewsDetailActivity.
 */
package sc.com.redenvelopes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sc.com.common.ScGlobal;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.news.NewsDetailActivity;

/**
 * The news tab: the articles the server lists (article/list); a tap opens the article page.
 */
public class ArticleFragment extends Fragment {

    ListView listView;
    TextView noDataTip;
    /**
     * Starts empty and is replaced by the parsed reply; the click handler indexes this field, so
     * it must stay the same list the adapter was built on.
     */
    List<Map<String, String>> list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        noDataTip = (TextView) view.findViewById(R.id.noDataTip);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), NewsDetailActivity.class);
                // position maps straight to list because the adapter shows that exact list in
                // order.
                intent.putExtra("id", list.get(position).get("scid"));
                startActivity(intent);
            }
        });
        // Runs on every view creation, so returning to a tab whose view was destroyed fetches the
        // list again.
        loadData();
        return view;
    }

    //加载文章列表
    public void loadData() {
        String url = ScGlobal.basePath + "article/list";
        HttpCilentUtil client = new HttpCilentUtil(getContext(), new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                // 页面已关闭（如屏幕旋转后重建）时不再显示
                if (!isAdded()) {
                    return;
                }
                // An empty reply leaves the tip visible and the previous list untouched.
                if (!StrUtil.isNullOrEmpty(res)) {
                    Gson gson = new Gson();
                    list = gson.fromJson(res, new TypeToken<List<Map<String, String>>>() {
                    }.getType());
                    for (Map<String, String> article : list) {
                        // Keeps the first 10 characters of scCreateDate, e.g. the yyyy-MM-dd part
                        // of a longer timestamp; a missing or shorter value gives an empty ctime.
                        String date = article.get("scCreateDate");
                        // 只显示日期
                        article.put("ctime", date != null && date.length() >= 10 ? date.substring(0, 10) : "");
                    }
                    // The from and to arrays pair by index: "title" fills R.id.title and "ctime"
                    // fills R.id.ctime in each item_article row.
                    SimpleAdapter adapter = new SimpleAdapter(getContext(), list, R.layout.item_article,
                            new String[]{"title", "ctime"}, new int[]{R.id.title, R.id.ctime});
                    listView.setAdapter(adapter);
                    noDataTip.setVisibility(View.GONE);
                }
            }
        });
        client.post(url, new RequestParams());
    }
}
