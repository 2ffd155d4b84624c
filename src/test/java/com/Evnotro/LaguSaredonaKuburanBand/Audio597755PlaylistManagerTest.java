/*
 * Tests Audio597755_PlaylistManager as a started service under Robolectric. It sends the manager
 * LOAD, SAVE and CANCEL intents built from the P prefix and the FILE name, and records each local
 * broadcast it sends back. listen registers the receiver before each test and stopListening
 * removes it after, so broadcasts holds only what this test's service sent. run clears that list,
 * starts the service and calls host.settle() before handing the list back. The tests share the
 * playlist file in app storage and the manager's static current playlist and status, so each test
 * sets up the state it needs.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Audio597755's playlist manager alone, started with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class Audio597755PlaylistManagerTest {
    private static final String P = "com.Exampledev.LaguSaredonaKuburanBand.";
    private static final String FILE = "Audio597755_playlist.json";
    private final AppHost host = new AppHost();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Reduces each broadcast to one string: the action with the broadcast prefix cut off, then a
     * space and the STATUS extra if there is one. For example, a not-loaded broadcast with status
     * NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND", and a save becomes plain
     * "PLAYLIST_SAVED".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
            broadcasts.add(intent.getAction().substring((P + "Audio597755.PlaylistManager.broadcast.").length())
                    + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "Audio597755.PlaylistManager.broadcast." + b);
        }
        // An intent filter matches only if it holds every category the intent carries, so
        // broadcasts sent with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    /**
     * Each request names the manager class explicitly and always carries FILE, so every action in
     * these tests works on the same file.
     */
    private Intent intent(String action) {
        return new Intent(P + "Audio597755.PlaylistManager.action." + action, null, host.app,
                Audio597755_PlaylistManager.class).putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
    }

    /** LOAD as the screen sends it, accepting a playlist saved up to a day ago. */
    private Intent load() {
        // DAY_IN_MILLIS is 86,400,000 ms, so a file whose lastModified is older than that is
        // reported STALE.
        return intent("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    }

    /**
     * The list returned is the shared field itself, so each assertion must read it before the next
     * run clears it.
     */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        host.app.startService(intent);
        host.settle();
        return broadcasts;
    }

    /**
     * Two asset items titled "One" and "Two" with empty descriptions; the title checks below
     * depend on this order.
     */
    private static Playlist tones() {
        return new Playlist.PlaylistExpander(Audio597755.class.getName(), "Kuburan")
                .expand(new String[]{"tone_1.wav", "tone_2.wav"}, new String[]{"One", "Two"}, new String[]{"", ""},
                        new String[]{"asset", "asset"}).build();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) titles.add(playlist.getItem(i).title);
        return titles;
    }

    @Test
    public void loadGivesAFreshPlaylistButNotAStaleOrMissingOne() throws Exception {
        // No file has been saved yet in this test, so the load finds nothing and reports
        // NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load()));

        new Playlist.PlaylistLoader(tones()).save(host.app, FILE);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load()));
        assertEquals(PlaylistStatus.FRESH, Audio597755_PlaylistManager.getStatus(host.app));
        assertEquals(Arrays.asList("One", "Two"), titles(Audio597755_PlaylistManager.getCurrentPlaylist()));

        // Saved two days ago: too old for the screen, still good for the service's load intent.
        File file = host.app.getFileStreamPath(FILE);
        // The file is read and rewritten as UTF-8 JSON so that only its lastModified field
        // changes.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Now minus 172,800,000 ms, which is twice the 86,400,000 ms limit that load() passes.
        saved.put("lastModified", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(saved.toString().getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load()));
        // This intent carries no MAX_AGE_MILLISECS, and the same two-day-old file loads.
        Intent anyAge = Audio597755_PlaylistManager.createLoadIntent(host.app, FILE);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(anyAge));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndReportsWhenThereIsNone() throws Exception {
        Audio597755_PlaylistManager.setCurrentPlaylist(tones());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE")));
        assertEquals(PlaylistStatus.SAVED, Audio597755_PlaylistManager.getStatus(host.app));
        // Reads the file back through a separate loader, so the check does not go through the
        // manager's own state.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        assertEquals(Arrays.asList("One", "Two"), titles(loader.createPlaylist(host.app)));

        // With no current playlist, SAVE has nothing to write and reports ERROR with ERROR_SAVING.
        Audio597755_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE")));
    }

    @Test
    public void cancelStopsALoadThatIsWaiting() throws Exception {
        new Playlist.PlaylistLoader(tones()).save(host.app, FILE);
        Audio597755_PlaylistManager manager = host.service(Audio597755_PlaylistManager.class);
        // IntentService keeps its worker looper in this private field; pausing it queues requests
        // without handling them.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        // Cleared first, so the final assertNull shows that the cancelled load set no playlist.
        Audio597755_PlaylistManager.setCurrentPlaylist(null);
        manager.onStartCommand(load(), 0, 1);
        // CANCEL is handed straight to onStartCommand while the LOAD is still waiting on the
        // paused looper.
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        // Once the looper resumes, the queued LOAD runs after the cancel and reports
        // CANCELLED_LOADING instead of loading the saved file.
        shadowOf(worker).unPause();
        host.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
        assertNull(Audio597755_PlaylistManager.getCurrentPlaylist());
    }
}
