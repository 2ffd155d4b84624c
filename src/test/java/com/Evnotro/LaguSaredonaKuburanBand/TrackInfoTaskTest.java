/*
 * Tests two background tasks: MetadataFetchTask, which reads a stream status page over HTTP from a
 * server on the loopback address, and AssetMetadataTask, which reads tags from asset files through
 * Robolectric's shadow metadata retriever. Both tasks report through listeners into the shared
 * results list. Each test waits on the task's future and then idles the main looper, so the
 * callbacks have run before results is read.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;


import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private static final String FOLDER = "Audio597741/playlist_1037992_245788_597741/";
    /**
     * Holds the server most recently started, so tearDown stops whichever one is still running.
     */
    private HttpServer server;
    private final List<Object> results = new ArrayList<>();

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** A stream server on 127.0.0.1 whose /7.html answers with the given page. */
    private String stream(String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, yet the returned URL names /live; the status test still gets
        // data, so the task requests /7.html on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, so a fixed Content-Length header is sent.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private void fetch(String url) throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DataListener() {
            @Override public void onData(StreamStatus info) { results.add(info); }
            // The assertions below show that the first argument is the requested URL, so each
            // error is recorded as "url code".
            @Override public void onError(String html, int errorCode) { results.add(html + " " + errorCode); }
        });
        task.execute(url).get(60, TimeUnit.SECONDS);
        // Runs the listener callbacks that are queued on the main looper once the task finishes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesTheStreamStatus() throws Exception {
        // The fields are split on commas in this order: current listeners 12, status 1, peak 30,
        // max 100, unique 9 and bitrate 128. The song title is the rest after the sixth comma, and
        // its own comma is kept.
        fetch(stream("<html><head></head><body>12,1,30,100,9,128,Band - Song, live</body></html>"));
        StreamStatus info = (StreamStatus) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    /** The screens keep the stream URL as bad for -1 and -3 and fetch it again after -2. */
    @Test
    public void badPagesAndDeadServersGiveTheirErrorCodes() throws Exception {
        // A page without the comma-separated fields gives -1.
        String url = stream("<html>Icecast says hello</html>");
        fetch(url);
        server.stop(0);
        // Cleared so that stream can start a fresh server and tearDown does not stop this one
        // twice.
        server = null;
        // Only three fields gives -3.
        String wrong = stream("<html><body>12,1,30</body></html>");
        fetch(wrong);
        int closedPort;
        // The socket is bound and closed again, leaving a port with nothing listening, so the
        // fetch gives -2.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + closedPort + "/live";
        fetch(dead);
        assertEquals(List.of(url + " -1", wrong + " -3", dead + " -2"), results);
    }

    @Test
    public void assetTagsAreReadAndUnreadableAssetsGiveNull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetFileDescriptor tagged = context.getAssets().openFd(FOLDER + "tone_1.wav");
        // The shadow keys its metadata by descriptor, start offset and length, so the task has to
        // read the asset through this same triple for the tags to be found.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kuburan");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        AssetFileDescriptor broken = context.getAssets().openFd(FOLDER + "tone_2.wav");
        // Reading the second asset throws, and the task reports it as null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(),
                broken.getStartOffset(), broken.getLength()), new IllegalArgumentException("not audio"));
        for (AssetFileDescriptor fd : new AssetFileDescriptor[]{tagged, broken}) {
            // The tasks run one after another, so the tagged result sits at index 0 and the broken
            // one at index 1.
            new AssetMetadataTask(results::add).execute(fd).get(60, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tone", info.title);
        assertEquals("Kuburan", info.artist);
        assertEquals("Lagu", info.album);
        assertEquals("2010", info.year);
        assertNull(results.get(1));
    }
}
