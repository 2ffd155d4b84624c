/*
 * Tests the Audio597860 playlist manager on its own, one request at a time. Each request is
 * handled by a Robolectric-built intent service, and the receiver registered in setUp collects the
 * single local broadcast it sends. Tests then check that broadcast's action and status string, the
 * status read back through readStatus, and the static current playlist. The current playlist
 * outlives each test, so setUp clears it first. The cancel cases deliver ACTION_CANCEL through
 * onStartCommand before handleIntent, so the load or expand already built into the service runs
 * after the cancel.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

/** The Audio597860 playlist manager alone: LOAD, SAVE and CANCEL with their broadcasts and status. */
@RunWith(RobolectricTestRunner.class)
public class Audio597860PlaylistManagerTest {
    private static final String FILE = "Audio597860_playlist.json";
    private static final String FOLDER = "Audio597860/playlist_1037992_245788_597860";
    private static final String ID = Audio597860.class.getName();
    /**
     * One hour in milliseconds, 3,600,000. Tests scale it, for example 25 * HOUR = 90,000,000 ms,
     * which is past the default limit.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Helper that owns the application under test and writes saved playlist files for these tests.
     */
    private final AppHost host = new AppHost();
    /**
     * Every broadcast the receiver sees, in arrival order. run clears it before each request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Listens for all four outcomes the manager can report, so a wrong outcome is caught
        // rather than missed.
        for (String action : Arrays.asList(Audio597860_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio597860_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio597860_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio597860_PlaylistManager.BROADCAST_ERROR)) {
            filter.addAction(action);
        }
        // An intent matches a filter only if every category it carries is in that filter. Without
        // this line, broadcasts tagged with the default category would not reach the list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static and survives from one test to the next. Clearing it makes
        // each test start with nothing loaded.
        Audio597860_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Writes FILE with a one-track asset playlist, under ID and FOLDER. The tests treat the
     * argument as how long ago the file was saved, so a negative value is a save time in the
     * future.
     */
    private void saved(long ageMillis) {
        host.savePlaylist(FILE, ageMillis, ID, FOLDER,
                new AudioItem("tone_1.wav", "Saved tone", "", AudioItem.Source.ASSET));
    }

    /**
     * A null limit leaves the max-age extra off, so the manager applies its own default. The tests
     * show that default accepts 1 hour and refuses 25 hours.
     */
    private Intent load(Long maxAgeMillis) {
        Intent intent = new Intent(Audio597860_PlaylistManager.ACTION_LOAD)
                .putExtra(Audio597860_PlaylistManager.EXTRA_FILENAME, FILE);
        if (maxAgeMillis != null) intent.putExtra(Audio597860_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    /** Runs one request on the manager and returns the broadcast it sent. */
    private Intent run(Intent request) {
        // Clearing first means the size check below counts only this request's broadcasts.
        broadcasts.clear();
        // create() followed by handleIntent() runs the request synchronously on the test thread.
        Robolectric.buildIntentService(Audio597860_PlaylistManager.class, request).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so it must be idled before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each request must produce exactly one outcome broadcast.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /**
     * Status stored by the manager, read independently of any broadcast.
     */
    private PlaylistStatus status() {
        return Audio597860_PlaylistManager.readStatus(host.app);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(Audio597860_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadOfAFreshFileMakesItCurrent() {
        // One hour old is inside the default age, so the load succeeds.
        saved(HOUR);
        Intent loaded = run(load(null));
        assertEquals(Audio597860_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals(ID, loaded.getStringExtra(Audio597860_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist current = Audio597860_PlaylistManager.getCurrentPlaylist();
        assertEquals("Saved tone", current.getItem(0).title);
        assertEquals(FOLDER, current.folder);

        // The screen's own load intent takes a file of any age.
        saved(30 * 24 * HOUR);
        // Clears the first load's result, so the next success can only come from this second load.
        Audio597860_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Audio597860_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                run(Audio597860_PlaylistManager.createLoadIntent(host.app, FILE)).getAction());
    }

    @Test
    public void loadOfAStaleFileIsRefused() {
        // Older than the default day, and saved "in the future": both are stale.
        for (long age : new long[]{25 * HOUR, -HOUR}) {
            saved(age);
            Intent notLoaded = run(load(null));
            // Each stale case is reported as not loaded, and nothing becomes current.
            assertEquals(Audio597860_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, notLoaded.getAction());
            assertEquals("STALE", status(notLoaded));
            assertEquals(PlaylistStatus.STALE, status());
            assertNull(Audio597860_PlaylistManager.getCurrentPlaylist());
        }
        // A shorter maximum age than the file's is stale too.
        saved(2 * HOUR);
        assertEquals("STALE", status(run(load(HOUR))));
    }

    @Test
    public void loadOfAMissingFileSaysNotFound() {
        // No file was saved in this test, so the manager finds nothing.
        Intent notLoaded = run(load(null));
        assertEquals(Audio597860_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, notLoaded.getAction());
        assertEquals("NOT_FOUND", status(notLoaded));
        // The broadcast carries back the name that was asked for.
        assertEquals(FILE, notLoaded.getStringExtra(Audio597860_PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // A load without a file name is an error.
        Intent error = run(new Intent(Audio597860_PlaylistManager.ACTION_LOAD));
        assertEquals(Audio597860_PlaylistManager.BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_LOADING", status(error));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        // The expander's four arrays run in parallel: file, title, description and track type, one
        // entry per track.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Seven");
        expander.folder = FOLDER;
        Audio597860_PlaylistManager.setCurrentPlaylist(expander.expand(new String[]{"tone_2.wav"},
                new String[]{"Tone B 7"}, new String[]{""}, new String[]{"asset"}).build());
        Intent save = new Intent(Audio597860_PlaylistManager.ACTION_SAVE).putExtra(Audio597860_PlaylistManager.EXTRA_FILENAME, FILE);
        // Saves the one-track playlist built above to FILE.
        Intent saved = run(save);
        assertEquals(Audio597860_PlaylistManager.BROADCAST_PLAYLIST_SAVED, saved.getAction());
        assertEquals(FILE, saved.getStringExtra(Audio597860_PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, status());

        // Round trip: the playlist that becomes current after the load came from the saved file.
        Audio597860_PlaylistManager.setCurrentPlaylist(null);
        run(load(null));
        assertEquals("Tone B 7", Audio597860_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // Nothing to save, or nowhere to save it: an error.
        Audio597860_PlaylistManager.setCurrentPlaylist(null);
        // No playlist is current here, since it was cleared above.
        assertEquals("ERROR_SAVING", status(run(save)));
        // No file name, and still no current playlist.
        assertEquals("ERROR_SAVING", status(run(new Intent(Audio597860_PlaylistManager.ACTION_SAVE))));
    }

    @Test
    public void cancelStopsTheWorkItReaches() {
        saved(HOUR);
        // The service is built with a load but the load is not handled yet, so the cancel below
        // arrives first.
        IntentServiceController<Audio597860_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio597860_PlaylistManager.class, load(null)).create();
        // The cancel goes in through onStartCommand, with start id 1, the way a second
        // startService call would deliver it.
        manager.get().onStartCommand(new Intent(Audio597860_PlaylistManager.ACTION_CANCEL), 0, 1);
        assertTrue(shadowOf(manager.get()).isStoppedBySelf());
        broadcasts.clear();
        // Now the queued load runs. It must report CANCELLED_LOADING and load nothing.
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(Audio597860_PlaylistManager.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", status(broadcasts.get(0)));
        assertNull(Audio597860_PlaylistManager.getCurrentPlaylist());

        // An expand that a cancel reaches ends cancelled, and its playlist does not become current.
        Playlist source = new Playlist(ID, null, new ArrayList<AudioItem>());
        Audio597860_PlaylistManager.setCurrentPlaylist(source);
        // The four resource arrays are the same parallel file, title, description and type lists
        // the expander takes.
        manager = Robolectric.buildIntentService(Audio597860_PlaylistManager.class, new Intent(Audio597860_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio597860_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio597860_track_files)
                .putExtra(Audio597860_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio597860_track_titles)
                .putExtra(Audio597860_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio597860_track_descriptions)
                .putExtra(Audio597860_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio597860_track_types)).create();
        manager.get().onStartCommand(new Intent(Audio597860_PlaylistManager.ACTION_CANCEL), 0, 1);
        broadcasts.clear();
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(0)));
        assertSame(source, Audio597860_PlaylistManager.getCurrentPlaylist());
        // After the cancel, no load or expand is reported as still in progress.
        assertFalse(Audio597860_PlaylistManager.isLoadingOrExpanding(host.app));
    }
}
