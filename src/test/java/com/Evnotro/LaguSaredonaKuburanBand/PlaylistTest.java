/*
 * Tests the playlist model under Robolectric: stepping past either end under each repeat mode,
 * shuffling, saving to and loading back from a JSON file, and expanding a playlist entry into the
 * tracks of an M3U asset. Most tests build their playlist through tracks, which feeds four
 * parallel arrays to a PlaylistExpander. The step helper builds a fresh three-track playlist for
 * every call, so no case sees state left by another.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;


import com.Evnotro.LaguSaredonaKuburanBand.Playlist.AdvanceReason;
import com.Evnotro.LaguSaredonaKuburanBand.Playlist.RepeatMode;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FOLDER = "Audio597741/playlist_1037992_245788_597741";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds count tracks t0.ogg, t1.ogg and so on, titled T0, T1, with empty descriptions and
     * type "asset", passed as four arrays of equal length; the repeat mode is set on the expander
     * before the arrays are expanded and built.
     */
    private static Playlist tracks(int count, RepeatMode mode) {
        String[] files = new String[count], titles = new String[count], descs = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".ogg";
            titles[i] = "T" + i;
            descs[i] = "";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "title");
        expander.repeatMode = mode;
        return expander.expand(files, titles, descs, types).build();
    }

    /** Index after a step from an end; -1 means the step reported there was nowhere to go. */
    private static int step(RepeatMode mode, int from, int direction, AdvanceReason reason) {
        Playlist p = tracks(3, mode);
        p.setCurrentIndex(from);
        boolean moved = direction > 0 ? p.next(reason) : p.previous();
        return moved ? p.getCurrentIndex() : -1;
    }

    /**
     * Each row lists the expected result for four moves: OFF stops at both ends, ONE_TRACK refuses
     * a manual next from the last track but stays on the same index when a track ends, and
     * ALL_TRACKS wraps both ways.
     */
    @Test
    public void nextAndPreviousAtBothEndsUnderEachRepeatMode() {
        // {mode, next by user from last, next at end of last track, end of middle track, previous from first}
        Object[][] cases = {
                {RepeatMode.OFF, -1, -1, 2, -1},
                {RepeatMode.ONE_TRACK, -1, 2, 1, -1},
                {RepeatMode.ALL_TRACKS, 0, 0, 2, 2},
        };
        for (Object[] c : cases) {
            RepeatMode mode = (RepeatMode) c[0];
            // The expected values are boxed Integers in an Object array, and the int from step is
            // autoboxed, so assertEquals(Object, Object) compares them by value, -1 included.
            assertEquals(mode + " next", c[1], step(mode, 2, 1, AdvanceReason.MANUAL));
            assertEquals(mode + " ended last", c[2], step(mode, 2, 1, AdvanceReason.TRACK_ENDED));
            assertEquals(mode + " ended middle", c[3], step(mode, 1, 1, AdvanceReason.TRACK_ENDED));
            assertEquals(mode + " previous", c[4], step(mode, 0, -1, AdvanceReason.MANUAL));
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndAllTracks() {
        Playlist p = tracks(20, RepeatMode.OFF);
        // Built the same way as p, so it keeps the unshuffled order to compare against.
        Playlist before = tracks(20, RepeatMode.OFF);
        p.setCurrentIndex(7);
        p.shuffle();
        assertEquals("t7.ogg", p.getCurrentItem().uri);
        // isSamePlaylist checks which tracks are present and hasSameOrder checks their order, so a
        // shuffle must fail the second check and pass the first.
        assertFalse(p.hasSameOrder(before));
        assertTrue(p.isSamePlaylist(before));
        // Twenty distinct URIs show that the shuffle neither dropped nor duplicated a track.
        HashSet<String> uris = new HashSet<>();
        for (int i = 0; i < p.size(); i++) uris.add(p.getItemUri(i));
        assertEquals(20, uris.size());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsSaveTime() throws Exception {
        Playlist p = tracks(3, RepeatMode.OFF);
        p.folder = FOLDER;
        p.getItem(1).artist = "Artist";
        p.setCurrentIndex(1);
        // Taken before the save, so the saved time must fall between this value and the moment of
        // the check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        assertTrue(loader.isPending());
        loader.load(context, "saved.json");
        // After a completed load, the loader must be neither cancelled, failed nor still running.
        assertFalse(loader.isCancelled() || loader.hasFailed() || loader.isRunning());
        assertTrue(loader.lastModified >= before && loader.lastModified <= System.currentTimeMillis());
        Playlist loaded = loader.createPlaylist(context);
        assertTrue(loaded.isSamePlaylist(p) && loaded.hasSameOrder(p) && !loaded.isEqualTo(p));
        assertEquals(FOLDER, loaded.folder);
        assertEquals("Artist", loaded.getItem(1).artist);
        // The current index is saved with the tracks and comes back as 1.
        assertEquals(1, loaded.getCurrentIndex());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // Setting stopMode to CANCELLED before load makes the load end cancelled, and
        // createPlaylist then returns null instead of a playlist.
        cancelled.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.load(context, "saved.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.createPlaylist(context));

        // A missing file is thrown out of load as FileNotFoundException rather than being recorded
        // as a failed state.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().load(context, "none.json"));
    }

    @Test
    public void playlistEntryExpandsIntoTheTracksOfItsM3uAsset() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio597741_track_types, R.array.Audio597741_track_files));

        // As a playlist manager does: arrays, no folder; the M3U's folder becomes the playlist's.
        Resources res = context.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Kuburan");
        assertTrue(expander.isPending());
        Playlist p = expander.expand(res.getStringArray(R.array.Audio597741_track_files),
                res.getStringArray(R.array.Audio597741_track_titles),
                res.getStringArray(R.array.Audio597741_track_descriptions),
                res.getStringArray(R.array.Audio597741_track_types)).build();
        // Once build returns, the expander is neither pending nor running.
        assertFalse(expander.isPending() || expander.isRunning());
        assertEquals(FOLDER, p.folder);
        List<String> got = new ArrayList<>();
        // Joins uri, title and source of each item so the whole expansion can be compared in one
        // list.
        for (int i = 0; i < p.size(); i++) got.add(p.getItem(i).uri + "|" + p.getItem(i).title + "|" + p.getItem(i).source);
        assertEquals(List.of("tone_1.wav|Tone A 1|ASSET", "tone_2.wav|Tone B 1|ASSET",
                "tone_3.wav|Playlist Tone C|ASSET", "tone_4.wav|Playlist Tone D|ASSET"), got);

        // A playlist file that is not there fails the expansion, so the manager reports an error.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander(context);
        // A playlist entry whose M3U file is absent makes build return null.
        assertNull(missing.expand(new String[]{"Nowhere/playlist.m3u"}, new String[]{"x"}, new String[]{""},
                new String[]{"playlist"}).build());
        // An expander that was never given arrays still builds a playlist.
        assertNotNull(new Playlist.PlaylistExpander(context).build());
    }
}
