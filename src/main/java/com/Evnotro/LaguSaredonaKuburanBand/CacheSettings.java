package com.Evnotro.LaguSaredonaKuburanBand;

import android.os.Environment;

/**
 * The download cache's settings. The cache folder is on external storage (AudioCacheMap).
 */
public class CacheSettings {
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued items are downloaded by the screens' cache update tasks. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    public static boolean isStorageWritable() {
        // Only a mounted, writable volume counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
