/*
 * Dialog that enlarges a tapped picture. The constructor offsets the window and keeps its own copy
 * of the cell's bitmap. onCreate shows that copy at once and, when url is set, has Glide load
 * ScGlobal.basePath + url into the same ImageView. A tap on the image dismisses the dialog, as
 * does a touch outside it.
 */
package sc.com.redenvelopes.bag;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import sc.com.common.ScGlobal;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;

/**
 * Shows a tapped picture enlarged to the screen's width in its own proportions: the cell's bitmap
 * at once, then the full image from ScGlobal.basePath + url. The window is moved by (x, y); a tap closes it.
 */
public class MyImageDialog extends Dialog {
    private ImageView iv;
    private Bitmap bms;
    private String url;

    public MyImageDialog(Context context, int theme, int x, int y, Bitmap bm, String url) {
        super(context, theme);
        // Only window attributes are changed here, so the offset can be set in the constructor,
        // before the dialog is shown.
        windowDeploy(x, y);
        // 复制一份，单元格的缓存图会被回收
        this.bms = bm == null ? null : bm.copy(Bitmap.Config.ARGB_8888, false);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.dlg_image, null);
        iv = (ImageView) view.findViewById(R.id.bigImage);
        if (bms != null) {
            iv.setImageBitmap(bms);
        }
        if (!StrUtil.isNullOrEmpty(url)) {
            if (bms != null) {
                // The copy is used as Glide's placeholder and dontAnimate skips the fade, so the
                // small image stays until the full one replaces it directly.
                Glide.with(getContext()).load(ScGlobal.basePath + url)
                        .placeholder(new BitmapDrawable(getContext().getResources(), bms)).dontAnimate().into(iv);
            } else {
                // Without a bitmap, the view stays empty until Glide delivers the image.
                Glide.with(getContext()).load(ScGlobal.basePath + url).into(iv);
            }
        }
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        // Runs after setContentView so the window spans the screen width and wraps the image's
        // height; the transparent background drops the default dialog backdrop.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(true);
    }

    //设置窗口显示位置
    public void windowDeploy(int x, int y) {
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // x and y are offsets from the window's gravity position, not absolute screen coordinates.
        wl.x = x;
        wl.y = y;
        window.setAttributes(wl);
    }
}
