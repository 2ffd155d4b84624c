package com.Evnotro.LaguSaredonaKuburanBand;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's Shoutcast status page (/7.html at the stream
 * URL's scheme://host:port), whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamStatus> {
    /** The server gave no status page. */
    private static final int NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or read. */
    private static final int CONNECTION_FAILED = -2;
    /** The page's body is not the seven status fields. */
    private static final int WRONG_FIELDS = -3;

    /**
     * Receives the result on the UI thread. onError gets the stream URL whose status page failed
     * (the screens keep it as their bad-7.html field, for codes -1 and -3, and do not fetch it
     * again) and the error code.
     */
    public interface DataListener {
        void onData(StreamStatus status);

        void onError(String url, int errorCode);
    }

    private final DataListener listener;
    private String url;
    private int errorCode;

    public MetadataFetchTask(DataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        // Kept for onError, which reports the stream URL and not the status page.
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            // The stream's path and query are dropped. A URL without a port gives -1 here, and the
            // URL then uses the protocol's default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // A Shoutcast server sends the page to browsers and the stream to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Every status other than 200 means no status page. HttpURLConnection has already
                // followed any same-protocol redirect.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = NOT_A_STATUS_PAGE;
                    return null;
                }
                StringBuilder text = new StringBuilder();
                // The page is read as UTF-8.
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                reader.close();
                page = text.toString();
            } finally {
                // Runs on every path, including the early return for a non-200 status.
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = CONNECTION_FAILED;
            return null;
        }
        // Only the exact lowercase tags are found; a page without them is NOT_A_STATUS_PAGE.
        int start = page.indexOf("<body>");
        // The closing tag is searched for only after the opening one.
        int end = start < 0 ? -1 : page.indexOf("</body>", start);
        if (end < 0) {
            errorCode = NOT_A_STATUS_PAGE;
            return null;
        }
        // The limit of 7 keeps commas of the title in the last field. For example,
        // "1,1,5,100,3,128,Artist, Song" gives the title "Artist, Song". Fewer than seven fields
        // fail.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length != 7) {
            errorCode = WRONG_FIELDS;
            return null;
        }
        try {
            StreamStatus info = new StreamStatus();
            // A field that is not an integer makes the whole page WRONG_FIELDS.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            errorCode = WRONG_FIELDS;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamStatus info) {
        // A null result always comes with errorCode set by doInBackground.
        if (info != null) {
            listener.onData(info);
        } else {
            listener.onError(url, errorCode);
        }
    }
}
