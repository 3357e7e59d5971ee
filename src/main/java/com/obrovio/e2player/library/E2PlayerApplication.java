/*
 * Sets up process-wide objects and keeps them in static holders. onCreate stores the application
 * context, initialises the shared VideoSession, builds and starts a Volley request queue, opens a
 * disk image cache for picons and initialises Analytics. The getters just return the static
 * fields, so the queue, cache and context are null until onCreate has run. The protected flag and
 * strings start as true and empty values and are only read through getters here, which leaves them
 * for subclasses to set.
 */
package com.obrovio.e2player.library;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.obrovio.e2player.library.analytics.Analytics;
import com.obrovio.e2player.library.cache.DiskLruImageCache;
import com.obrovio.e2player.library.player.widget.VideoSession;

import java.io.File;

public class E2PlayerApplication extends Application {

    private static RequestQueue mRequestQueue;
    private static DiskLruImageCache mPiconsCache;
    private static Context mApplicationContext;
    protected static boolean mNeedDeviceValidation = true;
    protected static String mGoogleAnalyticsId = "";
    protected static String mBrandName = "";
    protected static String mPiconFolder = "";

    private static final String DEFAULT_CACHE_DIR = "volley";

    /**
     * One network thread, so the queue performs its network requests one at a time.
     */
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 1;
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes, the size limit given to the picon cache.
     */
    private static final int DISK_CACHE_SIZE = 64 * 1024 * 1024;

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public static DiskLruImageCache getPiconsCache() {
        return mPiconsCache;
    }

    public static Context getContext() {
        return mApplicationContext;
    }

    public static boolean getNeedDeviceValidation() {
        return mNeedDeviceValidation;
    }

    public static String getGoogleAnalyticsId() {
        return mGoogleAnalyticsId;
    }

    public static String getBrandName() {
        return mBrandName;
    }

    public static String getPiconFolder() {
        return mPiconFolder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first because the calls below receive it.
        mApplicationContext = getApplicationContext();
        VideoSession.getInstance().init(mApplicationContext);
        // Set up the cache and network objects, and start the queue.
        File cacheDir = new File(mApplicationContext.getCacheDir(), DEFAULT_CACHE_DIR);
        Network network = new BasicNetwork(new HurlStack());
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network,
                DEFAULT_NETWORK_THREAD_POOL_SIZE);
        mRequestQueue.start();
        mPiconsCache = new DiskLruImageCache(
               mApplicationContext,"picons", DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 70);
        Analytics.getInstance().initialize(mApplicationContext);
    }
}
