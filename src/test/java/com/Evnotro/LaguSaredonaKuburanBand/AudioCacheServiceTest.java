/*
 * Robolectric tests for AudioCacheService and the IntentServices it starts: FileDownloader,
 * AudioCacheLoader and AudioCacheSaver. setUp starts a local HttpServer on a free port, runs
 * AsyncTasks inline, registers a receiver for the ERROR, DELETED and ALREADY_IN_CACHE broadcasts,
 * and creates the cache service. /song.mp3 answers audio/mpeg with the current song field, and
 * /page answers HTML. Started services are only recorded here, not run. So each test takes the
 * next started intent, builds its target with create, and calls onHandleIntent on the test thread
 * through run, which then idles the main looper so broadcasts arrive. tearDown destroys every
 * built service, stops the server and clears the static "cache_index" registration.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every action, extra and broadcast name below; it must match the names the service
     * uses, or no extra is read and no broadcast is caught.
     */
    private static final String P = "com.demostudio.LaguSaredonaKuburanBand.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every caught broadcast in arrival order; lastBroadcast scans it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every service built by a test, destroyed in tearDown. The index test removes entry 0, the
     * first cache service, to destroy it early.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    /**
     * Body served by /song.mp3. It is volatile because the server thread reads it while a test
     * changes it to show which fetch wrote the file.
     */
    private volatile String song = "first";
    /**
     * Accept header of the latest song request, written on the server thread.
     */
    private volatile String acceptHeader;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Port 0 lets the system choose a free port; base is built from the real port once the
        // server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/mpeg", song);
        });
        server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "DELETED", "ALREADY_IN_CACHE"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // The default category is added so broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = startCacheService();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) controller.destroy();
        server.stop(0);
        // Clears the static registration so the next test's service cannot find this test's index.
        AudioCacheService.registerCacheMap("cache_index", null);
        ShadowPausedAsyncTask.reset();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, String body)
            throws java.io.IOException {
        // The content length is taken from the encoded bytes, so the whole body is sent with the
        // given Content-Type, which the download tests depend on.
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private AudioCacheService startCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Built like the cache service, so worker services are also destroyed in tearDown.
     */
    private <T extends android.app.IntentService> T create(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        controllers.add(controller);
        return controller.get();
    }

    /** Runs an IntentService's request in this thread, as its worker would, then delivers its broadcasts. */
    private void run(android.app.IntentService target, Intent request) {
        // Anything that is neither a FileDownloader nor an AudioCacheLoader is cast to
        // AudioCacheSaver.
        if (target instanceof FileDownloader) ((FileDownloader) target).onHandleIntent(request);
        else if (target instanceof AudioCacheLoader) ((AudioCacheLoader) target).onHandleIntent(request);
        else ((AudioCacheSaver) target).onHandleIntent(request);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    private Intent downloadIntent(String uri, boolean overwrite, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.OVERWRITE", overwrite);
        // AUTOPLAY is true only when a PendingIntent is given, and only then is the intent
        // attached.
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        if (autoplay != null) intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        return intent;
    }

    /** Starts DOWNLOAD as the screens do and runs the FileDownloader request the service starts. */
    private void download(String uri, boolean overwrite, PendingIntent autoplay) {
        // Start id 1; the service must start a FileDownloader, checked before the request is run.
        service.onStartCommand(downloadIntent(uri, overwrite, autoplay), 0, 1);
        Intent request = nextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        run(create(FileDownloader.class), request);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private Intent lastBroadcast(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if ((P + "AudioCache.broadcast." + name).equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        return null;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInTheCacheAndSendsAutoplay() throws Exception {
        String uri = base + "/song.mp3";
        // The PendingIntent targets the cache service with action "autoplay". Once sent after the
        // download, it is the next started service.
        Intent play = new Intent(app, AudioCacheService.class).setAction("autoplay");
        download(uri, false, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        String path = service.getCachePath(uri);
        // The cache path is the cache map's directory joined with the item's file name.
        assertEquals(new File(new AudioCacheMap(null).getDirectory(), item.fileName).getAbsolutePath(), path);
        assertEquals("first", read(path));
        assertEquals("audio/*", acceptHeader);
        assertEquals("autoplay", nextStartedService().getAction());
        // The foreground notification is removed once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeEndsInErrorWithItsMessage() {
        String uri = base + "/page";
        // /page answers text/html, so the download ends in ERROR with no file, and the error
        // message names that type.
        download(uri, false, null);

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachePath(uri)).exists());
        Intent error = lastBroadcast("ERROR");
        assertNotNull(error);
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A cached file is answered from the cache; OVERWRITE fetches it again; the notification ends. */
    @Test
    public void cachedFileIsReusedUnlessOverwriteIsAsked() throws Exception {
        String uri = base + "/song.mp3";
        download(uri, false, null);
        String path = service.getCachePath(uri);
        song = "second";

        // Without overwrite, a downloaded uri is accepted, but the service only broadcasts
        // ALREADY_IN_CACHE with the existing path. It starts no downloader, and the file still
        // holds "first".
        assertTrue(service.enqueueDownload(uri, false, false, null));
        idle();
        assertEquals(path, lastBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(nextStartedService());
        assertEquals("first", read(path));

        // With overwrite the file is fetched again and now holds "second".
        download(uri, true, null);
        assertEquals("second", read(path));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = base + "/song.mp3";
        download(uri, false, null);
        String path = service.getCachePath(uri);
        assertTrue(new File(path).exists());

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", uri);
        // Start id 2. The item stays known but is marked not downloaded and READY, and the DELETED
        // broadcast carries the uri.
        service.onStartCommand(delete, 0, 2);
        idle();

        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(uri).downloaded);
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertEquals(uri, lastBroadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    /** The index is saved after a download and read back by a new service that selects it. */
    @Test
    public void cacheIndexIsSavedAndLoadedBack() throws Exception {
        String uri = base + "/song.mp3";
        // Selecting the index file starts an AudioCacheLoader, run here before the download.
        service.selectFile("cache_index");
        run(create(AudioCacheLoader.class), nextStartedService());
        download(uri, false, null);
        String path = service.getCachePath(uri);
        // After the download the service starts an AudioCacheSaver; running it writes
        // "cache_index" to app-private storage.
        Intent save = nextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        run(create(AudioCacheSaver.class), save);
        assertTrue(app.getFileStreamPath("cache_index").exists());

        // The first service is destroyed and the static registration cleared, so the second
        // service lacks the item until its own loader reads the file. The item then comes back
        // downloaded with the same path.
        controllers.remove(0).destroy();
        AudioCacheService.registerCacheMap("cache_index", null);
        AudioCacheService second = startCacheService();
        second.selectFile("cache_index");
        assertFalse(second.hasCacheItem(uri));
        run(create(AudioCacheLoader.class), nextStartedService());

        CacheItem item = second.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, second.getCachePath(uri));
    }

    @Test
    public void cancelledDownloadEndsCancelledWithoutAFile() {
        String uri = base + "/song.mp3";
        // downloadFile starts a downloader request, and cancelDownload then starts a
        // FileDownloader CANCEL intent.
        assertTrue(service.downloadFile(uri));
        Intent request = nextStartedService();
        service.cancelDownload(uri);
        Intent cancel = nextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());

        FileDownloader downloader = create(FileDownloader.class);
        // Delivering CANCEL before the queued request runs makes that request end CANCELLED with
        // no file, and the foreground notification ends.
        downloader.onStartCommand(cancel, 0, 1);
        run(downloader, request);

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
