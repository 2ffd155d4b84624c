package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app in Robolectric as Android would: launches a screen with its launcher intent, binds
 * it to the audio service, hands every started service its intents (one instance per service, until
 * it stops itself, as Android keeps it) and runs the posted work. Media are supplied the way a
 * device would: each track is 200 s long. Background tasks run as they are started, so each step
 * ends settled. A user's steps (tap, menu, long-press menu) settle too. A stream server it starts
 * listens on 127.0.0.1 until close(). Used by the screens' tests and by StartApp; it is not a test.
 */
final class AppHost {
    /**
     * 200000 ms is 200 s, the length every media source reports below.
     */
    static final int TRACK_MILLIS = 200000;

    final Application app = RuntimeEnvironment.getApplication();
    /** The requests the stream server's status page has had. */
    final AtomicInteger statusPageHits = new AtomicInteger();
    /**
     * One instance per service class, kept until it stops itself, as Android does.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Start ids keep rising across all services, so every onStartCommand gets a new one.
     */
    private int startId;
    private HttpServer server;

    AppHost() {
        // As in a new process, the support library's broadcast manager starts anew, without the
        // receivers of earlier tests' screens (Robolectric keeps static fields between tests).
        try {
            // The support library's private singleton; clearing it makes the next getInstance
            // build a new manager.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Every data source reports 200 s with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Background tasks run inline as they are executed, so their results are posted before
        // settle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Created before the binding is registered, so every bind to the audio service gets this
        // instance's binder.
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    /** The running audio service, which the screens bind. */
    AudioService audio() {
        return service(AudioService.class);
    }

    /** The launcher intent of a screen, as the manifest declares it. */
    Intent launcher(Class<? extends Activity> screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
    }

    /** Starts a screen as the launcher does, and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // setup() takes the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher(screen)).setup();
        settle();
        return controller;
    }

    /** The running instance of a service, created the first time it is needed. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Delivers started services' intents and runs the work they post until nothing is left; then a
     * service that stopped itself is destroyed (the audio service stays: the screens bind it).
     */
    void settle() {
        // The 100-round cap makes services that keep starting services throw instead of hanging.
        for (int round = 0; round < 100; round++) {
            idleLoopers();
            // One intent per round, after the loopers idle, so work an intent posts runs before
            // the next is delivered.
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                services.values().removeIf(service -> {
                    // The audio service is never destroyed here, since the screens hold its
                    // binding.
                    boolean stopped = !(service instanceof AudioService) && shadowOf(service).isStoppedBySelf();
                    // Destroyed and removed together, so a later service() call builds a fresh
                    // instance.
                    if (stopped) service.onDestroy();
                    return stopped;
                });
                return;
            }
            try {
                // Started intents must name their component, or this throws a
                // NullPointerException.
                Service service = service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(next, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service " + next.getComponent(), e);
            }
        }
        throw new IllegalStateException("The services do not settle");
    }

    /** Lets the given time pass, then settles. */
    void advance(long millis) {
        // Moves the main looper's clock, so delayed messages due within the given time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private void idleLoopers() {
        // Three passes because idling one looper can post to another, e.g. a worker posting to the
        // main thread, which posts again.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper idles last in each pass, so results posted from the other
                // loopers run in the same pass.
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps a view of the screen. */
    void tap(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        settle();
    }

    /** Taps a row of the screen's list. */
    void tapRow(Activity screen, int row) {
        row(screen, row).performClick();
        settle();
    }

    /** Picks an item of the app bar's menu (or of one of its submenus). */
    void menu(Activity screen, int itemId) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /** Long-presses a row of the screen's list and picks the item of its menu titled titleRes. */
    void contextMenu(Activity screen, int row, int titleRes) {
        // False means nothing handled the long-press, so no menu was shown.
        if (!row(screen, row).performLongClick()) throw new AssertionError("Row " + row + " takes no long-press");
        // The latest alert dialog is taken to be the menu the long-press opened.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        String title = app.getString(titleRes);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) titles.add(String.valueOf(items.getItem(i)));
        if (!titles.contains(title)) throw new AssertionError(title + " is not in " + titles);
        // Picked by title, not index, so reordering the menu does not break the tests.
        shadowOf(menu).clickOnItem(titles.indexOf(title));
        settle();
    }

    /**
     * Rotates a screen while its tags are read for row 0's track info: the new screen is created
     * while its list still loads, and Android restores the wait dialog (3), which Robolectric's
     * dialogs don't save, so it is shown again here. Returns the new screen, settled.
     */
    <T extends Activity> T rotateWhileReadingTags(ActivityController<T> controller) {
        // Tasks are dropped from here on, so the tag reading stays pending across the recreate; a
        // new AppHost sets the inline executor again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
        T screen = controller.recreate().get();
        // 3 is the screen's wait dialog id.
        screen.showDialog(3);
        settle();
        return screen;
    }

    /** Presses a button of the latest (appcompat) alert dialog. */
    void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /** Gives the app the write-settings access mode (an AppOpsManager MODE_). */
    void setWriteSettings(int mode) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // The mode is set for this process's uid and the app's package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static View row(Activity screen, int row) {
        // Lets the list's posted layout run first; row indexes the children on screen, and one
        // past them gives null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.getChildAt(row);
    }

    /** The rows a screen's list shows, as "title" or "* title" for the current (bold) one. */
    static List<String> rows(Activity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Children that are not TextViews are left out.
            if (child instanceof TextView) {
                TextView row = (TextView) child;
                // A null typeface counts as normal; only the BOLD bit matters, as onBindViewHolder
                // sets it.
                boolean bold = row.getTypeface() != null && (row.getTypeface().getStyle() & Typeface.BOLD) != 0;
                rows.add((bold ? "* " : "") + row.getText());
            }
        }
        return rows;
    }

    /** The text a view of the screen (or of a dialog's view) shows. */
    static String text(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    /** The view of the latest dialog, which must be showing. */
    static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** Whether an item of the screen's app bar menu shows checked, once the screen has prepared it. */
    static boolean checked(Activity screen, int itemId) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Prepared first because the screen sets checked states in onPrepareOptionsMenu.
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        return toolbar.getMenu().findItem(itemId).isChecked();
    }

    /** The text of the send intent the screen started last, which must be a text/plain send. */
    static String sharedText(Activity screen) {
        // Each call takes the next started activity off the queue, so a second call sees a later
        // one.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * A live stream whose server, on 127.0.0.1, answers its status page with the given code and
     * body, counting the requests in statusPageHits.
     */
    AudioItem liveStream(int code, String body) throws IOException {
        // Port 0 takes a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPageHits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which differs from the character count for
            // non-ASCII bodies.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            // Closing ends the exchange, so the client sees the complete response.
            exchange.close();
        });
        server.start();
        return new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", "On air",
                AudioItem.Source.LIVE);
    }

    /** Stops the stream server, if one was started; tests call it in @After. */
    void close() {
        // stop(0) does not wait for open exchanges to finish.
        if (server != null) server.stop(0);
        server = null;
    }

    /**
     * Writes a screen's saved playlist file as its playlist manager writes it, saved ageMillis ago,
     * so that the screen LOADs these tracks.
     */
    void savePlaylist(String filename, long ageMillis, String id, String folder, AudioItem... items) {
        Playlist playlist = new Playlist(id, null, Arrays.asList(items));
        playlist.folder = folder;
        try {
            new Playlist.PlaylistLoader(playlist).save(app, filename);
            java.io.File file = app.getFileStreamPath(filename);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Backdated by ageMillis, e.g. 3600000 marks a file saved an hour ago; the rest of the
            // JSON stays as the loader wrote it.
            json.put("lastModified", System.currentTimeMillis() - ageMillis);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
