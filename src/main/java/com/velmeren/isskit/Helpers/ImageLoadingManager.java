/*
 * Builds one shared Volley image loader whose bitmaps are cached in memory by URL. setup must run
 * before getImageLoader returns non-null, and calling it again replaces the loader and its cache.
 */
package com.velmeren.isskit.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public final class ImageLoadingManager {
    private static final int CACHE_SIZE_DIVIDER = 8;

    private static ImageLoader sImageLoader;

    private ImageLoadingManager() { }

    public static void setup(Context context) {
        RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        // Capacity is one eighth of the heap limit in kilobytes; a 256 MB limit gives 32768 KB.
        final int cacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / CACHE_SIZE_DIVIDER);
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in kilobytes to match the capacity unit; a 1000x1000 ARGB_8888 bitmap
                // counts as 3906.
                return bitmap.getByteCount() / 1024;
            }
        };
        sImageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static ImageLoader getImageLoader() {
        return sImageLoader;
    }
}
