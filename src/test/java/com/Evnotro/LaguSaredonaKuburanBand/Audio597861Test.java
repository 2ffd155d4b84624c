/*
 * Robolectric tests that launch the Audio597861 screen through the AppHost helper and drive it as
 * a user would: tapping playlist rows, player buttons, indicators, toolbar and context menu items.
 * Each test then checks the bound audio service's state, the rows shown, toasts, dialogs, started
 * intents and system settings. open() and openWithSaved() keep the controller and activity in
 * fields. tearDown uses them to close the host, take the activity through pause, stop and destroy,
 * and clear the playlist manager's static current playlist. setUp marks external storage as
 * mounted before any screen starts.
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio597861 screen, started as the manifest starts it, doing each of its jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio597861Test {
    /**
     * Asset folder of this screen's tones. The track-info test opens tone_2.wav from it, and
     * openWithSaved records it as the saved playlist's folder.
     */
    private static final String FOLDER = "Audio597861/playlist_1037992_245788_597861";
    /**
     * Name of the file in app-private storage that holds the saved playlist. The first test
     * expects the screen to create it, and openWithSaved writes it before launch.
     */
    private static final String SAVED = "Audio597861_playlist.json";
    /**
     * Row titles in list order when the screen expands its playlist from assets. The row indices
     * passed to tapRow and contextMenu count from 0 into this list.
     */
    private static final List<String> EXPANDED = Arrays.asList("Tone A 8", "Tone B 8", "Playlist Tone C", "Playlist Tone D");

    /**
     * Shared helper that launches screens and serves the tests; tearDown closes it before the
     * activity is destroyed.
     */
    private final AppHost host = new AppHost();
    /**
     * Null when a test has already destroyed its screen, so tearDown skips the lifecycle calls
     * then.
     */
    private ActivityController<Audio597861> controller;
    private Audio597861 screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.close();
        // The screen ends as on a device: it unbinds the audio service and drops its receivers.
        if (controller != null) controller.pause().stop().destroy();
        // Clears the static current playlist so the next test's screen cannot start from this
        // test's playlist.
        Audio597861_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Keeps both controller and activity, so recreate and tearDown work on the latest instance.
     */
    private Audio597861 open() {
        controller = host.launch(Audio597861.class);
        return screen = controller.get();
    }

    /** Opens the screen on a saved playlist holding the given track. */
    private void openWithSaved(AudioItem track) {
        // The file is written before launch, so the screen finds a saved playlist holding only
        // this track instead of expanding its own.
        host.savePlaylist(SAVED, 0, Audio597861.class.getName(), FOLDER, track);
        open();
    }

    @Test
    public void listShowsTheExpandedPlaylistThenTheSavedOne() {
        // With no saved file, the rows come from expansion; the screen must then have written
        // SAVED, and the manager must report it as saved.
        assertEquals(EXPANDED, AppHost.rows(open()));
        assertTrue(screen.getFileStreamPath(SAVED).exists());
        assertEquals(PlaylistStatus.SAVED, Audio597861_PlaylistManager.getStatus(screen));
        // Destroying and reopening checks that the saved file reads back to the same four rows and
        // that the title is set.
        controller.pause().stop().destroy();
        assertEquals(EXPANDED, AppHost.rows(open()));
        assertEquals("Kuburan Band 8", screen.getTitle().toString());
    }

    @Test
    public void tapOnARowPlaysIt() {
        open();
        // Row 1 is "Tone B 8". Its total time "3:20" is 200 seconds written as minutes and
        // seconds.
        host.tapRow(screen, 1);
        assertEquals(AudioService.PlayerState.Playing, host.audio().getState());
        View root = screen.getWindow().getDecorView();
        assertEquals("Tone B 8", AppHost.text(root, R.id.track_title));
        assertEquals("3:20", AppHost.text(root, R.id.time_total));
        // After 3000 ms of clock, the seek bar must be at 2000 or more. The current-time label
        // must equal that same progress passed through TimeFormatter.
        host.advance(3000);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), AppHost.text(root, R.id.time_current));
        // The playing row is marked by a leading "* ".
        assertEquals(Arrays.asList("Tone A 8", "* Tone B 8", "Playlist Tone C", "Playlist Tone D"), AppHost.rows(screen));
    }

    @Test
    public void pauseBlinksTheTimeAndNextPreviousAndSeekMove() {
        open();
        // Row 2 is "Playlist Tone C", so next and previous below move to D and back to C.
        host.tapRow(screen, 2);
        View time = screen.findViewById(R.id.time_current);
        host.advance(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        // While paused, the current time blinks: it is hidden 500 ms after the pause and shown
        // again 500 ms later.
        host.tap(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio().getState());
        host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Next and previous from a paused track both leave the player Playing.
        host.tap(screen, R.id.next);
        assertEquals("Playlist Tone D", host.audio().getCurrentItem().title);
        host.tap(screen, R.id.prev);
        assertEquals("Playlist Tone C", host.audio().getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, host.audio().getState());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands for a user drag to 60000 ms. After
        // settling, the label reads 1:00 and the service reports the same position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals("1:00", AppHost.text(time, R.id.time_current));
        assertEquals(60000, host.audio().getCurrentPosition());
        host.menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio().getState());
    }

    @Test
    public void closingThePausedScreenEndsTheBlinking() {
        open();
        host.tapRow(screen, 2);
        host.tap(screen, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // Nulling the controller keeps tearDown from destroying twice. The visibility must not
        // change over a further 500 ms, so the blink timer ends with the screen.
        controller.pause().stop().destroy();
        controller = null;
        int shown = time.getVisibility();
        host.advance(500);
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        open();
        // Each indicator tap toggles its mode with a toast, shuffle on and then repeat single. The
        // options menu's checked items must follow.
        host.tap(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.checked(screen, R.id.shuffle_mode_on));
        assertTrue(AppHost.checked(screen, R.id.repeat_mode_single));
        // Repeat-all chosen from the menu must survive recreate along with shuffle on. settle lets
        // the new screen pick the modes up before the checks.
        host.menu(screen, R.id.repeat_mode_all);
        screen = controller.recreate().get();
        host.settle();
        assertTrue(AppHost.checked(screen, R.id.shuffle_mode_on));
        assertTrue(AppHost.checked(screen, R.id.repeat_mode_all));
        host.menu(screen, R.id.shuffle_mode_off);
        assertTrue(AppHost.checked(screen, R.id.shuffle_mode_off));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // A saved single-track playlist shows only that row, not the expanded ones.
        openWithSaved(new AudioItem("tone_3.wav", "Saved tone", "", AudioItem.Source.ASSET));
        assertEquals(Arrays.asList("Saved tone"), AppHost.rows(screen));
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Refresh expands its action view while it works and collapses it when done. The saved row
        // is then replaced by the expanded playlist.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED, AppHost.rows(screen));
    }

    @Test
    public void trackInfoShowsAnAssetTracksTags() throws Exception {
        // Tags as a device reads them from the file, which the shadow knows by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Opening the same asset gives the start offset and length the screen will pass, so the
        // tags added below are found under that key.
        AssetFileDescriptor tone = host.app.getAssets().openFd(FOLDER + "/tone_2.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kuburan");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        open();
        // The info dialog for row 1 shows the row's title, the three registered tags and the
        // playlist's description.
        host.contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        View info = AppHost.dialogView();
        assertEquals("Tone B 8", AppHost.text(info, R.id.title_text));
        assertEquals("Kuburan", AppHost.text(info, R.id.artist_text));
        assertEquals("Lagu", AppHost.text(info, R.id.album_text));
        assertEquals("2010", AppHost.text(info, R.id.year_text));
        assertEquals("Another short test tone", AppHost.text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        // Traced from the assertions: in "12,1,30,100,9,128,Band - Song" the first field is shown
        // as listeners (12), the fifth as unique listeners (9), the sixth as the bitrate (128
        // kbps), and the last as the song, under "Radio".
        openWithSaved(host.liveStream(200, "<html><body>12,1,30,100,9,128,Band - Song</body></html>"));
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        View info = AppHost.dialogView();
        assertEquals("Radio\n\nBand - Song", AppHost.text(info, R.id.title_text));
        String status = AppHost.text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: 12 (9 unique)"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void failingStatusPageIsToldOnceAndNotFetchedAgain() throws Exception {
        // A body without the comma list gives the failure toast, and the wait dialog with id 3
        // must be gone.
        openWithSaved(host.liveStream(200, "<html><body>not a status</body></html>"));
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull("the wait dialog is removed", shadowOf(screen).getDialogById(3));
        // The failing stream is remembered across a recreate, so its page is not fetched again.
        screen = controller.recreate().get();
        host.settle();
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", AppHost.text(AppHost.dialogView(), R.id.title_text));
        assertEquals(1, host.statusPageHits.get());
    }

    @Test
    public void ringtoneIsSetOnceBothPermissionsAreGranted() {
        // With the write-settings op errored, confirming the ringtone dialog must send the user to
        // the system page that grants it to this package.
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        host.contextMenu(screen, 1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.Evnotro.LaguSaredonaKuburanBand", settings.getDataString());
        // The op is allowed before the result returns, so the screen goes on to request storage.
        // The storage grant is then delivered with request code 1.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // Once both permissions are granted, the ringtone setting points into the media content
        // provider.
        String ringtone = Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE);
        assertTrue(ringtone, ringtone.startsWith("content://media/"));
    }

    @Test
    public void refusedStoragePermissionSetsNoSound() {
        // Alarm sound on row 0 requests storage with code 3; denying it must leave ALARM_ALERT
        // unset.
        open();
        host.contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, storage, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void shareSendsTheTrackAsText() {
        open();
        // The options-menu share uses the playing track, row 1. The context-menu share uses its
        // own row, 3. Both send plain text of "Listening to " plus the title.
        host.tapRow(screen, 1);
        host.menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Tone B 8", share.getStringExtra(Intent.EXTRA_TEXT));
        host.contextMenu(screen, 3, R.string.audio_context_menu_share);
        assertEquals("Listening to Playlist Tone D", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationWhileAnAssetsTagsAreReadEndsTheWaitWithItsInfo() {
        open();
        // The helper recreates the screen while tags are being read. The wait must still end in
        // the info dialog for the first track.
        screen = host.rotateWhileReadingTags(controller);
        assertEquals("Tone A 8", AppHost.text(AppHost.dialogView(), R.id.title_text));
    }
}
