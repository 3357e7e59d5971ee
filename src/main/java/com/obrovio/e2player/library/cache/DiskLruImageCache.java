package com.obrovio.e2player.library.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * A disk cache for images, kept in the app's cache folder under uniqueName and limited to
 * diskCacheSize bytes. Nothing reads or writes images through it yet, so the format and quality
 * are not kept.
 */
public class DiskLruImageCache {
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    private DiskLruCache mDiskCache;

    /**
     * When the folder cannot be opened the error is only logged, and the cache stays closed.
     */
    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
                             Bitmap.CompressFormat compressFormat, int quality) {
        try {
            mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), APP_VERSION, VALUE_COUNT, diskCacheSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
