/*
 * Writes a registered AudioCacheMap to a private JSON file and reports SAVED or ERROR by local
 * broadcast. onCreate puts the service in the foreground with the shared cache notification before
 * any intent is handled. write copies the items into JSON while holding the map's lock and does
 * the file output after releasing it. Its layout is exactly what AudioCacheLoader.read parses, and
 * AudioCacheUpdater reuses both write and createNotification.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) to that file in the
 * app's files folder and answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.demostudio.LaguSaredonaKuburanBand.";
    private static final String EXTRA_FILENAME = P + "extra.FILENAME";
    private static final String BROADCAST = P + "AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, so the foreground state is set before the first
        // onHandleIntent.
        startForeground(R.id.audio_cache_save_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR stays unless write returns normally, so a failed write is still answered.
        String result = "ERROR";
        try {
            write(this, fileName, AudioCacheService.findCacheMap(fileName));
            result = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** One JSON object: {"items": [{"uri", "fileName", "downloaded", "status", "progress"}, ...]}. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // Locking the map matches AudioCacheMap's synchronized methods, so no entry changes during
        // the loop. The LinkedHashMap keeps the items in insertion order in the file.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                // status is stored by its constant name, so renaming a CacheItem.Status constant
                // makes older files fail in read's valueOf.
                items.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        }
        // MODE_PRIVATE replaces any earlier file of the same name, and only this app can read it.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
        }
    }

    /** The notification of the cache's foreground services, on AudioCacheService's channel. */
    static android.app.Notification createNotification(Context context) {
        // The channel id "audio_cache" must be the one AudioCacheService creates for the
        // notification to be shown on it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
