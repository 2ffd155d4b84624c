/*
 * Tests Audio597767_PlaylistManager through its own constants and getActionPrefix, not through
 * literal strings. run builds a new manager with Robolectric.buildIntentService and handles one
 * request on the test thread. It then idles the main looper so the local broadcast is delivered,
 * and asserts that exactly one broadcast came back. The current playlist and the status are
 * static, so listen clears the playlist before each test, and every test starts with nothing
 * loaded.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Audio597767 playlist manager alone: LOAD, SAVE and CANCEL with their broadcasts and status. */
@RunWith(RobolectricTestRunner.class)
public class Audio597767PlaylistManagerTest {
    private static final String FILE = "Audio597767_playlist.json";
    private static final String FOLDER = "Audio597767/playlist_1037992_245788_597767";
    private static final String ID = "com.Evnotro.LaguSaredonaKuburanBand.Audio597767";
    /**
     * 24 × 60 × 60 × 1000 ms, the manager's default maximum age.
     */
    private static final long DAY = 86400000L;

    private final AppHost host = new AppHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(Audio597767_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio597767_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio597767_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        filter.addAction(Audio597767_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        // Clears the static playlist that an earlier test may have left.
        Audio597767_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    /** An intent for one of the manager's actions, under the prefix the manager gives its screen. */
    private Intent action(String name) {
        // The action name is built from the prefix that the manager reports, so these requests
        // match the actions it handles.
        return new Intent(Audio597767_PlaylistManager.getActionPrefix() + "action." + name, null, host.app,
                Audio597767_PlaylistManager.class);
    }

    private Intent load(String fileName) {
        return action("LOAD").putExtra(Audio597767_PlaylistManager.EXTRA_FILENAME, fileName);
    }

    /** Runs one request on a new manager and returns the one broadcast it sent. */
    private Intent run(Intent request) {
        broadcasts.clear();
        // handleIntent runs the request on this thread, so the broadcast is already queued when
        // the looper is idled.
        Robolectric.buildIntentService(Audio597767_PlaylistManager.class, request).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Each request must produce exactly one broadcast, never none and never both a result and
        // an error.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(Audio597767_PlaylistManager.EXTRA_STATUS);
    }

    private PlaylistStatus status() {
        return Audio597767_PlaylistManager.getStatus(host.app);
    }

    private void saved(long ageMillis) {
        // Writes a one-track playlist whose lastModified is ageMillis before now; a negative age
        // dates it in the future.
        host.savePlaylist(FILE, ageMillis, ID, FOLDER, new AudioItem("tone_1.wav", "Saved tone", "", AudioItem.Source.ASSET));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadReadsItBackFresh() {
        Audio597767_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, "Kuburan Band 6").expand(
                new String[]{"tone_1.wav", "tone_2.wav"}, new String[]{"Tone A", "Tone B"}, new String[]{"", ""},
                new String[]{"asset", "asset"}).build());
        // SAVE echoes the file name in its broadcast.
        Intent saved = run(action("SAVE").putExtra(Audio597767_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals(Audio597767_PlaylistManager.BROADCAST_PLAYLIST_SAVED, saved.getAction());
        assertEquals(FILE, saved.getStringExtra(Audio597767_PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, status());

        // Cleared so the load below must fill it from the file.
        Audio597767_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(load(FILE));
        assertEquals(Audio597767_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        // The loaded broadcast carries the playlist id, which is the screen's class name given to
        // the expander.
        assertEquals(ID, loaded.getStringExtra(Audio597767_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Audio597767_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.size());
        assertEquals("Tone B", playlist.getItem(1).title);
    }

    @Test
    public void aStaleOrFutureFileIsRefusedUnlessTheLoadAcceptsAnyAge() {
        // A day and more old, or saved "later" than now: both are stale under the default age of one day
        for (long age : new long[]{2 * DAY, -DAY}) {
            saved(age);
            Intent refused = run(load(FILE));
            assertEquals(Audio597767_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, refused.getAction());
            // The reason arrives twice, as the STATUS extra on the broadcast and as the static
            // status.
            assertEquals("STALE", status(refused));
            assertEquals(PlaylistStatus.STALE, status());
        }
        // The load intent the screen hands the audio service (createLoadIntent) accepts any age.
        Intent loaded = run(Audio597767_PlaylistManager.createLoadIntent(host.app, FILE));
        assertEquals(Audio597767_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("Saved tone", Audio597767_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        // The loaded playlist keeps the folder it was saved with.
        assertEquals(FOLDER, Audio597767_PlaylistManager.getCurrentPlaylist().folder);
    }

    @Test
    public void aMissingUnreadableOrUnnamedFileIsReported() throws Exception {
        // A file that does not exist is reported as NOT_LOADED with NOT_FOUND.
        Intent missing = run(load("none.json"));
        assertEquals(Audio597767_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        // A file that exists but is not JSON is still NOT_LOADED, with ERROR_LOADING instead.
        Intent unreadable = run(load(FILE));
        assertEquals(Audio597767_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, unreadable.getAction());
        assertEquals("ERROR_LOADING", status(unreadable));

        // A LOAD with no file name is a BROADCAST_ERROR, not NOT_LOADED, and no playlist is set.
        Intent unnamed = run(action("LOAD"));
        assertEquals(Audio597767_PlaylistManager.BROADCAST_ERROR, unnamed.getAction());
        assertEquals("ERROR_LOADING", status(unnamed));
        assertNull(Audio597767_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWithoutAPlaylistReportsAnError() {
        // listen cleared the playlist, so SAVE has nothing to write. The error still echoes the
        // file name.
        Intent error = run(action("SAVE").putExtra(Audio597767_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals(Audio597767_PlaylistManager.BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_SAVING", status(error));
        assertEquals(FILE, error.getStringExtra(Audio597767_PlaylistManager.EXTRA_FILENAME));
    }

    @Test
    public void cancelStopsTheManagerAndALoadQueuedBehindItReportsCancelled() {
        // A fresh file is on disk, so only the cancel can stop the load below from setting a
        // playlist.
        saved(0);
        // Built with no intent and only created, so the test calls onStartCommand and
        // onHandleIntent itself.
        Audio597767_PlaylistManager manager = Robolectric.buildIntentService(Audio597767_PlaylistManager.class).create().get();
        // CANCEL is handled in onStartCommand: the manager stops itself at once.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        broadcasts.clear();
        // A LOAD handled after the cancel broadcasts CANCELLED_LOADING as an error, sets that
        // status and leaves the playlist null.
        manager.onHandleIntent(load(FILE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(Audio597767_PlaylistManager.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", status(broadcasts.get(0)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(Audio597767_PlaylistManager.getCurrentPlaylist());
    }
}
