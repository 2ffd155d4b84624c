/*
 * Downloads files in an IntentService that handles requests one at a time on its worker thread.
 * onStartCommand records cancel times on the calling thread in a concurrent map, and the worker
 * checks that map before connecting and after each chunk it reads. Data goes to a ".part" file
 * that is renamed to the target only after a full read. Every outcome is reported by
 * createBroadcast, which copies the request's identifying extras onto the broadcast.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports by local broadcast:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast echoes the request's
 * AUDIO_CACHE_FILENAME, FROM_URI, TO_PATH, AUTOPLAY and AUTOPLAY_INTENT. A reply whose MIME type is
 * in UNACCEPTABLE_MIME_TYPES is refused. Without OVERWRITE an existing file is kept as downloaded.
 */
public class FileDownloader extends IntentService {
    /**
     * Broadcast actions are BROADCAST plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
     */
    private static final String P = "com.demostudio.LaguSaredonaKuburanBand.";
    private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = P + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = P + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = P + "extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = P + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = P + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = P + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = P + "extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = P + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = P + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = P + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = P + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    /**
     * There is at most one PROGRESS broadcast per 500 ms, and the first chunk is always reported.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** The time of the last cancel per uri; downloads requested up to then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name is given to the IntentService's worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is taken here, on the caller's thread, because onHandleIntent would only see it after
     * the download in progress ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Example: a cancel stamped 150 stops requests stamped 100 or 150 but not a later request
        // stamped 200; a newer cancel for the same uri replaces the older time.
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        // super still queues the CANCEL intent, and onHandleIntent drops it when it reaches the
        // front.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);
        // An existing file is reported as DOWNLOADED without any network access.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);

        // The target path only ever holds a finished file, which matters because the check above
        // treats any existing file as done.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            // Any non-2xx reply becomes ERROR; for example, 404 gives "HTTP 404 for " followed by
            // the uri.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            String mimeType = connection.getContentType();
            if (isUnacceptable(mimeType, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                broadcastError(intent, "Unacceptable MIME type " + mimeType + " for " + fromUri);
                return;
            }
            // The content length is -1 when the server does not send one.
            long totalBytes = connection.getContentLength();
            long bytesRead = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            // try-with-resources closes both streams before the .part file is deleted or renamed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancellation is checked after each read of up to 16 KB; the chunk just read
                    // is then discarded.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    long now = SystemClock.elapsedRealtime();
                    // lastProgress is 0 only before the first report, and elapsedRealtime counts
                    // up from boot, so the first chunk always triggers a broadcast.
                    if (lastProgress == 0 || now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = createBroadcast("PROGRESS", intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
                        // When the length is unknown, the total reported is the bytes read so far;
                        // after 40000 bytes the broadcast says 40000 of 40000.
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes > 0 ? totalBytes : bytesRead);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                partFile.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // A failed rename is thrown as an IOException, so it takes the same path as other
            // errors: the .part file is deleted and ERROR is sent.
            if (!partFile.renameTo(file))
                throw new IOException("Unable to write " + toPath);
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            partFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            // The connection is disconnected on every path, including the early error returns.
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    /** "text/html; charset=utf-8" matches "text/html". */
    private static boolean isUnacceptable(String mimeType, ArrayList<String> unacceptable) {
        // With no Content-Type header there is nothing to compare, so the reply is accepted.
        if (mimeType == null)
            return false;
        int end = mimeType.indexOf(';');
        String type = (end >= 0 ? mimeType.substring(0, end) : mimeType).trim();
        for (String refused : unacceptable) {
            // The comparison ignores case, so "Text/HTML" is refused when "text/html" is listed.
            if (type.equalsIgnoreCase(refused))
                return true;
        }
        return false;
    }

    private Intent createBroadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // These copied extras let receivers match a broadcast to its request and start autoplay
        // with the original PendingIntent.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        return intent;
    }

    private void broadcast(String name, Intent request) {
        broadcastManager.sendBroadcast(createBroadcast(name, request));
    }

    private void broadcastError(Intent request, String message) {
        // Only ERROR broadcasts carry a message.
        Intent intent = createBroadcast("ERROR", request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
