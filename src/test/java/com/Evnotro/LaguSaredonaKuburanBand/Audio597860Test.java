/*
 * Drives the Audio597860 screen end to end under Robolectric, through the AppHost helper. open()
 * launches the activity and keeps its controller. Tests then tap rows, buttons, menu items and
 * context-menu entries, and check visible text, the audio service's state, system settings values,
 * toasts and dialogs. They cover first-run expansion and saving, reloading from the saved file,
 * playback controls, persistence of shuffle and repeat, refresh, track info for asset and
 * live-stream items, setting sounds when permissions are granted or refused, sharing, and rotation
 * while tags are read. tearDown closes the host and resets DataSource's static mappings, so
 * metadata registered in one test is gone before the next.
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
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio597860 screen, started as the manifest starts it, doing each of its jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio597860Test {
    /**
     * Same folder as used by the manager test for this screen's saved playlists.
     */
    private static final String FOLDER = "Audio597860/playlist_1037992_245788_597860";
    private static final String SAVED = "Audio597860_playlist.json";
    /**
     * Rows of the expanded playlist, in display order. Row indexes in the tests refer to this
     * order.
     */
    private static final List<String> TRACKS = Arrays.asList("Tone A 7", "Tone B 7", "Playlist Tone C", "Playlist Tone D");

    private final AppHost host = new AppHost();
    /**
     * Kept so tests can pause, stop and destroy the screen and then open it again.
     */
    private ActivityController<Audio597860> controller;
    private Audio597860 screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.close();
        // Clears the descriptor transform and the metadata registered by
        // trackInfoShowsAnAssetTracksTags.
        DataSource.reset();
    }

    private Audio597860 open() {
        // Stores both the controller and the activity, so later helpers always act on the newest
        // instance.
        controller = host.launch(Audio597860.class);
        return screen = controller.get();
    }

    private View screenView() {
        // The window's root view, so text lookups cover the whole screen, not just the content
        // area.
        return screen.getWindow().getDecorView();
    }

    /** Opens the screen on a saved playlist holding a live stream whose status page answers with code and page. */
    private void openWithLiveStream(int code, String page) throws Exception {
        // Age 0 makes the saved file count as fresh. Its one item is a live stream whose status
        // page answers with the given HTTP code and body.
        host.savePlaylist(SAVED, 0, Audio597860.class.getName(), FOLDER, host.liveStream(code, page));
        open();
    }

    @Test
    public void listShowsTheExpandedPlaylistThenTheSavedOne() {
        // A first open shows the expanded tracks, reports SAVED and leaves the file on disk, so
        // opening both expands the playlist and saves it.
        assertEquals(TRACKS, AppHost.rows(open()));
        assertEquals("Kuburan Band 7", screen.getTitle().toString());
        assertEquals(PlaylistStatus.SAVED, Audio597860_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath(SAVED).exists());
        // Next time (the audio service no longer holds the list) the saved file is what shows.
        controller.pause().stop().destroy();
        // Lets any pending work finish before the next open.
        host.settle();
        // With the service no longer holding a list, the screen has to read its rows from the
        // saved file.
        host.audio().setPlaylist(null);
        // A different one-track playlist, so the rows on reopen prove where they came from.
        host.savePlaylist(SAVED, 0, Audio597860.class.getName(), FOLDER,
                new AudioItem("tone_3.wav", "Saved tone", "", AudioItem.Source.ASSET));
        assertEquals(Arrays.asList("Saved tone"), AppHost.rows(open()));
    }

    @Test
    public void tapPlaysAndTheControlsDriveTheService() {
        open();
        // Row 1 is "Tone B 7". Its total time of 3:20 is 200,000 ms.
        host.tapRow(screen, 1);
        assertEquals(AudioService.PlayerState.Playing, host.audio().getState());
        assertEquals("Tone B 7", AppHost.text(screenView(), R.id.track_title));
        assertEquals("3:20", AppHost.text(screenView(), R.id.time_total));
        // The rows helper marks the playing row with a leading asterisk.
        assertEquals(Arrays.asList("Tone A 7", "* Tone B 7", "Playlist Tone C", "Playlist Tone D"), AppHost.rows(screen));

        // Paused, the time display blinks.
        View time = screen.findViewById(R.id.time_current);
        host.tap(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio().getState());
        // After 500 ms the time is hidden, and after another 500 ms it shows again, matching the
        // blink the assertions expect.
        host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The final argument, fromUser = true, makes this act like the user dragging to 60,000 ms.
        // That value displays as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals(60000, host.audio().getCurrentPosition());
        assertEquals("1:00", AppHost.text(time, R.id.time_current));
        host.tap(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audio().getState());
        // Next moves from row 1 to row 2, and prev moves back to row 1.
        host.tap(screen, R.id.next);
        assertEquals("Playlist Tone C", host.audio().getCurrentItem().title);
        host.tap(screen, R.id.prev);
        assertEquals("Tone B 7", host.audio().getCurrentItem().title);
        host.menu(screen, R.id.stop);
        assertTrue(host.audio().isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        open();
        // Tapping the indicators turns shuffle on and sets repeat to the current song, which shows
        // a toast. The menu checks follow.
        host.tap(screen, R.id.indicator_shuffle);
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.checked(screen, R.id.shuffle_mode_on));
        assertTrue(AppHost.checked(screen, R.id.repeat_mode_single));
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());
        // After destroy and reopen, both modes are still checked, so they are kept outside the
        // activity instance.
        controller.pause().stop().destroy();
        open();
        assertTrue(AppHost.checked(screen, R.id.shuffle_mode_on));
        assertTrue(AppHost.checked(screen, R.id.repeat_mode_all));
        host.menu(screen, R.id.shuffle_mode_off);
        assertTrue(AppHost.checked(screen, R.id.shuffle_mode_off));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Starting from a saved one-track file, the screen first shows that file, not the
        // expansion.
        host.savePlaylist(SAVED, 0, Audio597860.class.getName(), FOLDER,
                new AudioItem("tone_3.wav", "Saved tone", "", AudioItem.Source.ASSET));
        assertEquals(Arrays.asList("Saved tone"), AppHost.rows(open()));
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // While the refresh runs, its action view is expanded. After settle it collapses, and the
        // rows are the freshly expanded tracks.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TRACKS, AppHost.rows(screen));
    }

    @Test
    public void trackInfoShowsAnAssetTracksTags() {
        // Every asset descriptor is one data source, tagged as a device would read the file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The single data source that every asset descriptor is mapped to by the transform above.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kuburan");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        open();
        // Row 0 is "Tone A 7", an asset track.
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        View info = AppHost.dialogView();
        assertEquals("Tone A 7", AppHost.text(info, R.id.title_text));
        assertEquals("Kuburan", AppHost.text(info, R.id.artist_text));
        assertEquals("Lagu", AppHost.text(info, R.id.album_text));
        assertEquals("2010", AppHost.text(info, R.id.year_text));
        // The stream-status line is hidden for an asset.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        // The test expects the page's comma fields to appear as 12 listeners, 30 peak, 100
        // maximum, 9 unique and 128 kbps, with the last field, "Band - Song", added under the
        // stream title after a blank line.
        openWithLiveStream(200, "<html><body>12,1,30,100,9,128,Band - Song</body></html>");
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        View info = AppHost.dialogView();
        assertEquals("Radio\n\nBand - Song", AppHost.text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", AppHost.text(info, R.id.shoutcast_text));
    }

    @Test
    public void failingStatusPageIsToldOnceAndNotFetchedAgain() throws Exception {
        openWithLiveStream(404, "");
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // After the failure, dialog id 3 has not been shown.
        assertNull(shadowOf(screen).getDialogById(3));
        // Not fetched again: the stream's own title and description show at once.
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        View info = AppHost.dialogView();
        assertEquals("Radio", AppHost.text(info, R.id.title_text));
        assertEquals("On air", AppHost.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The status page was requested once, across both track-info requests.
        assertEquals(1, host.statusPageHits.get());
    }

    @Test
    public void ringtoneIsSetOnceBothPermissionsAreGranted() {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // With write-settings denied, the screen has to send the user to the system page for that
        // access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        host.contextMenu(screen, 1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.Evnotro.LaguSaredonaKuburanBand", settings.intent.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result comes back, so the screen moves on and asks for
        // storage.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(storage.requestedPermissions);
        // The grant result is passed in by hand, as a device would report it.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        String ringtone = Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE);
        // The assertion message shows the actual value if the prefix check fails.
        assertTrue(ringtone, ringtone.startsWith("content://media/"));
    }

    @Test
    public void noSoundIsSetWhenAGrantIsRefused() {
        open();
        // Write-settings access is there; storage access is refused.
        host.contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // Storage is refused, so no notification sound may be set.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // Write-settings access is missing and the user says no to asking for it.
        while (shadowOf(screen).getNextStartedActivity() != null) continue;
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Storage is granted here, so write-settings access is the only thing missing.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.contextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        // Saying no means no settings page is opened and no alarm sound is set.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void shareSendsWhatIsPlayingOrThePickedTrack() {
        open();
        host.menu(screen, R.id.share);
        // Before anything plays, the share text names the app.
        assertEquals("Listening to Lagu Saredona Kuburan Band", AppHost.sharedText(screen));
        host.tapRow(screen, 1);
        host.menu(screen, R.id.share);
        assertEquals("Listening to Tone B 7", AppHost.sharedText(screen));
        // The context-menu share names the picked row, even while row 1 is playing.
        host.contextMenu(screen, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A 7", AppHost.sharedText(screen));
    }

    @Test
    public void rotationWhileAnAssetsTagsAreReadEndsTheWait() {
        open();
        // The helper returns the recreated screen. The toast shows the tag read ended without
        // track info.
        screen = host.rotateWhileReadingTags(controller);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
