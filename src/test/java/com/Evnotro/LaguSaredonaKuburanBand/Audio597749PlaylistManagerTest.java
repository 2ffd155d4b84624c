/*
 * Exercises the playlist manager service in isolation under Robolectric, with no screen involved.
 * Each test builds action intents, runs them through the service's intent handler, then drains the
 * main looper so that the local broadcasts the service sends reach a receiver registered before
 * each test. That receiver records each broadcast as its short name plus any STATUS and
 * PLAYLIST_ID extras. Assertions compare that list, in arrival order, and read the manager's
 * static status and loaded playlist, which is why the playlist is cleared after every test.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

/** Audio597749's playlist manager alone, driven by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class Audio597749PlaylistManagerTest {
    /**
     * Actions and broadcasts share this prefix, followed by "action." or "broadcast.", but extras
     * use their own prefix, which lacks the Audio597749 segment; both must match the service's
     * names exactly or nothing is delivered.
     */
    private static final String PREFIX = "com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.";
    private static final String EXTRA = "com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.";
    private static final String FILE = "Audio597749_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent filter only matches an intent whose every category is in the filter, so
        // broadcasts that carry the default category are still matched.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is recorded
                // as "PLAYLIST_NOT_LOADED STALE".
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                if (intent.hasExtra(EXTRA + "STATUS")) name += " " + intent.getStringExtra(EXTRA + "STATUS");
                if (intent.hasExtra(EXTRA + "PLAYLIST_ID")) name += " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                broadcasts.add(name);
            }
        }, filter);
    }

    @After
    public void forget() {
        // The loaded playlist is static, so without this reset it would carry over into the next
        // test.
        Audio597749_PlaylistManager.setLoadedPlaylist(null);
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio597749_PlaylistManager.class);
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private void handle(Intent intent) {
        // handleIntent runs the service's handler on the test thread, and idling the main looper
        // delivers the broadcasts it posted before the assertions read them.
        Robolectric.buildIntentService(Audio597749_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Playlist playlist() {
        // The class name given here comes back as the PLAYLIST_ID extra of PLAYLIST_LOADED, as the
        // load tests expect.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio597749.class.getName(), "Saved");
        expander.folder = "Audio597749/playlist_1037992_245788_597749";
        // The four arrays are parallel, holding one entry per track: file name, title, an empty
        // third field and the source.
        return expander.expand(new String[]{"tone_1.wav", "tone_2.wav"}, new String[]{"Tone A 4", "Tone B 4"},
                new String[]{"", ""}, new String[]{"asset", "asset"}).build();
    }

    private void saveFile() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, FILE);
    }

    /** Moves the saved file's save time a minute back. */
    private void ageFile() throws Exception {
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A one-minute-old save time against the one-millisecond limit used later makes the file
        // stale.
        json.put("lastModified", json.getLong("lastModified") - 60000);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadOfAFreshFileGivesItsPlaylist() throws Exception {
        saveFile();
        // 86400000 ms is one day, so a file saved moments ago is fresh.
        handle(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(List.of("PLAYLIST_LOADED " + Audio597749.class.getName()), broadcasts);
        assertEquals(PlaylistStatus.FRESH, Audio597749_PlaylistManager.getStatus(app));
        Playlist loaded = Audio597749_PlaylistManager.getLoadedPlaylist();
        assertEquals("Tone B 4", loaded.getItem(1).title);
        assertEquals("Audio597749/playlist_1037992_245788_597749", loaded.folder);
    }

    @Test
    public void staleMissingAndUnnamedFilesAreNotLoaded() throws Exception {
        saveFile();
        ageFile();
        // Three loads in turn: a stale file gives STALE, a deleted file gives NOT_FOUND, and an
        // intent with no filename gives ERROR_LOADING.
        handle(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        app.deleteFile(FILE);
        handle(intent("LOAD", FILE));
        handle(intent("LOAD", null));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), broadcasts);
    }

    @Test
    public void saveWritesTheLoadedPlaylistForTheNextLoad() throws Exception {
        Audio597749_PlaylistManager.setLoadedPlaylist(playlist());
        // SAVE writes whatever playlist is currently loaded in the manager.
        handle(intent("SAVE", FILE));
        assertEquals(PlaylistStatus.SAVED, Audio597749_PlaylistManager.getStatus(app));
        Audio597749_PlaylistManager.setLoadedPlaylist(null);
        // The load intent built by the manager carries no age limit, yet it still loads the saved
        // file.
        handle(Audio597749_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("Tone A 4", Audio597749_PlaylistManager.getLoadedPlaylist().getItem(0).title);

        // Saving with nothing loaded reports ERROR_SAVING instead of writing a file.
        Audio597749_PlaylistManager.setLoadedPlaylist(null);
        handle(intent("SAVE", FILE));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED " + Audio597749.class.getName(), "ERROR ERROR_SAVING"), broadcasts);
    }

    @Test
    public void cancelStopsTheManagerAndItsLoad() throws Exception {
        saveFile();
        Intent load = intent("LOAD", FILE);
        // get() is called without handleIntent, so the load is still pending when CANCEL arrives.
        Audio597749_PlaylistManager manager = Robolectric.buildIntentService(Audio597749_PlaylistManager.class, load).create().get();
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        // The pending load is then handled by hand and reports CANCELLED_LOADING instead of a
        // playlist.
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR CANCELLED_LOADING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio597749_PlaylistManager.getStatus(app));
    }
}
