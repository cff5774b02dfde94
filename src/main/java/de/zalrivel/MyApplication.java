/*
 * Builds the app-wide objects once in onCreate and hands them out through static getters: the
 * application context, the XML menu, and a Volley image loader. The loader's request queue caches
 * responses on disk under the cache directory, and its decoded bitmaps are kept in an in-memory
 * LRU cache. The static getters return null until onCreate has run, so nothing may call them
 * earlier. The analytics tracker belongs to the instance and is created lazily on first request.
 */
package de.zalrivel;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import de.zalrivel.menuxml.XmlMenu;

import java.io.File;

/**
 * Holds the app-wide singletons: the XML menu, the image loader and the analytics tracker.
 */
public class MyApplication extends Application {

    /**
     * Budget for the bitmap cache, 4 * 1024 * 1024 = 4194304. Because BitmapCache.sizeOf measures
     * entries in bytes, this limit counts bytes, not entries.
     */
    private static final int IMAGE_CACHE_SIZE = 4 * 1024 * 1024;

    private static Context appContext;
    private static XmlMenu xmlMenu;
    private static ImageLoader imageLoader;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        xmlMenu = new XmlMenu();
        // The queue Volley.newRequestQueue builds, without its branch for API levels below 9.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // The queue must be started before the image loader can get any request dispatched;
        // unstarted, requests would only wait in the queue.
        queue.start();
        // The loader checks BitmapCache before queueing a request, so an image already decoded is
        // shown without touching the disk cache or the network.
        imageLoader = new ImageLoader(queue, new BitmapCache());
    }

    static Context getAppContext() {
        return appContext;
    }

    public static XmlMenu getXmlMenu() {
        return xmlMenu;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Synchronized so that two threads asking at once cannot each build a tracker. The first call
     * creates it from the ga_tracking_id string, and every later call returns that same object.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }

    /**
     * Keeps the decoded bitmaps in memory, up to IMAGE_CACHE_SIZE bytes.
     */
    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapCache() {
            super(IMAGE_CACHE_SIZE);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Sizes entries by their pixel bytes. For example, a 500x500 ARGB_8888 bitmap counts
            // 500*500*4 = 1000000, so about four such images fit in the 4194304 budget before the
            // least recently used is evicted.
            return bitmap.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
