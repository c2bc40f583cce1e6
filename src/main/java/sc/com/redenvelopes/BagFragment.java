/*
 * Shows the member's 米粒 count and its cash value, and opens CashActivity from the withdraw button.
 * loadBags reads the stored "scuser" JSON as a Memeber and posts its scid as userid to
 * bag/memeber/getBags without a dialog. It prints miNum with four decimals and miNum × miPrice
 * with two decimals in 元. It runs on each resume and each time the fragment is unhidden.
 */
package sc.com.redenvelopes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import sc.com.redenvelopes.model.Memeber;
import sc.com.redenvelopes.user.CashActivity;

/**
 * The bag tab: the member's 米粒 wallet (balance = miNum × miPrice) and the way to withdraw it.
 * The balance is fetched again whenever the tab is shown or the screen resumes.
 */
public class BagFragment extends Fragment {

    TextView miNumTV;
    TextView moneyTV;
    TextView cashBtn;

    /**
     * df4 formats the 米粒 count and df2 the money, e.g. 12.5 gives "12.5000" and 3.75 gives "3.75".
     */
    DecimalFormat df4 = new DecimalFormat("0.0000");
    DecimalFormat df2 = new DecimalFormat("0.00");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bag, container, false);
        miNumTV = (TextView) view.findViewById(R.id.miNum);
        moneyTV = (TextView) view.findViewById(R.id.money);
        cashBtn = (TextView) view.findViewById(R.id.cashBtn);
        cashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CashActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume covers coming back from another screen such as CashActivity.
        loadBags();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Showing a hidden fragment does not call onResume, so a tab switch refreshes here
            // instead.
            loadBags();
        }
    }

    //加载钱包余额
    public void loadBags() {
        // With no stored user, no request is sent; the "" default keeps toString from failing on a
        // missing key.
        String userStr = SPUtils.get(getContext(), "scuser", "").toString();
        if (StrUtil.isNullOrEmpty(userStr)) {
            return;
        }
        Gson gson = new Gson();
        Memeber m = gson.fromJson(userStr, Memeber.class);
        String url = ScGlobal.basePath + "bag/memeber/getBags";
        RequestParams params = new RequestParams();
        params.put("userid", m.getScid());
        HttpCilentUtil client = new HttpCilentUtil(getContext(), new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                // A null context means the fragment is detached, so its views are left alone.
                if (StrUtil.isNullOrEmpty(res) || getContext() == null) {
                    return;
                }
                Gson gson = new Gson();
                Map<String, String> map = gson.fromJson(res, new TypeToken<Map<String, String>>() {
                }.getType());
                // Both stay 0 when miNum is missing or empty, giving "0.0000米粒" and "可转出金额：0.00元".
                Double miNum = 0.0;
                Double money = 0.0;
                if (!StrUtil.isNullOrEmpty(map.get("miNum"))) {
                    miNum = Double.parseDouble(map.get("miNum"));
                    // miPrice is parsed whenever miNum is set; e.g. miNum "100" and miPrice "0.05"
                    // give 5.0, shown as "5.00元".
                    money = miNum * Double.parseDouble(map.get("miPrice"));
                }
                miNumTV.setText(df4.format(miNum) + "米粒");
                moneyTV.setText("可转出金额：" + df2.format(money) + "元");
            }
        }, false);
        // The third constructor argument was false, so this refresh shows no loading dialog.
        client.post(url, params);
    }
}
