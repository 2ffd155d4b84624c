/*
 * Drives Audio597741_PlaylistManager directly with its LOAD, SAVE and CANCEL intents under
 * Robolectric. Every local broadcast it sends back is recorded as a short string, so a test can
 * compare the whole sequence at once. AppHost writes the playlist files, and settle runs the
 * pending work. Every start is therefore followed by settle before any result is read. The
 * manager's static current-playlist accessors carry state between a save and a later load, so
 * tests set or clear it explicitly.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Audio597741_PlaylistManager alone, started with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class Audio597741PlaylistManagerTest {
    /**
     * Actions and broadcast names are built on PREFIX. Extra keys use EXTRA, a different prefix
     * that lacks the Audio597741 segment.
     */
    private static final String PREFIX = "com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.";
    private static final String EXTRA = "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.";
    private static final String FILE = "Audio597741_playlist.json";
    /**
     * One day in milliseconds, used both as the load's maximum age and as the unit for how old a
     * saved file is.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final AppHost host = new AppHost();
    /** The broadcasts received, as "PLAYLIST_LOADED" or "ERROR CANCELLED_LOADING". */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // All five broadcasts are registered, so an unexpected one still shows up in the recorded
        // list and fails the comparison.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // LocalBroadcastManager rejects an intent that carries a category missing from the filter,
        // so the default category is listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The shared prefix is stripped and any STATUS extra is appended after a space.
                // For example, an ERROR broadcast with status CANCELLED_LOADING is recorded as
                // "ERROR CANCELLED_LOADING".
                broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private void load(long maxAgeMillis) {
        host.app.startService(new Intent(PREFIX + "action.LOAD", null, host.app, Audio597741_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
        // Settling lets the service finish the load and deliver its broadcast before the caller
        // inspects the results.
        host.settle();
    }

    private void save(AudioItem... items) {
        // The second argument is the file's age. 0 keeps the file fresh against the DAY limit used
        // by load.
        host.savePlaylist(FILE, 0, Audio597741.class.getName(), "Audio597741/playlist_1037992_245788_597741", items);
    }

    @Test
    public void loadGivesAFreshFileAndNotAStaleOrMissingOne() {
        save(new AudioItem("tone_1.wav", "Tone", "", AudioItem.Source.ASSET));
        load(DAY);
        Playlist loaded = Audio597741_PlaylistManager.getCurrentPlaylist();
        assertEquals("Tone", loaded.getItem(0).title);
        assertEquals(Audio597741.class.getName(), loaded.id);
        // An age of 2 * DAY exceeds the one-day limit, so this load reports STALE instead of
        // loading.
        host.savePlaylist(FILE, 2 * DAY, Audio597741.class.getName(), null);
        load(DAY);
        // deleteFile returning true shows the stale file still existed, so the next load's
        // NOT_FOUND comes from the deletion.
        assertTrue(host.app.deleteFile(FILE));
        load(DAY);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);
        // The status read after the last load reflects the NOT_FOUND outcome.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio597741_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void saveWritesThePlaylistItsLoadGivesBack() {
        Playlist playlist = new Playlist(Audio597741.class.getName(), null,
                Arrays.asList(new AudioItem("http://127.0.0.1:1/live", "Radio", "On air", AudioItem.Source.LIVE)));
        // SAVE writes the static current playlist, so that playlist has to be set before the
        // intent is sent.
        Audio597741_PlaylistManager.setCurrentPlaylist(playlist);
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio597741_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        host.settle();
        // Clearing the static playlist forces the following load to rebuild it from the file just
        // written.
        Audio597741_PlaylistManager.setCurrentPlaylist(null);
        load(DAY);
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        AudioItem item = Audio597741_PlaylistManager.getCurrentPlaylist().getItem(0);
        assertEquals("http://127.0.0.1:1/live", item.uri);
        assertEquals(AudioItem.Source.LIVE, item.source);
    }

    /** A CANCEL that comes while a LOAD waits in the manager's queue turns the load into a cancelled one. */
    @Test
    public void cancelWhileALoadIsQueuedCancelsIt() {
        save(new AudioItem("tone_1.wav", "Tone", "", AudioItem.Source.ASSET));
        // The service instance is taken directly so its worker looper can be paused and
        // onStartCommand called by hand.
        Audio597741_PlaylistManager manager = host.service(Audio597741_PlaylistManager.class);
        // The worker holds the LOAD until the CANCEL has come, as a busy worker would.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // Pausing the worker's looper keeps the LOAD queued, so the CANCEL arrives before any
        // loading starts.
        shadowOf(worker).pause();
        manager.onStartCommand(Audio597741_PlaylistManager.createLoadIntent(host.app, FILE), 0, 1);
        // The second start id keeps the CANCEL a separate command from the LOAD, which used id 1.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio597741_PlaylistManager.class), 0, 2);
        shadowOf(worker).unPause();
        host.settle();
        // Only the cancellation error is broadcast, with no PLAYLIST_LOADED, which shows the
        // queued load was turned into a cancelled one.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
    }
}
