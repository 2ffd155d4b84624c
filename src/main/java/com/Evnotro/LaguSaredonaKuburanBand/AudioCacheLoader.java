/*
 * Reads a JSON cache index from the app's private files on the IntentService worker thread, turns
 * each entry into an item of a new AudioCacheMap, registers that map with AudioCacheService under
 * the file's name and reports the outcome by local broadcast. The outcome word is appended to the
 * broadcast action, so a receiver listens for one action per outcome. The file name and merge flag
 * are sent back unchanged, so the receiver can tell which request is answered. AudioCacheUpdater
 * also uses read, for an index that is not registered.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index FILENAME from the app's files folder, registers it with
 * AudioCacheService.registerCacheMap under that name and answers LOADED, FILE_NOT_FOUND or ERROR,
 * each with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.demostudio.LaguSaredonaKuburanBand.";
    private static final String EXTRA_FILENAME = P + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = P + "extra.MERGE_AND_DELETE";
    private static final String BROADCAST = P + "AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so an IOException or JSONException, which is only logged, still
        // gets a reply.
        String result = "ERROR";
        try {
            AudioCacheMap map = read(this, fileName);
            // Registration happens only after the whole file has parsed, so a failed read
            // registers nothing.
            AudioCacheService.registerCacheMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // For example, a success sends the action BROADCAST + "LOADED".
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The merge flag is only echoed here; this service does not act on it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Reads what AudioCacheSaver.write wrote; FileNotFoundException when there is no such file. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when there is no file, and onHandleIntent
        // reports that as FILE_NOT_FOUND; try-with-resources closes the stream even if a read
        // fails.
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] bytes = new byte[8192];
            int count;
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 8192-byte reads stays whole.
            while ((count = in.read(bytes)) != -1)
                buffer.write(bytes, 0, count);
        }
        JSONArray items = new JSONObject(buffer.toString("UTF-8")).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String uri = item.getString("uri");
            // The opt calls give defaults for missing keys: fileName "", downloaded false,
            // progress 0.
            map.setFileName(uri, item.optString("fileName"));
            map.setDownloaded(uri, item.optBoolean("downloaded"));
            map.setProgress(uri, item.optInt("progress"));
            // status must be a constant name, as write stores it with name(); setStatus would
            // notify a listener, but this new map has none.
            map.setStatus(uri, CacheItem.Status.valueOf(item.optString("status")));
        }
        return map;
    }
}
