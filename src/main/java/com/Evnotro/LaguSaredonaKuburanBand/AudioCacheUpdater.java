package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index that is not open (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the map registered under that name, else the one in its
 * file, gets the item marked DOWNLOADED and is written back. Answers SAVED or ERROR with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.demostudio.LaguSaredonaKuburanBand.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = P + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = P + "extra.KEY";
    private static final String EXTRA_PATH = P + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = P + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = P + "extra.AUTOPLAY_INTENT";
    private static final String BROADCAST = P + "AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the saver's notification, but under its own id.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        try {
            // A registered map is changed in place, so its holder sees the download. Only when no
            // map is registered is the file the source.
            AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // With no file yet, a new index is started that holds only this item.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name is stored, and getPath joins it to the cache folder. A PATH maps
            // back to the same file only if it lies in that folder.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // Both the downloaded flag and the DOWNLOADED status are set; isCached reads only the
            // flag.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The index is written back even when the map is the registered one, so the file shows
            // the download at once.
            AudioCacheSaver.write(this, fileName, map);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        // AUTOPLAY and its PendingIntent are only passed through to the receiver.
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
