/*
 * Keeps bitmaps in memory by string key, in an LRU cache whose budget is one eighth of the
 * process's maximum heap, counted in kilobytes. On API levels without LruCache, the constructor
 * only logs and leaves the cache null. After that, put does nothing and get returns null. put
 * looks the key up first, so an existing entry is never replaced.
 */
package com.nordaza.ads.nativead.video;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.LruCache;

import com.nordaza.ads.commonlib.util.Logger;

/**
 * 功能描述： 视频原生广告LRU Bitmap缓存
 */
@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB_MR1)
public class BitmapCache {
    /**
     * maxMemory is in bytes. With a 256 MB heap this gives 262144 KB, and cacheSizeKb below
     * becomes 32768.
     */
    final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSizeKb = maxMemoryKb / 8;
    private LruCache<String, Bitmap> cache = null;

    public BitmapCache() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            cache = new LruCache<String, Bitmap>(cacheSizeKb) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return bitmapSizeKb(key, value);
                }

                protected int bitmapSizeKb(String key, Bitmap value) {
                    // sizeOf must use the same unit as the cache size, which is kilobytes. A
                    // 100x100 ARGB_8888 bitmap is 40000 bytes and counts as 39 KB. Bitmaps under
                    // 1024 bytes count as 0.
                    return value.getByteCount() / 1024;
                }
            };
        } else {
            Logger.error("LruCache requiresApi Build.VERSION.SDK_INT < " + Build.VERSION_CODES.HONEYCOMB_MR1 + ", ");
        }
    }

    /**
     * 添加图片到缓存，已存在时不覆盖；未能解码的图片（null）不放入
     */
    public void put(String key, Bitmap bitmap) {
        // The get() lookup also marks an existing entry as most recently used.
        if (cache != null && bitmap != null && get(key) == null) {
            cache.put(key, bitmap);
        }
    }

    /**
     * 从缓存中获取图片
     */
    public Bitmap get(String key) {
        return cache == null ? null : cache.get(key);
    }
}
