/*
 * Decodes bitmaps either from "assets/" entries on the class path or from file paths. Each
 * successful decode is kept in one static map keyed by the name or path string. It also offers
 * sampled decoding, which reads the bounds first and then decodes with a computed inSampleSize,
 * and a bounds-only size probe. Nothing here removes cache entries, so cached bitmaps stay shared
 * among all callers.
 */
package com.nordaza.ads.commonlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class BitmapLoader {
    /**
     * decodeAsset and decodeFile share this map, each keyed by the exact string it was given.
     */
    private final static Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public static Bitmap decodeAsset(Context context, String fileName) {
        Bitmap bitmap = cache.get(fileName);
        if (bitmap != null)
            return bitmap;

        InputStream inputStream = null;
        try {
            // Reads the entry through the class loader of the context's class with an "assets/"
            // prefix, not through AssetManager.
            inputStream = context.getClass().getClassLoader().getResourceAsStream("assets/" + fileName);
            bitmap = BitmapFactory.decodeStream(inputStream);
            // An undecodable or missing entry leaves bitmap null; this call then throws, and the
            // catch below returns null without caching. DENSITY_DEFAULT (160) is used when no
            // Resources are available.
            bitmap.setDensity(context.getResources() != null ? context.getResources().getDisplayMetrics().densityDpi : DisplayMetrics.DENSITY_DEFAULT);

            // Only successful decodes are cached, so a failed name is tried again on the next
            // call.
            cache.put(fileName, bitmap);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(e.toString());
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                    Logger.error(closeException.toString());
                }
        }
        return null;
    }

    private static Bitmap decodeFile(Context context, String fileName) {
        Bitmap bitmap = cache.get(fileName);
        if (bitmap != null)
            return bitmap;

        FileInputStream fileInputStream = null;
        try {
            // A missing, null or empty path returns null here, before any stream is opened.
            if (!FileUtils.fileExists(fileName)) {
                return bitmap;
            }

            fileInputStream = new FileInputStream(fileName);
            bitmap = BitmapFactory.decodeStream(fileInputStream);
            bitmap.setDensity(context.getResources() != null ? context.getResources().getDisplayMetrics().densityDpi : DisplayMetrics.DENSITY_DEFAULT);

            cache.put(fileName, bitmap);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(e.toString());
        } finally {
            if (fileInputStream != null)
                try {
                    fileInputStream.close();
                } catch (IOException closeException) {
                    Logger.error(closeException.toString());
                }
        }
        return null;
    }

    public static Bitmap loadAsset(Context context, String fileName) {
        return decodeAsset(context, fileName);
    }

    public static Bitmap loadFileInDir(Context context, String dir, String fileName) {
        // The parts are joined with the platform separator, so dir "/data/x" and "a.png" give
        // "/data/x/a.png". That joined string is also the cache key.
        return decodeFile(context, dir + File.separator + fileName);
    }

    /**
     * 按一定的width，height缩放Bitmap
     *
     * @param reqWidth  宽度
     * @param reqHeight 高度
     * @return 缩放后的Bitmap
     */
    public static Bitmap decodeSampledFile(String pathName, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. If the file
        // cannot be read, they are -1.
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(reqWidth, reqHeight, options);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The decoder treats inSampleSize as a power of two, rounded down, so a computed 3 samples
        // at 2. The result is null if the file cannot be decoded.
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * 计算inSampleSize，用于压缩图片
     *
     * @return inSampleSize
     */
    public static int calculateInSampleSize(
            int reqWidth, int reqHeight, BitmapFactory.Options options) {
        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;

        // Sampling happens only if a side exceeds the request. For 1200x800 against 300x300, the
        // width ratio round(4.0) = 4 and the height ratio round(2.67) = 3, and the smaller, 3, is
        // used. A failed bounds read (-1) keeps the size at 1.
        if (width > reqWidth || height > reqHeight) {

            int widthRatio = Math.round((float) width / reqWidth);
            int heightRatio = Math.round((float) height / reqHeight);
            inSampleSize = Math.min(widthRatio, heightRatio);
        }

        return inSampleSize;
    }

    public static int[] getImageSize(String imagePath) {
        int[] size = new int[]{0, 0};
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // Returns {width, height}. Both are -1 when the file cannot be decoded.
        size[0] = options.outWidth;
        size[1] = options.outHeight;
        return size;
    }
}
