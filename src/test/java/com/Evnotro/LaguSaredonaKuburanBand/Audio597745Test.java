/*
 * Runs the Audio597745 screen through the shared AppHost helper the way a user would: launching
 * it, tapping rows and controls, picking menu and context-menu entries, pressing dialog buttons
 * and letting time pass. Saved playlists are written before launch with a chosen save time,
 * because the screen decides while starting whether to load the saved list or expand its arrays. A
 * local HttpServer serves a live stream's status page, counting each request. Each launched
 * controller is kept so tearDown can destroy them all. tearDown also stops the server and resets
 * DataSource's descriptor transform so the next test starts without them.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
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

/** The Audio597745 screen as the launcher starts it, run the way a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio597745Test {
    /**
     * Asset folder of the screen's tracks, set on saved playlists so their files resolve there.
     */
    private static final String FOLDER = "Audio597745/playlist_1037992_245788_597745";
    private static final String FILE = "Audio597745_playlist.json";
    /**
     * Rows shown when the screen expands its own arrays, in list order.
     */
    private static final List<String> EXPANDED = List.of("Tone A 3", "Tone B 3", "Playlist Tone C", "Playlist Tone D");

    private final AppHost host = new AppHost();
    /**
     * A test may launch more than once, and each controller is kept here so every screen gets
     * destroyed.
     */
    private final List<ActivityController<Audio597745>> launched = new ArrayList<>();
    private Audio597745 screen;
    /**
     * Null unless a test starts the status page server.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // Destroys the screens in the order they were launched.
        for (ActivityController<Audio597745> controller : launched) controller.pause().stop().destroy();
        DataSource.reset();
    }

    private void launch() {
        ActivityController<Audio597745> controller = host.launch(Audio597745.class);
        launched.add(controller);
        // The newest screen becomes the one the helpers act on.
        screen = controller.get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** The dialog that shows now, if any; the wait dialog (3) is gone. */
    private Dialog shown() {
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing; one already dismissed gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void press(Dialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        host.settle();
    }

    /** Hands the screen a saved playlist, as its manager would have saved it savedAgo ms ago. */
    private void savedPlaylist(long savedAgo, String[] files, String[] titles, String[] types) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio597745.class.getName(), null);
        expander.folder = FOLDER;
        // The descriptions are fixed at two empty strings, so this fits lists of two tracks.
        Playlist playlist = expander.expand(files, titles, new String[]{"", ""}, types).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, FILE);
        File file = host.app.getFileStreamPath(FILE);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The save time is now minus savedAgo. For example, 60000 gives a file one minute old, and
        // 2 * 86400000 gives one two days old.
        json = json.replaceFirst("\"lastModified\":\\d+", "\"lastModified\":" + (System.currentTimeMillis() - savedAgo));
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** A stream server on 127.0.0.1 whose status page answers with page, or 404 while page[0] is null. */
    private String stream(String[] page, AtomicInteger requests) throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The status page is served at /7.html on the stream's host and port, while the track URL
        // ends in /live; the request count shows the screen fetches this page.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page[0] == null ? new byte[0] : page[0].getBytes(StandardCharsets.UTF_8);
            // For 404, a length of -1 means no body is sent; for 200, the exact byte count is
            // sent.
            exchange.sendResponseHeaders(page[0] == null ? 404 : 200, page[0] == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The returned URL becomes the file entry of a live track in a saved playlist.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void opensWithTheArraysExpandedAndSavedUnlessAFreshSavedListExists() throws Exception {
        // A list saved two days ago is stale: the screen expands its arrays and saves them.
        savedPlaylist(2 * 86400000L, new String[]{"tone_1.wav", "tone_2.wav"}, new String[]{"Old A", "Old B"},
                new String[]{"asset", "asset"});
        launch();
        // The title is read from the toolbar.
        assertEquals("Kuburan Band 3", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(EXPANDED, AppHost.rows(screen));
        // After expanding its arrays, the screen has the manager save them, leaving status SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio597745_PlaylistManager.getStatus(screen));
        assertEquals("No track", text(R.id.track_title));
        // The file on disk now holds the expanded tracks, not the stale ones.
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath())).contains("Playlist Tone D"));

        // A fresh one is loaded as it is.
        savedPlaylist(60000, new String[]{"tone_1.wav", "tone_2.wav"}, new String[]{"Saved A", "Saved B"},
                new String[]{"asset", "asset"});
        // The first screen stays in launched and is destroyed in tearDown.
        launch();
        assertEquals(List.of("Saved A", "Saved B"), AppHost.rows(screen));
    }

    @Test
    public void tapPlaysAndTheControlsDriveTheService() {
        launch();
        host.tapRow(screen, 1);
        assertEquals(AudioService.PlayerState.Playing, host.audio().getState());
        assertEquals("Tone B 3", host.audio().getCurrentItem().title);
        assertEquals("Tone B 3", text(R.id.track_title));
        assertEquals("3:20", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, pause is shown and play is GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Paused, the time blinks; playing again, it stays.
        host.tap(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // 500 ms steps: hidden after the first, shown again after the second.
        host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        host.tap(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audio().getState());
        // After 1.5 s of playing, the time is still visible, so it no longer blinks.
        host.advance(1500);
        assertEquals(View.VISIBLE, time.getVisibility());

        host.tap(screen, R.id.next);
        assertEquals("Playlist Tone C", host.audio().getCurrentItem().title);
        host.tap(screen, R.id.prev);
        assertEquals("Tone B 3", host.audio().getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The progress value is in milliseconds: 50000 becomes the player's position and shows as
        // "0:50".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50000, true);
        host.settle();
        assertEquals(50000, host.audio().getCurrentPosition());
        assertEquals("0:50", text(R.id.time_current));

        host.menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatComeFromTheIndicatorsAndTheMenuAndAreRemembered() {
        launch();
        // A track is playing before the modes change.
        host.tapRow(screen, 0);
        // Each tap on the repeat indicator moves one step: ONE_TRACK, then ALL_TRACKS, then OFF.
        host.tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audio().getRepeatMode());
        // The menu sets repeat-all directly, without cycling.
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());

        host.tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        // The track that plays stays the current one.
        assertEquals("Tone A 3", host.audio().getPlaylist().getCurrentItem().title);

        // A second screen gets the modes from the service. The menu is rebuilt after
        // invalidateOptionsMenu and settle so its checked items can be read.
        launch();
        screen.invalidateOptionsMenu();
        host.settle();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        // Shuffle changes the play order, not the rows: all four are still listed.
        assertEquals(4, AppHost.rows(screen).size());

        // Both modes can be turned off again from the menu.
        host.menu(screen, R.id.shuffle_mode_off);
        host.menu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, host.audio().getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerShowing() throws Exception {
        savedPlaylist(60000, new String[]{"tone_1.wav", "tone_2.wav"}, new String[]{"Saved A", "Saved B"},
                new String[]{"asset", "asset"});
        launch();
        assertEquals(List.of("Saved A", "Saved B"), AppHost.rows(screen));
        // True means the refresh item was handled.
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        // The expanded action view is the spinner shown while the refresh runs.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        host.settle();
        // Once the work settles, the spinner collapses and the saved rows are replaced by the
        // expanded arrays.
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(EXPANDED, AppHost.rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio597745_PlaylistManager.getStatus(screen));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Each key becomes "asset at" plus the descriptor's offset, so the screen's own open of
        // the same asset finds the metadata registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd(FOLDER + "/tone_2.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The descriptor is closed only after the key has been built from it.
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kuburan");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        launch();
        // Row 1 is tone_2.wav, the asset whose tags were registered.
        host.contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        Dialog info = shown();
        assertNotNull(info);
        assertEquals("Tone B 3", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Kuburan", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Lagu", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2010", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("Another short test tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // An asset has no stream status, so that block is GONE.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsStatusAndAFailedPageIsNotFetchedAgain() throws Exception {
        String[] page = {"<html><body>12,1,30,100,9,128,Band - Song</body></html>"};
        AtomicInteger requests = new AtomicInteger();
        // Starts the server and returns the stream URL; the second track below is the live one.
        String live = stream(page, requests);
        savedPlaylist(60000, new String[]{"tone_1.wav", live}, new String[]{"Tone A 3", "Radio"},
                new String[]{"asset", "live"});
        launch();
        assertEquals(List.of("Tone A 3", "Radio"), AppHost.rows(screen));

        // The first ask fetches the page once and shows the song and the status fields.
        host.contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        Dialog info = shown();
        assertEquals("Radio\n\nBand - Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        // The positive button closes the dialog before the next ask.
        press(info, DialogInterface.BUTTON_POSITIVE);

        // The page fails: a message instead of the dialog, and the wait ends.
        page[0] = null;
        host.contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        // Two requests so far: one for each ask.
        assertEquals(2, requests.get());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        // The track info dialog from the first ask is not shown again after the failure.
        assertFalse(shadowOf(screen).getDialogById(2).isShowing());

        // Asked again, the failed page is not fetched: the dialog shows the track alone.
        host.contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        // Still two requests, so the page was not fetched this time.
        assertEquals(2, requests.get());
        // (Robolectric prepares a managed dialog only when it creates it, so the fields are read.)
        assertTrue(shown().isShowing());
        // The title holds the track title alone, and the status text is empty.
        assertEquals("Radio", screen.trackTitle);
        assertEquals("", screen.trackShoutcast);
    }

    @Test
    public void aSoundIsSetOnlyOnceBothGrantsAreGiven() {
        // External storage reports as mounted, which the sound flow checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        int uid = android.os.Process.myUid();
        // The write-settings app op is refused for this app's uid and package, so picking a sound
        // leads first to the settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, host.app.getPackageName(), AppOpsManager.MODE_ERRORED);

        // The settings screen comes back without the write-settings grant: nothing more happens.
        Intent settings = askForWriteSettings();
        // A cancelled result without the grant ends the flow, and no storage permission is asked.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // With it, the storage permission is asked next; refused, no sound is set.
        settings = askForWriteSettings();
        // The grant is given before the result arrives, so the screen's check finds it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage permission is refused, so no alarm sound is set.
        storageAnswer(PackageManager.PERMISSION_DENIED);
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));

        // Granted (on a screen that has not asked yet), the ringtone service copies the track and sets it.
        launch();
        host.contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        // The permission is granted in the app before the answer is delivered, so a check after
        // the result finds it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storageAnswer(PackageManager.PERMISSION_GRANTED);
        assertNotNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    private Intent askForWriteSettings() {
        // Picks the alarm sound for row 0, then presses the positive button of the dialog that
        // offers the settings page.
        host.contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.Evnotro.LaguSaredonaKuburanBand", settings.getDataString());
        return settings;
    }

    private void storageAnswer(int answer) {
        // The screen's own request code and permission list are sent back, so the answer matches
        // the request it made.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Settled so the work started by the answer finishes before the assert.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
        host.settle();
    }

    @Test
    public void shareSendsTheTrackAsText() {
        launch();
        host.menu(screen, R.id.share);
        // Before anything plays, the shared text names the band, not a track.
        assertEquals("Listening to Lagu Saredona Kuburan Band", AppHost.sharedText(screen));
        host.tapRow(screen, 1);
        host.menu(screen, R.id.share);
        assertEquals("Listening to Tone B 3", AppHost.sharedText(screen));
        // A row's context menu shares that row's track, here row 2, not the one playing.
        host.contextMenu(screen, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Playlist Tone C", AppHost.sharedText(screen));
    }

    @Test
    public void rotationWhileAnAssetsTagsAreReadEndsTheWaitWithItsInfo() {
        launch();
        // The helper rotates the first launched screen while an asset's tags are being read, and
        // returns the new screen.
        screen = host.rotateWhileReadingTags(launched.get(0));
        // After the rotation, the wait ends with the info dialog showing row 0's title.
        assertEquals("Tone A 3", AppHost.text(AppHost.dialogView(), R.id.title_text));
    }
}
