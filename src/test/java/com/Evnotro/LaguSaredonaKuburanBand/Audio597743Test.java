/*
 * Runs the Audio597743 screen under Robolectric through the shared AppHost helper, which launches
 * it, taps rows and controls, opens menus and context menus, presses dialog buttons and moves time
 * on. Each test opens the screen, acts as a user would, then checks list rows, the audio service's
 * state, toasts, started activities and system settings. Saved playlists and live streams are set
 * up through the host before open(), because the screen loads its playlist while it starts.
 * tearDown destroys the screen through the controller field, so each test must open the screen at
 * least once.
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
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio597743 screen, started as the manifest starts it, doing each of its jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio597743Test {
    /**
     * Asset folder of the screen's tracks; saved playlists in these tests point at it too.
     */
    private static final String FOLDER = "Audio597743/playlist_1037992_245788_597743";
    /**
     * Name of the file the manager saves the playlist to, in the app's private files directory.
     */
    private static final String SAVED = "Audio597743_playlist.json";
    /**
     * Rows shown when the playlist comes from the screen's arrays rather than from a saved file,
     * in list order.
     */
    private static final List<String> TRACKS = Arrays.asList("Tone A 2", "Tone B 2", "Playlist Tone C", "Playlist Tone D");

    private final AppHost host = new AppHost();
    private ActivityController<Audio597743> controller;
    private Audio597743 screen;

    @Before
    public void setUp() {
        // Before each test, external storage reports as mounted, so code that checks the storage
        // state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.close();
        // The screen's receivers go with it, as on a device, and hear no later test.
        controller.pause().stop().destroy();
    }

    private Audio597743 open() {
        // The controller is kept so that tearDown and recreate() can drive the lifecycle; helpers
        // use the screen field.
        controller = host.launch(Audio597743.class);
        return screen = controller.get();
    }

    private View view() {
        // The window's decor view is the root, so lookups find views anywhere in the window,
        // toolbar included.
        return screen.getWindow().getDecorView();
    }

    /** Opens the screen on its saved playlist holding a live stream whose status page answers with code. */
    private void openWithLiveStream(int code) throws Exception {
        // The page's comma-separated fields appear in the info dialog as the later test expects:
        // 12 listeners, 30 peak, 100 maximum, 9 unique, 128 kbps, and "Band - Song" as the song.
        host.savePlaylist(SAVED, 0, Audio597743.class.getName(), FOLDER,
                host.liveStream(code, "<html><body>12,1,30,100,9,128,Band - Song</body></html>"));
        open();
    }

    /** The track info dialog's view; Robolectric prepares a managed dialog only when it creates it, a device on each show. */
    private View trackInfo() {
        // Dialog id 2 is the track info dialog; it must already be showing, or the test fails
        // here.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        // Called by hand so the dialog's views hold the info of the track just picked.
        screen.onPrepareDialog(2, dialog);
        return dialog.getWindow().getDecorView();
    }

    private String shown(View root, int viewId) {
        View view = root.findViewById(viewId);
        // Returns null for a view that is GONE or INVISIBLE, so a hidden field can be checked with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? AppHost.text(root, viewId) : null;
    }

    @Test
    public void listShowsTheExpandedPlaylistThenTheSavedOne() {
        // No saved list: the manager's LOAD finds none, so it EXPANDs the arrays and SAVEs the result.
        assertEquals(TRACKS, AppHost.rows(open()));
        // The title comes from the screen itself, not from the playlist.
        assertEquals("Kuburan Band 2", screen.getTitle().toString());
        // Nothing is playing yet, so the track title shows the placeholder text.
        assertEquals("No track", AppHost.text(view(), R.id.track_title));
        assertTrue(screen.getFileStreamPath(SAVED).exists());
        // The first screen is destroyed and pending work is settled before the saved file is
        // overwritten, so nothing from the first screen writes over it.
        controller.pause().stop().destroy();
        host.settle();
        host.savePlaylist(SAVED, 0, Audio597743.class.getName(), FOLDER,
                new AudioItem("tone_3.wav", "Saved tone", "", AudioItem.Source.ASSET));
        assertEquals(Arrays.asList("Saved tone"), AppHost.rows(open()));
        // After the second open, the manager's status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio597743_PlaylistManager.getStatus(screen));
    }

    @Test
    public void tapPlaysAndTheControlsDriveTheService() {
        open();
        // Row 1 is "Tone B 2" in the list order of TRACKS.
        host.tapRow(screen, 1);
        assertEquals(AudioService.PlayerState.Playing, host.audio().getState());
        assertEquals("Tone B 2", AppHost.text(view(), R.id.track_title));
        // The total time is shown as m:ss; 3:20 is 200 seconds.
        assertEquals("3:20", AppHost.text(view(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Paused, the time display blinks; the seek bar moves the paused track, and play resumes it there.
        host.tap(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Each 500 ms step flips the blinking time: hidden after the first half second, shown
        // again after the next.
        host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The progress value is in milliseconds: 50000 shows as "0:50" and becomes the player's
        // position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50000, true);
        host.settle();
        assertEquals("0:50", AppHost.text(view(), R.id.time_current));
        assertEquals(50000, host.audio().getCurrentPosition());
        host.tap(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audio().getState());
        // At least 50000, since the track may already have moved on after play resumed.
        assertTrue(host.audio().getCurrentPosition() >= 50000);

        // Next goes from row 1 to row 2, and prev returns to row 1.
        host.tap(screen, R.id.next);
        assertEquals("Playlist Tone C", AppHost.text(view(), R.id.track_title));
        host.tap(screen, R.id.prev);
        assertEquals("Tone B 2", host.audio().getCurrentItem().title);
        host.menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio().getState());
        // Once stopped, the play button is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        open();
        // The first tap on each indicator turns shuffle on and repeat to a single track, each
        // confirmed by a toast.
        host.tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The menu's checked items follow the modes set from the indicators.
        assertTrue(AppHost.checked(screen, R.id.shuffle_mode_on));
        assertTrue(AppHost.checked(screen, R.id.repeat_mode_single));
        // Picking repeat-all in the menu changes the service's mode directly.
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());
        // recreate() makes a new activity instance, so the screen field is replaced; the modes
        // must come back from the service, which outlives it.
        screen = controller.recreate().get();
        host.settle();
        assertTrue(AppHost.checked(screen, R.id.shuffle_mode_on));
        assertTrue(AppHost.checked(screen, R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getPlaylist().shuffleMode);
        // The menu can turn shuffle off again on the recreated screen.
        host.menu(screen, R.id.shuffle_mode_off);
        assertTrue(AppHost.checked(screen, R.id.shuffle_mode_off));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        host.savePlaylist(SAVED, 0, Audio597743.class.getName(), FOLDER,
                new AudioItem("tone_3.wav", "Saved tone", "", AudioItem.Source.ASSET));
        assertEquals(Arrays.asList("Saved tone"), AppHost.rows(open()));
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Starting the refresh expands the item's action view while the work runs. After settle it
        // collapses, and the single saved track is replaced by the expanded arrays.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TRACKS, AppHost.rows(screen));
    }

    @Test
    public void trackInfoShowsAnAssetTracksTags() throws Exception {
        // Tags as a device reads them from the file, which the shadow knows by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The key is built from the asset's file descriptor, offset and length. With the transform
        // above it becomes "asset at" plus the offset, the same key the screen's own read of this
        // asset resolves to.
        AssetFileDescriptor tone = host.app.getAssets().openFd(FOLDER + "/tone_1.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kuburan");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        // Opened only after the metadata is registered, so the screen's read finds it.
        open();
        // Long-presses row 0 and picks Track info from its context menu.
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Tone A 2", shown(info, R.id.title_text));
        assertEquals("Kuburan", shown(info, R.id.artist_text));
        assertEquals("Lagu", shown(info, R.id.album_text));
        assertEquals("2010", shown(info, R.id.year_text));
        assertEquals("A short test tone", shown(info, R.id.description_text));
        // An asset track has no stream status, so that block stays hidden.
        assertNull(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        // The status page answers 200 with the body passed in openWithLiveStream.
        openWithLiveStream(200);
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        // The track title, a blank line, then the song field from the status page.
        assertEquals("Radio\n\nBand - Song", shown(info, R.id.title_text));
        // Each status field from the page is shown on its own line.
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
        assertEquals("On air", shown(info, R.id.description_text));
    }

    @Test
    public void failingStatusPageIsToldOnceAndNotFetchedAgain() throws Exception {
        // The status page answers 404, so fetching the track info fails.
        openWithLiveStream(404);
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Dialog id 3 is the wait dialog shown while the page is fetched.
        assertNull("the wait dialog is removed", shadowOf(screen).getDialogById(3));
        // Remembered across a recreation: the stream's title and description show without a fetch.
        screen = controller.recreate().get();
        host.settle();
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        // Without a fetched page, the title shows the track title alone and no song line.
        assertEquals("Radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        // One request over both asks: only the first one fetched the page.
        assertEquals(1, host.statusPageHits.get());
    }

    @Test
    public void notificationSoundIsSetOnceBothPermissionsAreGranted() {
        // With the write-settings app op refused, picking a sound first leads to a dialog that
        // offers the system settings page.
        host.setWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        host.contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        host.press(Dialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings intent points at this app's own package.
        assertEquals("package:com.Evnotro.LaguSaredonaKuburanBand", settings.getDataString());
        host.setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The app op is allowed before the result comes back, so the screen finds the grant when
        // it checks again.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With write settings granted, external storage write permission is asked next.
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(storage);
        // Request code 2 belongs to the notification-sound flow; the alarm flow below uses 3.
        screen.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        String sound = Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        // The sound is set to a media store content URI; the string itself is the failure message.
        assertTrue(sound, sound.startsWith("content://media/"));
    }

    @Test
    public void refusedPermissionsSetNoSound() {
        open();
        // With write settings not refused, the storage permission is asked at once, with request
        // code 3.
        host.contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        // Without write-settings access, a "no" to asking for it ends the flow too.
        host.setWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        // The negative button declines going to the settings page.
        host.press(Dialog.BUTTON_NEGATIVE);
        // Drains every activity the screen started; none may be the write-settings page.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertFalse(Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction()));
        }
        // No alarm sound was set in either refused flow.
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void shareSendsTheTrackAsText() {
        open();
        host.menu(screen, R.id.share);
        // Before anything plays, the shared text names the band, not a track.
        assertEquals("Listening to Lagu Saredona Kuburan Band", AppHost.sharedText(screen));
        // Playing row 2 makes the menu's share use that track's title.
        host.tapRow(screen, 2);
        host.menu(screen, R.id.share);
        assertEquals("Listening to Playlist Tone C", AppHost.sharedText(screen));
        // Sharing from row 0's context menu shares row 0's track, not the one playing.
        host.contextMenu(screen, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A 2", AppHost.sharedText(screen));
    }

    @Test
    public void rotationWhileAnAssetsTagsAreReadEndsTheWait() {
        open();
        // The helper rotates the screen while an asset's tags are being read; the wait then ends
        // with the unable-to-get-info toast.
        screen = host.rotateWhileReadingTags(controller);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
