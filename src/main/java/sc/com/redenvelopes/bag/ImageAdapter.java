/*
 * Supplies the grid's image cells from either local Uris or server paths, with the constructor
 * used deciding which through the type field. Every count, item and view lookup branches on that
 * field, and service paths are loaded by Glide after ScGlobal.basePath is prefixed. Cells are
 * reused through convertView, and new ones are 190 px high and center-cropped.
 */
package sc.com.redenvelopes.bag;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import sc.com.common.ScGlobal;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;

    private Uri[] mThumbIds ;
    private String[] urls;
    /**
     * Set only by the constructors; the setters below change the arrays but never switch the mode.
     */
    private String type = "local";

    /**
     * Leaves the local mode with no Uris, so setmThumbIds must be called before the grid asks for
     * a count.
     */
    public ImageAdapter(Context c) {
        mContext = c;
    }

    public ImageAdapter(Context c,Uri[] mThumbIds) {
        mContext = c;
        this.mThumbIds = mThumbIds;
        type = "local";
    }

    public ImageAdapter(Context c,String[] urls) {
        mContext = c;
        this.urls = urls;
        type = "service";
    }

    /**
     * Length of whichever array matches the mode.
     */
    public int getCount() {
        return "service".equals(type)?urls.length:mThumbIds.length;
    }

    public Object getItem(int position) {
        return "service".equals(type)?urls[position]:mThumbIds[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            // 创建视图
            imageView = new ImageView(mContext);
            // 设置布局图片
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 190));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (ImageView) convertView;
        }
        // Reused views are reloaded each time, so a recycled cell never keeps an old image.
        if("service".equals(type)){
            Glide.with(mContext).load(ScGlobal.basePath+urls[position]).into(imageView);
        }else{
            imageView.setImageURI(mThumbIds[position]);
        }
        return imageView;
    }

    public Uri[] getmThumbIds() {
        return mThumbIds;
    }

    public void setmThumbIds(Uri[] mThumbIds) {
        this.mThumbIds = mThumbIds;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }
}
