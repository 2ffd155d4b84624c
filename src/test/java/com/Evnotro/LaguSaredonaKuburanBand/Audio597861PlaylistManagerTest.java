/*
 * Tests the Audio597861 playlist manager through real startService calls, with action and extra
 * names written out as full strings, so the names the screen sends are checked too. A receiver is
 * registered before each test and unregistered after, and the static current playlist is cleared.
 * run starts every given intent, settles, and returns a copy of the broadcasts. one requires
 * exactly one broadcast with the expected action. Tests cover a save and load round trip, stale
 * and future files, missing, unreadable and unnamed files, saving with no playlist, and cancelling
 * work queued behind a cancel.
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
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Audio597861 playlist manager alone, started with the strings its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class Audio597861PlaylistManagerTest {
    private static final String FILE = "Audio597861_playlist.json";
    private static final String ID = "com.Evnotro.LaguSaredonaKuburanBand.Audio597861";
    /**
     * Actions are PREFIX + "action." + name, and broadcasts are PREFIX + "broadcast." + name.
     */
    private static final String PREFIX = "com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.";
    /**
     * The extras prefix has no Audio597861 segment, unlike PREFIX.
     */
    private static final String EXTRA = "com.appmaker.LaguSaredonaKuburanBand.PlaylistManager.extra.";
    /**
     * 24 * 60 * 60 * 1000 ms. Saves two days back or one day ahead use it.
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
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for all five outcome broadcasts, so an unexpected one still shows up in the
        // list.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void clear() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Without this, a playlist made current in one test would be seen by the next.
        Audio597861_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent action(String name) {
        // An explicit component, so the intent reaches Audio597861_PlaylistManager whatever its
        // action string.
        return new Intent(PREFIX + "action." + name, null, host.app, Audio597861_PlaylistManager.class);
    }

    /** Starts the manager with the intents, as the screen does, and returns the broadcasts it sent. */
    private List<Intent> run(Intent... intents) {
        broadcasts.clear();
        // All intents are started before settling, so the manager handles them in the order given.
        for (Intent intent : intents) host.app.startService(intent);
        host.settle();
        // A copy, so clearing the shared list later does not change what was returned.
        return new ArrayList<>(broadcasts);
    }

    /** Runs the one intent and returns the one broadcast it sent, named by the suffix of its action. */
    private Intent one(Intent intent, String broadcast) {
        List<Intent> sent = run(intent);
        assertEquals(1, sent.size());
        assertEquals(PREFIX + "broadcast." + broadcast, sent.get(0).getAction());
        return sent.get(0);
    }

    private Intent load(String fileName) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", fileName);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist twoTracks() {
        return new Playlist.PlaylistExpander(ID, "Kuburan Band 8").expand(new String[]{"tone_1.wav", "tone_2.wav"},
                new String[]{"Tone A", "Tone B"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
    }

    /** A saved playlist of one track, saved at the given time. */
    private void writeSaved(long savedAt) throws Exception {
        // lastModified is the save time in ms, which the age check compares with now. The one
        // ASSET item is titled "Old".
        String json = "{\"lastModified\":" + savedAt + ",\"id\":\"" + ID + "\",\"title\":\"t\",\"items\":"
                + "[{\"uri\":\"tone_1.wav\",\"title\":\"Old\",\"description\":\"\",\"source\":\"ASSET\"}]}";
        // Written to the app's private files, where the loads in these tests find it by name.
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadReadsItBackFresh() {
        Audio597861_PlaylistManager.setCurrentPlaylist(twoTracks());
        // Saves the two-track playlist and expects the file name echoed back.
        Intent saved = one(action("SAVE").putExtra(EXTRA + "FILENAME", FILE), "PLAYLIST_SAVED");
        assertEquals(FILE, saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio597861_PlaylistManager.getStatus(host.app));

        // Clearing the current playlist makes the two tracks read back below come from the file.
        Audio597861_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = one(load(FILE), "PLAYLIST_LOADED");
        assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio597861_PlaylistManager.getStatus(host.app));
        Playlist playlist = Audio597861_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.size());
        assertEquals("Tone B", playlist.getItem(1).title);
    }

    @Test
    public void aStaleOrFutureFileIsRefusedUnlessTheLoadAcceptsAnyAge() throws Exception {
        // Two days old and one day ahead are both refused under the load's default age check.
        for (long savedAt : new long[]{System.currentTimeMillis() - 2 * DAY, System.currentTimeMillis() + DAY}) {
            writeSaved(savedAt);
            assertEquals("STALE", status(one(load(FILE), "PLAYLIST_NOT_LOADED")));
            assertNull(Audio597861_PlaylistManager.getCurrentPlaylist());
        }
        // The play-and-cache intent's load (createLoadIntent) turns the age check off.
        one(Audio597861_PlaylistManager.createLoadIntent(host.app, FILE), "PLAYLIST_LOADED");
        assertEquals("Old", Audio597861_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void aMissingUnreadableOrUnnamedFileIsReported() throws Exception {
        // none.json was never written.
        assertEquals("NOT_FOUND", status(one(load("none.json"), "PLAYLIST_NOT_LOADED")));
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A file that exists but is not JSON is still reported as not loaded, but with
            // ERROR_LOADING rather than NOT_FOUND.
            out.write("not json".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", status(one(load(FILE), "PLAYLIST_NOT_LOADED")));
        // A load with no file name sends ERROR instead of PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", status(one(action("LOAD"), "ERROR")));
        assertNull(Audio597861_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWithoutAPlaylistReportsAnError() {
        Intent error = one(action("SAVE").putExtra(EXTRA + "FILENAME", FILE), "ERROR");
        assertEquals("ERROR_SAVING", status(error));
        // The error still carries the file name that was asked for.
        assertEquals(FILE, error.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void cancelStopsTheManagerAndTheWorkQueuedBehindItReportsCancelled() throws Exception {
        // A fresh file, so the load would succeed if it were not cancelled.
        writeSaved(System.currentTimeMillis());
        Audio597861_PlaylistManager.setCurrentPlaylist(twoTracks());
        // The instance is kept so the test can check that it stopped itself.
        Audio597861_PlaylistManager manager = host.service(Audio597861_PlaylistManager.class);
        // The cancel comes first, and the load and expand are queued behind it.
        List<Intent> sent = run(action("CANCEL"), load(FILE), action("EXPAND"));
        assertTrue(shadowOf(manager).isStoppedBySelf());
        for (Intent broadcast : sent) assertEquals(PREFIX + "broadcast.ERROR", broadcast.getAction());
        assertEquals("CANCELLED_LOADING", status(sent.get(0)));
        assertEquals("CANCELLED_EXPANDING", status(sent.get(1)));
        // The cancelled expand reports the current playlist's id.
        assertEquals(ID, sent.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The cancelled expand is told once, and its status stays.
        assertEquals(2, sent.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio597861_PlaylistManager.getStatus(host.app));
        // The two-track playlist set before the cancel stays current.
        assertEquals(2, Audio597861_PlaylistManager.getCurrentPlaylist().size());
    }
}
