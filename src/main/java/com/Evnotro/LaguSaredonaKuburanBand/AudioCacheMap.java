package com.Evnotro.LaguSaredonaKuburanBand;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track uri, whose file lies in the cache folder under the
 * item's fileName. Every status set is told to statusListener. AudioCacheSaver writes the items
 * to a file in the app's files folder and AudioCacheLoader reads them back.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * One shared map: anything set on EMPTY is seen by every user of it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Held for AudioCacheService; the map itself deletes no files. */
    DeleteCallback deleteCallback;
    /**
     * Called outside the lock, after the status is stored.
     */
    StatusListener statusListener;
    /** Guarded by this map. */
    final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Adds the other map's items that this one lacks; of an item both hold, this one's is kept
     * unless only the other's is downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held at once. Two maps merging into each other therefore cannot deadlock.
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // The CacheItem objects are then shared between both maps, not copied.
                if (mine == null || (entry.getValue().downloaded && !mine.downloaded))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /** The item's file in the cache folder, or "" when the item has no file name. */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri also gives "".
        if (item == null || item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            obtain(uri).status = status;
        }
        // The listener runs after the lock is released, so it may call back into the map.
        if (statusListener != null)
            statusListener.onStatusChanged(uri, status);
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Not under the lock: it depends only on external storage, not on the items.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "LaguSaredonaKuburanBand/cache").getAbsolutePath();
    }

    /**
     * The same name for the same uri: a hash of the uri and its last path segment, e.g.
     * "http://host/a/song.mp3" gives "1f2e3d4c_song.mp3".
     */
    public String createFileName(String uri) {
        // A negative hash gives eight hex digits, e.g. -1 gives "ffffffff".
        return Integer.toHexString(uri.hashCode()) + "_" + Uri.parse(uri).getLastPathSegment();
    }

    public synchronized void setFileName(String uri, String fileName) {
        obtain(uri).fileName = fileName;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    /** The item itself, or an empty one that is in no map. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Changes to the empty item never reach the map; use the setters to store values.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * Callers must hold this map's lock. Each setter creates the item on first use.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
