/*
 * Runs SetRingtoneService in the test process and checks what it did through the local broadcasts
 * it sends and the system ringtone setting. setRingtone registers a receiver for the success and
 * error actions, passes the track, its asset folder and the ringtone type as extras, runs the
 * intent synchronously and then drains the main looper so the broadcasts are delivered. One test
 * checks that an asset track is copied and marked as the ringtone; the other checks that a missing
 * asset produces only an error.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;


import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action and extra names are built by appending a suffix to this prefix.
     */
    private static final String P = "com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.";
    private static final String FOLDER = "Audio597741/playlist_1037992_245788_597741";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions received, in arrival order; JUnit creates a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Starts the service the way the screens do, recording what it broadcasts. */
    private void setRingtone(AudioItem item) {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent with no categories still matches a filter that lists one, so this category
        // does not exclude broadcasts that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent.getAction()); }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work on the test thread, so it has finished by the time
        // this line returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so broadcasts stays empty until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        setRingtone(new AudioItem("tone_1.wav", "Tone one", "", AudioItem.Source.ASSET));
        // Exactly one broadcast is expected, the success action.
        assertEquals(List.of(P + "RINGTONE_SET"), broadcasts);
        Uri ringtone = Uri.parse(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        try (Cursor row = context.getContentResolver().query(ringtone,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null);
             InputStream asset = context.getAssets().open(FOLDER + "/tone_1.wav")) {
            // The row's DATA column gives the copied file's path, which must lie in a folder named
            // for Environment.DIRECTORY_RINGTONES, be flagged IS_RINGTONE = 1, and match the asset
            // byte for byte.
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
            assertEquals(1, row.getInt(1));
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void unreadableTrackIsAnError() {
        setRingtone(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET));
        assertEquals(List.of(P + "ERROR"), broadcasts);
        // On error the ringtone setting is left unset.
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
    }
}
