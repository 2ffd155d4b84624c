/*
 * Robolectric tests for AudioService, bound the way the screens bind it, checking the local
 * broadcasts it sends for each command. setUp makes ShadowMediaPlayer report a 200000 ms track
 * that prepares at once for any source. It records each broadcast as its short name followed by
 * any state, seek position, now-playing text or error extra. It then creates the service from a
 * START intent and binds through a ServiceConnection, so the test holds the instance from the
 * binder. Playlists are built by expanding file names in FOLDER. Commands go through
 * onStartCommand with an optional TRACK_INDEX, then the main looper is idled so preparation and
 * broadcasts finish before the asserts.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.Evnotro.LaguSaredonaKuburanBand.";
    private static final String FOLDER = "Audio597741/playlist_1037992_245788_597741";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; for example, a state broadcast carrying "Playing" is stored as
     * "STATE_CHANGED Playing".
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // A device reports a 200 s track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The prefix is cut off, then each extra present is appended in a fixed order:
                // state, position, text, error.
                String name = i.getAction().substring((P + "broadcast.").length());
                if (i.hasExtra(P + "extra.STATE")) name += " " + i.getStringExtra(P + "extra.STATE");
                if (i.hasExtra(P + "extra.SEEK_POSITION")) name += " " + i.getIntExtra(P + "extra.SEEK_POSITION", 0);
                if (i.hasExtra(P + "extra.NOW_PLAYING_TEXT")) name += " " + i.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                if (i.hasExtra(P + "extra.ERROR_MESSAGE")) name += " " + i.getStringExtra(P + "extra.ERROR_MESSAGE");
                events.add(name);
            }
        }, filter);

        // Bound the way the screens bind: START with PLAYER_TYPE 0, through a ServiceConnection.
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Registering the binder from onBind for this component lets bindService hand it to the
        // connection below.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), controller.get().onBind(start));
        final AudioService[] bound = new AudioService[1];
        context.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder keeps a reference to the service; the test takes the instance from it
                // as a client would.
                bound[0] = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper, so bound[0] is set only after
        // idling.
        idle();
        service = bound[0];
        assertNotNull(service);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Playlist playlist(String[] files, String[] types) {
        // Each file name fills two of the arrays and the third is empty of the same length. The id
        // ties the playlist to Audio597741.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = FOLDER;
        expander.id = "com.Evnotro.LaguSaredonaKuburanBand.Audio597741";
        return expander.expand(files, files, new String[files.length], types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // An index below 0 sends no TRACK_INDEX extra.
        if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    @Test
    public void playsAnAssetTrackForABoundClientThenPausesSeeksAndMovesOn() {
        service.setPlaylist(playlist(new String[]{"tone_1.wav", "tone_2.wav"}, new String[]{"asset", "asset"}));
        service.startPosition = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), 0);
        // Playing index 0 must broadcast the now-playing text, the track change, then Preparing
        // and Playing, in that order.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED tone_1.wav", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), events);
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(200000, service.getDuration());
        assertEquals("tone_1.wav", service.getCurrentItem().uri);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        events.clear();
        send(service.getPauseAction(), -1);
        // A seek while paused moves to 50000, and play then resumes there, with one
        // POSITION_CHANGED broadcast between the two state changes.
        service.seekTo(50000);
        idle();
        assertTrue(service.isPaused());
        assertEquals(50000, service.getCurrentPosition());
        // Play on the paused track resumes it where it was.
        send(service.getPlayAction(), 0);
        assertEquals(50000, service.getCurrentPosition());
        assertEquals(List.of("STATE_CHANGED Paused", "POSITION_CHANGED 50000", "STATE_CHANGED Playing"), events);

        events.clear();
        // Next moves from index 0 to index 1 and keeps playing.
        send(service.getNextAction(), -1);
        assertEquals("tone_2.wav", service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("STATE_CHANGED Playing", events.get(events.size() - 1));

        // The last track ends with repeat off: playback stops and the notification goes.
        events.clear();
        // 201 s of clock covers the whole 200 s track. With no further track and repeat off,
        // playback stops, the track is cleared and the duration reads -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        assertEquals(List.of("STATE_CHANGED Stopped"), events);
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unplayableSourcesGiveTheErrorBroadcast() {
        String url = "http://127.0.0.1:9/broken.mp3";
        // The shadow throws for that url, and the second source is not among the assets. Each must
        // give "Unable to play " plus its source and end Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unsupported"));
        service.setPlaylist(playlist(new String[]{url, "missing.ogg"}, new String[]{"url", "asset"}));
        send(service.getPlayAction(), 0);
        assertTrue(events.contains("ERROR Unable to play " + url));
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
        events.clear();
        send(service.getPlayAction(), 1);
        assertTrue(events.contains("ERROR Unable to play missing.ogg"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilAManagerLoadsIt() {
        service.setPlaylist(playlist(new String[]{"tone_1.wav"}, new String[]{"asset"}));
        Intent replay = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        replay.putExtra(P + "extra.TRACK_INDEX", 1);
        // The PLAYLIST_ID differs from the loaded playlist's, and index 1 lies past its one track.
        // So nothing plays until a playlist with that id arrives.
        replay.putExtra(P + "extra.PLAYLIST_ID", "com.Evnotro.LaguSaredonaKuburanBand.Audio597743");
        controller.withIntent(replay).startCommand(0, 2);
        assertTrue(service.isStopped());

        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("com.Evnotro.LaguSaredonaKuburanBand.Audio597743", "");
        other.folder = FOLDER;
        Playlist loaded = other.expand(new String[]{"tone_1.wav", "tone_2.wav"}, new String[2], new String[2],
                new String[]{"asset", "asset"}).build();
        // Loading the matching two-track playlist starts index 1 with no Stopped broadcast, and
        // the service then holds an equal playlist.
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertTrue(service.isPlaying());
        assertTrue(loaded.isEqualTo(service.getPlaylist()));
        assertEquals("tone_2.wav", service.getCurrentItem().uri);
        assertFalse(events.contains("STATE_CHANGED Stopped"));
    }
}
