/*
 * Image of a native ad backed by a file cached under the SSP root and named after the URL's hash
 * code with a .png suffix; a hash of 12345, for example, maps to 12345.png. Width, height and the
 * drawable are resolved lazily on first request and kept in the fields. Once a value is found,
 * later calls return it without touching the file again. MediaView.setSplashImage uses the
 * drawable and falls back to the same file path itself.
 */
package com.nordaza.ads.nativead.video;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;

import java.io.File;

public class NativeImage extends VideoNativeAd.Image {
    private final String url;
    /**
     * -1 means not known yet; any value of zero or below triggers a read of the cached file's
     * size.
     */
    private int width = -1;
    private int height = -1;
    private Drawable drawable;

    public NativeImage(String url, int width, int height, Drawable drawable) {
        this.url = url;
        this.drawable = drawable;
        this.width = width;
        this.height = height;
    }

    public NativeImage(String url, Drawable drawable) {
        this.url = url;
        this.drawable = drawable;
    }

    public NativeImage(String url) {
        this.url = url;
        this.drawable = null;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getWidth() {
        if (width > 0) {
            return width;
        } else {
            String imagePath = FileUtils.getSspRootPath() + File.separator + url.hashCode() + ".png";
            if (FileUtils.fileExists(imagePath)) {
                int[] imageSize = BitmapLoader.getImageSize(imagePath);

                if (imageSize != null && imageSize.length >= 2) {
                    width = imageSize[0];
                    height = imageSize[1];
                }
            }
            return width;
        }
    }

    @Override
    public int getHeight() {
        if (height > 0) {
            return height;
        } else {
            String imagePath = FileUtils.getSspRootPath() + File.separator + url.hashCode() + ".png";
            if (FileUtils.fileExists(imagePath)) {
                int[] imageSize = BitmapLoader.getImageSize(imagePath);

                if (imageSize != null && imageSize.length >= 2) {
                    width = imageSize[0];
                    height = imageSize[1];
                }
            }
            return height;
        }
    }

    @Override
    public Drawable getDrawable() {
        if (drawable != null) {
            return drawable;
        } else {
            if (!TextUtils.isEmpty(url)) {
                drawable = getDrawable(url);
            } else {
                Logger.error("NativeImage getDrawable url is empty");
            }
            return drawable;
        }
    }

    /**
     * Before decoding, the requested size is recorded as the image size, so getWidth and getHeight
     * then return it rather than the file's size. Once any drawable is stored, the size arguments
     * are ignored.
     */
    public Drawable getDrawable(int width, int height) {
        if (drawable != null) {
            return drawable;
        } else {
            if (!TextUtils.isEmpty(url)) {
                this.width = width;
                this.height = height;
                drawable = getDrawable(url, width, height);
            } else {
                Logger.error("NativeImage getDrawable url is empty");
            }
            return drawable;
        }
    }

    @SuppressWarnings("WeakerAccess")
    private Drawable getDrawable(String url) {
        // Passes -1 for both sizes, the same values MediaView uses when it decodes this file
        // itself.
        return getDrawable(url, -1, -1);
    }

    /**
     * Returns null when the cached file is absent or does not decode, so getDrawable callers must
     * handle null.
     */
    private Drawable getDrawable(String url, int width, int height) {
        Drawable image;
        // Same path formula as getWidth, getHeight and MediaView.setSplashImage; they must agree
        // for the cache lookup to find the file.
        String imagePath = FileUtils.getSspRootPath() + File.separator + url.hashCode() + ".png";
        if (FileUtils.fileExists(imagePath)) {
            Bitmap bitmap = BitmapLoader.decodeSampledFile(imagePath, width, height);
            image = bitmap2Drawable(bitmap);

        } else {
            Logger.debug("getDrawable image:" + imagePath + " not existed, you maybe execute disableImageResourcePreload()");
            image = null;
        }
        return image;
    }


    /**
     * A null bitmap from a failed decode becomes a null drawable.
     */
    private Drawable bitmap2Drawable(Bitmap bitmap) {
        return bitmap != null ? new BitmapDrawable(bitmap) : null;
    }
}
