/*
 * Tests the playlist manager service alone by sending it LOAD, SAVE and CANCEL intents one at a
 * time, then checking the local broadcasts it sends back and the status it reports. Each intent
 * runs to completion on a freshly built intent service. The main looper is then idled so the
 * broadcasts reach the receiver, which keeps them in order as plain strings. The manager's current
 * playlist is static and shared across tests, so tearDown clears it along with the receiver. Most
 * tests start from save(), which leaves a saved file and one PLAYLIST_SAVED broadcast behind.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Audio597743's playlist manager alone, driven by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class Audio597743PlaylistManagerTest {
    /**
     * Prefix for the action, broadcast and extra names. The filter matches actions by exact
     * string, so a name built from a prefix the manager does not use is never heard.
     */
    private static final String P = "com.exampledev.LaguSaredonaKuburanBand.";
    private static final String ACTION = P + "Audio597743.PlaylistManager.action.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Passed as the FILENAME extra; the same name is looked up with getFileStreamPath, in the
     * app's private files directory.
     */
    private static final String FILE = "Audio597743_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts: name, and status when it sends one. */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Keeps only the action's last dot-separated segment, with the STATUS extra added after a
     * space when one is present. For example, a broadcast ending ".PLAYLIST_NOT_LOADED" with
     * status STALE is recorded as "PLAYLIST_NOT_LOADED STALE".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            broadcasts.add(status == null ? name : name + " " + status);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "Audio597743.PlaylistManager.broadcast." + name);
        }
        // An intent matches a filter only if each of its categories is in the filter, so
        // broadcasts sent with CATEGORY_DEFAULT still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The current playlist is static, so it is cleared here or the next test would start with
        // this test's playlist.
        Audio597743_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * The intent names the manager class explicitly. FILENAME is left out when filename is null,
     * which the load test uses to get an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
     */
    private Intent intent(String action, String filename) {
        Intent intent = new Intent(ACTION + action, null, app, Audio597743_PlaylistManager.class);
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private void handle(Intent intent) {
        // handleIntent runs onHandleIntent on the test thread. Local broadcasts are delivered
        // through the main looper, so it is idled before anything is asserted.
        Robolectric.buildIntentService(Audio597743_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves a playlist of two asset tracks the way the screen asks for it. */
    private void save() {
        // The four parallel arrays (files, titles, descriptions, source types) each hold two
        // entries. The id set here is what the load later checks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = "Audio597743/playlist_1037992_245788_597743";
        expander.id = Audio597743.class.getName();
        Audio597743_PlaylistManager.setCurrentPlaylist(expander.expand(new String[]{"tone_1.wav", "tone_2.wav"},
                new String[]{"Tone A 2", "Tone B 2"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build());
        handle(intent("SAVE", FILE));
    }

    private PlaylistStatus status() {
        return Audio597743_PlaylistManager.getStatus(app);
    }

    @Test
    public void saveWritesThePlaylistThatAFreshLoadGivesBack() {
        save();
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, status());

        // With the current playlist cleared, whatever getCurrentPlaylist returns afterwards can
        // only have come from the file.
        Audio597743_PlaylistManager.setCurrentPlaylist(null);
        handle(intent("LOAD", FILE));
        // Index 1, because index 0 holds the broadcast from save().
        assertEquals("PLAYLIST_LOADED", broadcasts.get(1));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio597743_PlaylistManager.getCurrentPlaylist();
        assertEquals(Audio597743.class.getName(), loaded.id);
        assertEquals("Audio597743/playlist_1037992_245788_597743", loaded.folder);
        assertEquals(2, loaded.size());
        assertEquals("Tone B 2", loaded.getItem(1).title);

        // With nothing to save, or no file to save to, saving is an error.
        Audio597743_PlaylistManager.setCurrentPlaylist(null);
        handle(intent("SAVE", FILE));
        Audio597743_PlaylistManager.setCurrentPlaylist(loaded);
        // An empty file name is the second failing case; the current playlist is set again so that
        // only the name is missing.
        handle(intent("SAVE", ""));
        // Both failures answer ERROR with status ERROR_SAVING, at positions 2 and 3 after the save
        // and load broadcasts.
        assertEquals(List.of("ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), broadcasts.subList(2, 4));
    }

    @Test
    public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
        save();
        broadcasts.clear();
        // Saved a day and an hour ago, the list is stale; an age limit of 0 takes it all the same.
        File file = app.getFileStreamPath(FILE);
        // The manager takes the save time from the JSON field lastModified, so rewriting it makes
        // the file 25 hours old without touching the clock.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("lastModified", System.currentTimeMillis() - Duration.ofHours(25).toMillis());
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        handle(intent("LOAD", FILE));
        assertEquals(PlaylistStatus.STALE, status());
        handle(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(PlaylistStatus.FRESH, status());

        // Cleared so that the final assertNull shows that none of the failing loads below sets a
        // playlist.
        Audio597743_PlaylistManager.setCurrentPlaylist(null);
        handle(intent("LOAD", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // Writes text that is not JSON into a private file, so the file is found but cannot be
        // read.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(intent("LOAD", "broken.json"));
        // With no FILENAME at all, the manager answers with ERROR rather than PLAYLIST_NOT_LOADED.
        handle(intent("LOAD", null));
        // The order follows the loads above: stale, loaded with the age limit off, missing,
        // unreadable, then no name.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), broadcasts);
        assertNull(Audio597743_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsTheLoadThatFollows() {
        save();
        broadcasts.clear();
        // CANCEL arrives through onStartCommand, at once, while the worker thread runs the queued intents.
        ServiceController<Audio597743_PlaylistManager> manager =
                Robolectric.buildService(Audio597743_PlaylistManager.class, intent("CANCEL", null)).create().startCommand(0, 1);
        // Called directly, so this LOAD sees whatever state the CANCEL left in this instance.
        manager.get().onHandleIntent(intent("LOAD", FILE));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the cancel error arrives; there is no PLAYLIST_LOADED even though the file exists.
        assertEquals(List.of("ERROR CANCELLED_LOADING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        manager.destroy();
    }
}
