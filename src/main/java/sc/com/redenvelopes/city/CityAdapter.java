/*
 * List adapter for city rows. getView reuses convertView when given and refills every field, so a
 * recycled row keeps nothing from its last city. It formats the string price to two decimals. It
 * has Glide load the owner's avatar, or the app logo when there is none, through
 * GlideCircleTransform.
 */
package sc.com.redenvelopes.city;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.DecimalFormat;
import java.util.List;

import sc.com.common.util.GlideCircleTransform;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.model.CityInfo;

/**
 * Rows of the city market and of my cities: name, owner with avatar, price. Keeps the list it is
 * given, so rows the caller appends show after notifyDataSetChanged.
 */
public class CityAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<CityInfo> mDatas;
    private DecimalFormat df = new DecimalFormat("0.00");

    public CityAdapter(Context context, List<CityInfo> datas) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CityInfo ci = mDatas.get(position);
        // No view holder is kept, so the four views are looked up again on every call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_city, parent, false);
        }

        TextView cityName = (TextView) convertView.findViewById(R.id.cityName);
        ImageView headImg = (ImageView) convertView.findViewById(R.id.headImg);
        TextView nick = (TextView) convertView.findViewById(R.id.nick);
        TextView price = (TextView) convertView.findViewById(R.id.price);

        cityName.setText(ci.getCname());
        nick.setText(ci.getNick());
        // Example: price "1200" shows "1200.00元" and "3.456" shows "3.46元"; an empty price clears
        // the text so a reused row drops the old one.
        if (!StrUtil.isNullOrEmpty(ci.getPrice())) {
            price.setText(df.format(Double.parseDouble(ci.getPrice())) + "元");
        } else {
            price.setText("");
        }

        //头像
        if (!StrUtil.isNullOrEmpty(ci.getHeadImg())) {
            Glide.with(mContext).load(ci.getHeadImg()).transform(new GlideCircleTransform(mContext)).into(headImg);
        } else {
            // The logo also goes through Glide, so it replaces any pending avatar load on a
            // recycled row's ImageView rather than being overwritten by it.
            Glide.with(mContext).load(R.mipmap.logo)
                    .transform(new GlideCircleTransform(mContext)).into(headImg);
        }

        return convertView;
    }
}
