/*
 * Adapts a list of BuyInfo records to list rows. Each row shows a city, the previous holder and
 * the new buyer with their avatars and prices, the creation time and a compensation amount. Rows
 * are recycled through convertView, so every field is set again on each bind, and both avatars are
 * always loaded, falling back to the app logo.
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
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.text.DecimalFormat;
import java.util.List;

import sc.com.common.util.GlideCircleTransform;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.model.BuyInfo;

public class CityBuyAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied, so the count and the rows follow whatever this list holds.
     */
    private List<BuyInfo> mDatas;

    public CityBuyAdapter(Context context, List<BuyInfo> datas) {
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
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BuyInfo buyInfo = mDatas.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_citybuy, parent, false);
        }

        // 获得列表项布局的各个控件的对象
        TextView city = (TextView) convertView.findViewById(R.id.city);
        ImageView oheadImg = (ImageView) convertView.findViewById(R.id.oheadImg);
        TextView onick = (TextView) convertView.findViewById(R.id.onick);
        TextView oprice = (TextView) convertView.findViewById(R.id.oprice);
        TextView ctime = (TextView) convertView.findViewById(R.id.ctime);
        TextView money = (TextView) convertView.findViewById(R.id.money);
        ImageView headImg = (ImageView) convertView.findViewById(R.id.headImg);
        TextView nick = (TextView) convertView.findViewById(R.id.nick);
        TextView price = (TextView) convertView.findViewById(R.id.price);

        // 将城主信息放入控件中
        onick.setText(buyInfo.getOnick());
        oprice.setText(buyInfo.getOprice());
        nick.setText(buyInfo.getNick());
        price.setText(buyInfo.getPrice());

        // The compensation is 20% of the price rise over the previous price, shown with two
        // decimals: price 100 and oprice 50 give (100 - 50) * 0.2 = 10, displayed as 10.00. Both
        // strings must parse as numbers in this branch; with no previous price a dash placeholder
        // is shown instead.
        if (!StrUtil.isNullOrEmpty(buyInfo.getOprice())) {
            DecimalFormat df = new DecimalFormat("0.00");//格式化小数
            Double getMoney = Double.parseDouble(buyInfo.getPrice())- Double.parseDouble(buyInfo.getOprice());
            money.setText("竞选补偿（"+df.format(getMoney*0.2)+"）元");
        }else{
            money.setText("竞选补偿（--）元");
        }

        // Keeps characters 5 through 18 of the creation date and drops the first five, so the
        // string must be at least 19 characters long or substring throws.
        ctime.setText(buyInfo.getScCreateDate().substring(5,19));
        city.setText(buyInfo.getCityName());

        //头像
        if (!StrUtil.isNullOrEmpty(buyInfo.getHeadImg())) {
            Glide.with(mContext).load(buyInfo.getHeadImg()).transform(new GlideCircleTransform(mContext)).into(headImg);
        } else {
            Glide.with(mContext).load(R.mipmap.logo)
                    .transform(new GlideCircleTransform(mContext)).into(headImg);
        }
        if (!StrUtil.isNullOrEmpty(buyInfo.getOheadImg())) {
            Glide.with(mContext).load(buyInfo.getOheadImg()).transform(new GlideCircleTransform(mContext)).into(oheadImg);
        } else {
            Glide.with(mContext).load(R.mipmap.logo)
                    .transform(new GlideCircleTransform(mContext)).into(oheadImg);
        }

        return convertView;
    }
}
