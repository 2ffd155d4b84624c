/*
 * Drives the Audio597755 activity the way a user does, through AppHost. The tests tap rows and
 * controls, click menus and context-menu items, then check AudioService state, view text, toasts
 * and dialogs. open() launches a new screen and keeps its controller in screens, and tearDown
 * pauses, stops and destroys every screen still in that list. tearDown also stops the local HTTP
 * server if one was started and resets DataSource's shadow state. Track-info tests either seed
 * tags on the MediaMetadataRetriever shadow or serve a status page from a local HttpServer, whose
 * requests are counted in fetches. Notification-sound tests pass first through the write-settings
 * app-op screen and then through the storage permission request.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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

/** The Audio597755 screen, started as the manifest starts it, run the way a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio597755Test {
    private static final String FILE = "Audio597755_playlist.json";
    /**
     * The list the screen shows after it expands its playlist; the two tone titles end in 5, which
     * separates them from the Audio597767 screen's tones.
     */
    private static final String[] TITLES = {"Tone A 5", "Tone B 5", "Playlist Tone C", "Playlist Tone D"};
    private final AppHost host = new AppHost();
    /**
     * One AudioService instance per test; the assertions read its playing, paused and stopped
     * state, the current item and the position.
     */
    private final AudioService audio = host.service(AudioService.class);
    private final List<ActivityController<Audio597755>> screens = new ArrayList<>();
    private HttpServer server;
    /**
     * AtomicInteger because the HttpServer handler runs on the server's own threads, not on the
     * test thread.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    /** Screens stop, so their receivers leave the process-wide broadcast manager. */
    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        for (ActivityController<Audio597755> screen : screens) screen.pause().stop().destroy();
        // Clears the file-descriptor transform and the tags that a track-info test registered, so
        // later tests see none of them.
        DataSource.reset();
    }

    /**
     * Returns the screen just launched; earlier screens stay in the list until tearDown, or until
     * a test removes one.
     */
    private Audio597755 open() {
        screens.add(host.launch(Audio597755.class));
        return screens.get(screens.size() - 1).get();
    }

    private void menu(Activity screen, int id) {
        // clickMenuItem only delivers the click, and settle lets the work that the click starts
        // run before the test checks the result.
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null, so assertNull on this helper means the dialog left that field
        // out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTheListItsManagerExpandsAndSaves() {
        Audio597755 screen = open();
        assertEquals(Arrays.asList(TITLES), AppHost.rows(screen));
        // Opening the screen both loads the playlist and has the manager save it, which is why
        // FILE now exists.
        assertEquals(PlaylistStatus.SAVED, Audio597755_PlaylistManager.getStatus(screen));
        assertTrue(screen.getFileStreamPath(FILE).exists());
    }

    @Test
    public void tapPlaysAndTheControlsDriveTheService() {
        Audio597755 screen = open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        assertTrue(audio.isPlaying());
        assertEquals("Tone B 5", audio.getCurrentItem().title);
        assertEquals("Tone B 5", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The row of the current track is drawn in bold.
        assertEquals(Typeface.BOLD, ((TextView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1))
                .getTypeface().getStyle());

        // Paused, the time blinks; playing again, it stays.
        host.tap(screen, R.id.pause);
        assertTrue(audio.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // 600 ms into pause the blinking time is hidden. After play resumes, the same 600 ms
        // leaves it shown.
        host.advance(600);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.tap(screen, R.id.play);
        assertTrue(audio.isPlaying());
        host.advance(600);
        assertEquals(View.VISIBLE, time.getVisibility());

        host.tap(screen, R.id.next);
        assertEquals("Playlist Tone C", audio.getCurrentItem().title);
        host.tap(screen, R.id.prev);
        assertEquals("Tone B 5", audio.getCurrentItem().title);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The seek bar's range is the whole track length in milliseconds.
        assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
        // A user seek to 50,000 ms moves the service there and shows 50 s as "0:50".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50000, true);
        host.settle();
        assertEquals(50000, audio.getCurrentPosition());
        assertEquals("0:50", ((TextView) time).getText().toString());

        menu(screen, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptWhenReopened() {
        Audio597755 screen = open();
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // A tap on the repeat indicator goes straight to repeating one track. The menu then
        // changes it to repeat all.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        host.tap(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        menu(screen, R.id.shuffle_mode_on);

        // The first screen is taken out of screens before it is destroyed, so tearDown does not
        // destroy it a second time.
        screens.remove(0).pause().stop().destroy();
        // The new screen's menu shows the modes set on the old one: repeat all and shuffle on,
        // which the service also still holds.
        Menu options = shadowOf(open()).getOptionsMenu();
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void refreshExpandsTheListAgainWhileTheSpinnerTurns() {
        // A playlist saved with age 0 is fresh, so the screen shows this one saved track instead
        // of expanding its own list.
        host.savePlaylist(FILE, 0, Audio597755.class.getName(), "Audio597755/playlist_1037992_245788_597755",
                new AudioItem("tone_3.wav", "Saved tone", "", AudioItem.Source.ASSET));
        Audio597755 screen = open();
        assertEquals(Arrays.asList("Saved tone"), AppHost.rows(screen));
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh runs, its action view (the spinner) is expanded. It collapses only
        // after settle lets the refresh finish.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList(TITLES), AppHost.rows(screen));
    }

    @Test
    public void assetTrackInfoShowsItsTags() {
        // The device reads these tags from the asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform maps every file descriptor to "asset", so these tags reach whichever asset
        // the screen opens.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kuburan");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        Audio597755 screen = open();
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        assertEquals("Tone A 5", text(info, R.id.title_text));
        assertEquals("Kuburan", text(info, R.id.artist_text));
        assertEquals("Lagu", text(info, R.id.album_text));
        assertEquals("2010", text(info, R.id.year_text));
        // The description is not one of the seeded tags; it comes from the item in the screen's
        // playlist.
        assertEquals("A short test tone", text(info, R.id.description_text));
        // An asset track has no stream status, so that field is hidden.
        assertNull(text(info, R.id.shoutcast_text));
    }

    /**
     * A stream server on 127.0.0.1 whose status page is the given one; its live stream is handed to
     * the screen through the saved playlist that the screen LOADs.
     */
    private Audio597755 openWithLiveStream(String page) throws Exception {
        // Port 0 lets the system choose a free port; the chosen port is read back from
        // getAddress() when the stream URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request for the status page increments fetches, which shows how often the screen
        // asked for it.
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The response length is given in bytes, not characters, so the body and its header
            // agree for any page text.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // One live item whose URL points at the local server. Its description "On air" is the one
        // the info dialog shows.
        Playlist saved = new Playlist.PlaylistExpander(Audio597755.class.getName(), "Radio")
                .expand(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                        new String[]{"Radio 5"}, new String[]{"On air"}, new String[]{"live"}).build();
        // Saved before open() so the screen loads this playlist, not its own expansion.
        new Playlist.PlaylistLoader(saved).save(host.app, FILE);
        Audio597755 screen = open();
        assertEquals(Arrays.asList("Radio 5"), AppHost.rows(screen));
        return screen;
    }

    @Test
    public void liveTrackInfoShowsTheStreamStatus() throws Exception {
        // The assertion below maps this comma-separated page as follows: 12 listeners, 1 for
        // online, peak 30, maximum 100, 9 unique, 128 kbps, and the song "Band - Song", which is
        // appended to the title after a blank line.
        Audio597755 screen = openWithLiveStream("<html><body>12,1,30,100,9,128,Band - Song</body></html>");
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio 5\n\nBand - Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        // A live stream has no artist tag, so that field is hidden.
        assertNull(text(info, R.id.artist_text));
        assertEquals("On air", text(info, R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageGivesAMessageAndIsNotFetchedAgain() throws Exception {
        Audio597755 screen = openWithLiveStream("<html>No status here</html>");
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // The page has no comma-separated status, so the screen shows a toast and no info dialog.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // The second request makes no new fetch; the dialog then shows only the stream's title.
        assertEquals(1, fetches.get());
        assertEquals("Radio 5", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /** Opens the write-settings screen from the dialog; returns the storage permission request. */
    private ShadowActivity.PermissionsRequest askForNotificationSound(Audio597755 screen, boolean allowSettings) {
        // Setting the write-settings op to MODE_ERRORED makes the screen send the user to the
        // settings screen before anything else.
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        host.contextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        // Only when allowSettings is true is the op granted, just before the settings screen's
        // result comes back.
        if (allowSettings) {
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                    AppOpsManager.MODE_ALLOWED);
        }
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // This is null when write settings is still refused, because then the screen asks for no
        // storage permission.
        return shadowOf(screen).getLastRequestedPermission();
    }

    @Test
    public void grantedPermissionsSetTheTrackAsNotificationSound() {
        // The sound file needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio597755 screen = open();
        ShadowActivity.PermissionsRequest storage = askForNotificationSound(screen, true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(Settings.System.getString(screen.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void refusedPermissionsSetNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio597755 screen = open();
        // With write settings still refused, the screen asks for no storage permission.
        assertNull(askForNotificationSound(screen, false));
        // A second try with write settings allowed brings the storage permission request that the
        // test then answers.
        ShadowActivity.PermissionsRequest storage = askForNotificationSound(screen, true);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(Settings.System.getString(screen.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void shareSendsTheTrackAsText() {
        Audio597755 screen = open();
        menu(screen, R.id.share);
        // Before any track is playing, the share text uses the app name for the current theme.
        assertEquals("Listening to " + AppThemeHelper.getAppName(screen, AppThemeHelper.getThemeIndex(screen)),
                AppHost.sharedText(screen));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle();
        menu(screen, R.id.share);
        assertEquals("Listening to Tone A 5", AppHost.sharedText(screen));
        // Sharing from the context menu uses the long-pressed row, not the track that is playing.
        host.contextMenu(screen, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone B 5", AppHost.sharedText(screen));
    }

    @Test
    public void rotationWhileAnAssetsTagsAreReadEndsTheWaitWithItsInfo() {
        open();
        // Returns the screen that exists after the rotation; the tag wait still ends with the
        // first asset's info dialog.
        Audio597755 screen = host.rotateWhileReadingTags(screens.get(0));
        assertEquals("Tone A 5", AppHost.text(AppHost.dialogView(), R.id.title_text));
    }
}
