/*
 * Handles each request on the IntentService worker thread, one at a time: onHandleIntent reads the
 * track, its asset folder and the sound type from the extras, save copies the audio into the
 * shared folder for that type and lists it in the media store, and the media URI it returns
 * becomes the system default for that type. Android 10 and later get the file from the media store
 * by insert; older versions write it into the public directory and insert a row pointing at it.
 * The outcome always goes out as a local broadcast.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (from the assets,
 * or downloads it) to the shared folder for that type, adds it to the media store and sets it.
 * Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The package prefix keeps these extra keys and broadcast actions apart from other apps'
     * names.
     */
    private static final String P = "com.Evnotro.LaguSaredonaKuburanBand.";
    private static final String EXTRA_AUDIO_ITEM = P + "SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = P + "SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = P + "SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = P + "SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = P + "SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as a ringtone; any type other than notification or alarm is also
        // stored in the ringtones folder by save.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR, so an IOException or a null URI from save both end in an
        // ERROR broadcast; it turns into RINGTONE_SET only after the default has been set.
        String action = BROADCAST_ERROR;
        try {
            Uri uri = save(item, folder, type);
            if (uri != null) {
                // Setting the default writes system settings, which takes the app's write-settings
                // access.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // Intent filters must list every category of an intent, so a receiver matches only if its
        // filter has the default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the shared folder for its type, listed in the media store; gives its media URI. */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // Notification goes to Notifications, alarm to Alarms, and everything else to Ringtones.
        String typeFolder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // For the three known types exactly one flag is true; another type sets all three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The source is opened first, so a missing asset or a failed download throws before any
        // file or media row is made.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the shared folder and hands it out to be written.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The MIME type comes from the text after the last dot: "a.mp3" looks up "mp3"; a
                // name without a dot looks up the whole name.
                values.put(MediaStore.MediaColumns.MIME_TYPE,
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, typeFolder);
                // A null URI from insert skips the copy and is returned, which onHandleIntent
                // reports as ERROR.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(typeFolder);
            // The mkdirs result is not checked; a missing folder shows up as the FileOutputStream
            // throwing.
            dir.mkdirs();
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            // The row is inserted only after the copy, with DATA naming the written file so the
            // store can find it.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; a null or
            // empty folder opens the uri as it is.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // Any non-asset track is downloaded here, on the worker thread, from its URL.
        return new URL(item.uri).openStream();
    }

    /**
     * Copies in 8 KB chunks until read returns -1; it closes neither stream, which the callers'
     * try-with-resources blocks do.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
    }
}
