/*
 * Tests Audio597745_PlaylistManager on its own by sending it LOAD, SAVE and CANCEL intents. Each
 * intent runs to completion on the test thread, then the test checks the local broadcasts it
 * answers with, the status it stores and its static loaded playlist. Playlists are built from
 * asset tone files and written with PlaylistLoader; saved() then rewrites the file's lastModified
 * field to give the file any age. setUp clears the static loaded playlist, so each test sees only
 * what it sets or loads.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio597745_PlaylistManager on its own: the intents its screen sends, and its answers. */
@RunWith(RobolectricTestRunner.class)
public class Audio597745PlaylistManagerTest {
    /**
     * Commands are sent to this prefix plus "action.", and answers come back on this prefix plus
     * "broadcast.".
     */
    private static final String ACTION = "com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.";
    private static final String EXTRA = "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.";
    private static final String FILE = "Audio597745_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the broadcast prefix, leaving only the name, then adds the STATUS extra after
            // a space when the intent carries one.
            String answer = intent.getAction().substring((ACTION + "broadcast.").length());
            if (intent.hasExtra(EXTRA + "STATUS")) answer += " " + intent.getStringExtra(EXTRA + "STATUS");
            answers.add(answer);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The loaded playlist is static, so it is cleared here or a previous test's playlist would
        // leak in.
        Audio597745_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Intent intent(String action) {
        // Every command carries the same FILENAME. No component is set, since handle() gives the
        // intent straight to a built service.
        return new Intent(ACTION + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private void handle(Intent intent) {
        // Runs onHandleIntent on the test thread, then idles the main looper so the local
        // broadcasts are delivered before any assert.
        Robolectric.buildIntentService(Audio597745_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Files are named tone_1.wav, tone_2.wav and so on, in order. The titles are also passed as
     * descriptions, and every track is an asset.
     */
    private static Playlist playlist(String... titles) {
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "tone_" + (i + 1) + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(Audio597745.class.getName(), null).expand(files, titles, titles, types).build();
    }

    /** A saved playlist whose save time lies ago ms back. */
    private void saved(long ago, String... titles) throws Exception {
        // After the save, the first lastModified value is replaced by now minus ago. For example,
        // ago = 2 * DAY makes a two-day-old file, and a negative ago puts the save time in the
        // future.
        new Playlist.PlaylistLoader(playlist(titles)).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"lastModified\":\\d+", "\"lastModified\":" + (System.currentTimeMillis() - ago));
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private PlaylistStatus status() {
        return Audio597745_PlaylistManager.getStatus(app);
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadReadsItBack() {
        Audio597745_PlaylistManager.setLoadedPlaylist(playlist("One", "Two"));
        handle(intent("SAVE"));
        assertEquals(PlaylistStatus.SAVED, status());

        Audio597745_PlaylistManager.setLoadedPlaylist(null);
        // A file saved just now is within the one-day limit, so it loads as FRESH.
        handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertEquals(PlaylistStatus.FRESH, status());
        // SAVE answers before LOAD, in the order the intents were handled.
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), answers);
        Playlist loaded = Audio597745_PlaylistManager.getLoadedPlaylist();
        assertEquals(Audio597745.class.getName(), loaded.id);
        assertEquals("Two", loaded.getItem(1).title);

        // Nothing to save is an error.
        Audio597745_PlaylistManager.setLoadedPlaylist(null);
        handle(intent("SAVE"));
        // Index 2, after the save and load answers above.
        assertEquals("ERROR ERROR_SAVING", answers.get(2));
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() throws Exception {
        // Two days old against a one-day limit gives STALE.
        saved(2 * DAY, "Old");
        handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        // A save time in the future is stale too.
        saved(-DAY, "Future");
        handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        // Neither stale load set a playlist.
        assertNull(Audio597745_PlaylistManager.getLoadedPlaylist());

        // The load intent a finished download sends takes any age.
        saved(2 * DAY, "Old");
        // This intent carries no one-day limit, so the two-day-old file is loaded.
        handle(Audio597745_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("Old", Audio597745_PlaylistManager.getLoadedPlaylist().getItem(0).title);

        app.deleteFile(FILE);
        // Once the file is deleted, LOAD finds nothing and answers NOT_FOUND.
        handle(intent("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // The order follows the four loads: two stale, one loaded, one missing.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED NOT_FOUND"), answers);
    }

    @Test
    public void cancelStopsALoadStillQueued() throws Exception {
        saved(0, "One");
        Playlist current = playlist("Current");
        // A current playlist is set first, so the last assert can show the cancelled load left it
        // in place.
        Audio597745_PlaylistManager.setLoadedPlaylist(current);
        Audio597745_PlaylistManager manager = Robolectric.buildIntentService(Audio597745_PlaylistManager.class)
                .create().get();
        // CANCEL goes through onStartCommand with start id 1; the LOAD is then handled directly on
        // the same instance.
        manager.onStartCommand(new Intent(ACTION + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(intent("LOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(List.of("ERROR CANCELLED_LOADING"), answers);
        // The same object, not a copy or a reload: the cancelled LOAD did not replace it.
        assertSame(current, Audio597745_PlaylistManager.getLoadedPlaylist());
    }
}
