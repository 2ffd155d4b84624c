/*
 * Drives the Audio597749 screen through an AppHost helper, which launches it, taps rows, views,
 * menus and dialog buttons, advances the clock and exposes the audio service. The tests cover the
 * list built from expanded and saved playlists, the playback controls, shuffle and repeat modes
 * that survive recreation, refresh, track info for asset tracks and live streams, the permission
 * flow for ringtones and notification sounds, and sharing. External storage is marked mounted
 * before each test. Afterwards the host is closed and the manager's static playlist is cleared, so
 * no test sees another's screen or playlist.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toolbar;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio597749 screen, started as the manifest starts it, doing each of its jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio597749Test {
    private static final String FOLDER = "Audio597749/playlist_1037992_245788_597749";
    private static final String SAVED = "Audio597749_playlist.json";
    /**
     * Id of the wait dialog, which tests look up to prove that no wait dialog is left open once
     * track info arrives or fails.
     */
    private static final int WAIT_DIALOG = 3;

    private final AppHost host = new AppHost();
    private ActivityController<Audio597749> controller;
    private Audio597749 screen;

    @Before
    public void setUp() {
        // The screen's storage work runs against this mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.close();
        Audio597749_PlaylistManager.setLoadedPlaylist(null);
    }

    private Audio597749 open() {
        controller = host.launch(Audio597749.class);
        return screen = controller.get();
    }

    /** Opens the screen on a saved playlist holding the given track. */
    private void openWithSaved(AudioItem track) {
        // The playlist file is written before launch, so the screen opens on this one track
        // instead of the four-row list.
        host.savePlaylist(SAVED, 0, Audio597749.class.getName(), FOLDER, track);
        open();
    }

    @Test
    public void listShowsTheExpandedPlaylistThenTheSavedOne() {
        // The first open shows four rows and writes the save file; after the screen is destroyed,
        // a second open shows the same four rows.
        assertEquals(Arrays.asList("Tone A 4", "Tone B 4", "Playlist Tone C", "Playlist Tone D"), AppHost.rows(open()));
        assertTrue(screen.getFileStreamPath(SAVED).exists());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("Tone A 4", "Tone B 4", "Playlist Tone C", "Playlist Tone D"), AppHost.rows(open()));
        assertEquals(screen.getString(R.string.Audio597749_activity_title), screen.getTitle().toString());
    }

    @Test
    public void tapOnARowPlaysIt() {
        open();
        host.tapRow(screen, 1);
        assertEquals(AudioService.PlayerState.Playing, host.audio().getState());
        assertEquals("Tone B 4", host.audio().getCurrentItem().title);
        assertEquals("Tone B 4", AppHost.text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("3:20", AppHost.text(screen.getWindow().getDecorView(), R.id.time_total));
        // The display moves once a second.
        host.advance(3500);
        // 3500 ms holds three whole seconds, so the elapsed time reads "0:03".
        assertEquals("0:03", AppHost.text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    /** A start that names a track plays it once the list is there, when the service is idle. */
    @Test
    public void autoPlayTrackPlaysWhenTheServiceIsIdle() {
        // AutoPlayTrack is a row index, so 1 picks the second track, "Tone B 4".
        controller = Robolectric.buildActivity(Audio597749.class,
                host.launcher(Audio597749.class).putExtra("AutoPlayTrack", 1)).setup();
        // Playback starts only once the list has arrived, so the asserts must wait for the pending
        // work to settle.
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, host.audio().getState());
        assertEquals("Tone B 4", host.audio().getCurrentItem().title);
    }

    @Test
    public void pauseBlinksTheTimeAndNextPreviousSeekAndStopWork() {
        open();
        host.tapRow(screen, 0);
        View time = screen.findViewById(R.id.time_current);
        host.tap(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed time blinks: hidden after 500 ms and shown again after another
        // 500 ms.
        host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        host.tap(screen, R.id.next);
        assertEquals("Tone B 4", host.audio().getCurrentItem().title);
        host.tap(screen, R.id.prev);
        assertEquals("Tone A 4", host.audio().getCurrentItem().title);
        // Next and previous leave the player playing, even though it was paused before.
        assertEquals(AudioService.PlayerState.Playing, host.audio().getState());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so this acts as a drag to 60000 ms, which shows as "1:00" and moves
        // the player to the same position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals("1:00", AppHost.text(time, R.id.time_current));
        assertEquals(60000, host.audio().getCurrentPosition());
        host.menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        open();
        host.tap(screen, R.id.indicator_shuffle);
        host.tap(screen, R.id.indicator_repeat);
        // A single tap on the repeat indicator selects repeat of the current song, which the toast
        // announces.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.checked(screen, R.id.shuffle_mode_on));
        assertTrue(AppHost.checked(screen, R.id.repeat_mode_single));
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());
        // Recreating the screen checks that both modes are kept and shown in the menu again.
        screen = controller.recreate().get();
        host.settle();
        assertTrue(AppHost.checked(screen, R.id.shuffle_mode_on));
        assertTrue(AppHost.checked(screen, R.id.repeat_mode_all));
        host.menu(screen, R.id.shuffle_mode_off);
        assertTrue(AppHost.checked(screen, R.id.shuffle_mode_off));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        openWithSaved(new AudioItem("tone_3.wav", "Saved tone", "", AudioItem.Source.ASSET));
        assertEquals(Arrays.asList("Saved tone"), AppHost.rows(screen));
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item shows its action view while the playlist is expanded again, and
        // collapses once that work settles.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Tone A 4", "Tone B 4", "Playlist Tone C", "Playlist Tone D"), AppHost.rows(screen));
    }

    @Test
    public void trackInfoShowsAnAssetTracksTags() throws Exception {
        // Tags as a device reads them from the file, which the shadow knows by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The asset is opened here only for its descriptor and offset, so that the metadata added
        // below sits under the same key the screen's retriever gets when it opens this file.
        AssetFileDescriptor tone = host.app.getAssets().openFd(FOLDER + "/tone_1.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        tone.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kuburan");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        open();
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        View info = AppHost.dialogView();
        assertEquals("Tone A 4", AppHost.text(info, R.id.title_text));
        assertEquals("Kuburan", AppHost.text(info, R.id.artist_text));
        assertEquals("Lagu", AppHost.text(info, R.id.album_text));
        assertEquals("2010", AppHost.text(info, R.id.year_text));
        assertEquals("A short test tone", AppHost.text(info, R.id.description_text));
        // Once the tags are shown, no wait dialog remains.
        assertNull(shadowOf(screen).getDialogById(WAIT_DIALOG));
    }

    @Test
    public void rotationWhileAnAssetsTagsAreReadEndsTheWaitWithItsInfo() {
        open();
        // The helper rotates the screen while tags are still being read and returns the new
        // screen, which must still show the info.
        screen = host.rotateWhileReadingTags(controller);
        assertEquals("Tone A 4", AppHost.text(AppHost.dialogView(), R.id.title_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        // The status page is served with HTTP 200. By the asserts, 12 is the listener count, 30
        // the peak, 100 the maximum, 9 the unique listeners, 128 the bitrate, and the last field
        // is the song appended to "Radio".
        openWithSaved(host.liveStream(200, "<html><body>12,1,30,100,9,128,Band - Song</body></html>"));
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        View info = AppHost.dialogView();
        assertEquals("Radio\n\nBand - Song", AppHost.text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", AppHost.text(info, R.id.shoutcast_text));
        // Artist, album and year are hidden for a stream.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void failingStatusPageIsToldOnceAndNotFetchedAgain() throws Exception {
        // With a 404 status page, the first request shows a toast and no dialog. The second
        // request does not fetch the page again; it shows the track's own title and description.
        openWithSaved(host.liveStream(404, "Not found"));
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(WAIT_DIALOG));
        assertEquals(1, host.statusPageHits.get());
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", AppHost.text(AppHost.dialogView(), R.id.title_text));
        assertEquals("On air", AppHost.text(AppHost.dialogView(), R.id.description_text));
        assertNull(shadowOf(screen).getDialogById(WAIT_DIALOG));
        assertEquals(1, host.statusPageHits.get());
    }

    @Test
    public void ringtoneIsSetOnceBothPermissionsAreGranted() {
        // Writing system settings starts out refused, so the screen must first send the user to
        // the settings screen.
        host.setWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        host.contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        // Confirming opens the write-settings screen for this package, and that screen reports
        // back with a result.
        host.press(Dialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.Evnotro.LaguSaredonaKuburanBand", settings.getDataString());
        host.setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Once write access is allowed and the result comes back, the screen asks for storage
        // permission using request code 1 for a ringtone.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        String ringtone = Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE);
        // The chosen ringtone is stored as a media content URI.
        assertTrue(ringtone, ringtone.startsWith("content://media/"));
    }

    @Test
    public void refusedSettingsOrStoragePermissionSetsNoSound() {
        host.setWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        host.contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        // Declining starts no settings screen, so no sound is set.
        host.press(Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        host.setWriteSettings(AppOpsManager.MODE_ALLOWED);
        host.contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A notification sound uses request code 2, and a denied storage grant leaves both
        // settings unset.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE));
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void shareSendsTheTrackAsText() {
        open();
        host.tapRow(screen, 1);
        // The toolbar share uses the track now playing, here row 1, while the context-menu share
        // uses the row that was pressed.
        host.menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Tone B 4", share.getStringExtra(Intent.EXTRA_TEXT));
        host.contextMenu(screen, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A 4", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
