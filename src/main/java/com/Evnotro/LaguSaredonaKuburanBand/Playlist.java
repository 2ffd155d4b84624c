package com.Evnotro.LaguSaredonaKuburanBand;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a player screen, with the current track and the repeat and shuffle modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadPolicy { AUTOMATIC }

    /** Why the playlist moves on: the user asked (MANUAL), or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The application context a screen handed the model; the managers build expanders without one. */
    private static Context appContext;

    /** The owner activity class name; the audio service's PLAYLIST_ID. */
    public String id;
    public String title;
    /** The asset folder of the asset tracks. */
    public String folder;
    public String description;
    public String link;
    public String imageUrl;
    public String category;
    public String author;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex never sets it back to -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // Copied, so shuffle reorders only this playlist and never the caller's list.
        this.items = new ArrayList<>(items);
    }

    private static void keepContext(Context context) {
        // The application context is kept, not the given one, so the static field holds no screen.
        appContext = context.getApplicationContext();
    }

    /** True when the screen's arrays hold a playlist file entry, which a playlist manager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Also keeps the context for expanders later built without one.
        keepContext(context);
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Source.fromType(type) == AudioItem.Source.PLAYLIST) return true;
        }
        return false;
    }

    /** Called before isEqualTo; nothing needs preparing, since isEqualTo compares identity. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out of range gives null, not an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored, and the current track stays.
        if (isValidIndex(index)) currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Null-safe: a null uri matches the first item whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the next track. A track that ended is played again under ONE_TRACK; past the last
     * track the list starts over only under ALL_TRACKS. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Example under ONE_TRACK: an ended track stays current, while a MANUAL skip still moves
        // on. With no current track it falls through and picks index 0.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this moves to the first track.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            // At the last track the index stays where it is.
            return false;
        }
        return true;
    }

    /** Moves to the previous track; before the first one the list goes to its last only under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // Example with three tracks at index 0: OFF returns false, ALL_TRACKS moves to 2.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else if (currentIndex == -1) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays the current one. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // List.indexOf matches with equals, not isSameAs.
        if (current != null) currentIndex = items.indexOf(current);
    }

    /** The same playlist: the same owner, whatever its tracks and their order. */
    public boolean isSamePlaylist(Playlist other) {
        // Null is never the same playlist.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same playlist object. */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Null or a different size is never the same order.
        if (other == null || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Builds a playlist from a screen's four arrays, turning each playlist file entry (an M3U file
     * in the assets) into its tracks. A screen hands it resource ids, a playlist manager the arrays.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String folder;
        public String description;
        public String link;
        public String imageUrl;
        public String category;
        public String author;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These flags are read by other threads while expand runs.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
            keepContext(context);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descsRes, int typesRes) {
            keepContext(context);
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
            // The finally marks the expander finished even if expand throws.
            running = true;
            try {
                // Cancel is checked between entries. titles, descs and types must each be at least
                // as long as files.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // The type decides the source. A playlist entry's title and description are
                    // not used.
                    AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                    if (source == AudioItem.Source.PLAYLIST) {
                        try {
                            // One bad playlist file marks the whole expander failed, but the loop
                            // goes on; build then returns null.
                            expandFile(files[i]);
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descs[i], source));
                    }
                }
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        /** Adds the tracks of an M3U file in the assets; its relative names are asset files beside it. */
        private void expandFile(String path) throws IOException {
            // Needs a context kept earlier by some call; without one the entry fails.
            if (appContext == null) throw new IOException("No context to open " + path);
            // Taken only from the first playlist file expanded. For example, "lists/rock.m3u"
            // gives "lists".
            if (folder == null) folder = path.substring(0, path.lastIndexOf('/'));
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(appContext.getAssets().open(path), "UTF-8"))) {
                String line;
                String name = null;
                boolean live = false;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // For example, "#EXTINF:-1,Name" gives the name "Name" and a live stream; 8 is
                    // the length of "#EXTINF:".
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // A duration of -1 marks a live stream.
                        live = line.substring(8, comma).trim().equals("-1");
                        name = line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Only http and https lines are remote; any other line becomes an ASSET
                        // item whose uri is the line as written.
                        boolean remote = line.startsWith("http://") || line.startsWith("https://");
                        tracks.add(remote
                                ? new AudioItem(line, name, "", live ? AudioItem.Source.LIVE : AudioItem.Source.URL)
                                : new AudioItem(line, name, "", AudioItem.Source.ASSET));
                        // A name and the live flag apply only to the next entry; an entry with no
                        // #EXTINF before it gets a null name.
                        name = null;
                        live = false;
                    }
                }
            }
        }

        public boolean isPending() {
            // Pending means expand has never started.
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The playlist, or null when a playlist file could not be expanded or the work was cancelled. */
        public Playlist build() {
            // Tracks gathered before a failure or a cancel are thrown away.
            if (failed || cancelled) return null;
            Playlist playlist = new Playlist(id, title, tracks);
            playlist.folder = folder;
            playlist.description = description;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.author = author;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Shuffled after building, so each build with SHUFFLE gives a new order; there is no
            // current track yet.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON, with its save time, to a file of the app's storage and loads it back.
     */
    public static class PlaylistLoader {

        public enum LoadState { CANCELLED }

        /** Set to CANCELLED by a playlist manager to stop the loader. */
        public volatile LoadState stopMode;
        /** When the loaded playlist was saved. */
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean finished;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return stopMode == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            running = true;
            // A missing file throws FileNotFoundException; the finally still marks the loader
            // finished.
            try (FileInputStream in = context.openFileInput(filename)) {
                String text = readAll(in);
                // A cancel after reading leaves json null, so createPlaylist returns null and
                // lastModified is unchanged.
                if (isCancelled()) return;
                json = new JSONObject(text);
                // A file without lastModified fails like one that is not JSON.
                lastModified = json.getLong("lastModified");
            } catch (JSONException e) {
                failed = true;
                // Wrapped so that callers handle every failure as an IOException.
                throw new IOException("Not a saved playlist: " + filename, e);
            } finally {
                running = false;
                finished = true;
            }
        }

        /** The playlist that load read, or null if none was read. */
        public Playlist createPlaylist(Context context) {
            if (json == null) return null;
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // A missing key gives null. source is required: a missing one fails the whole
                    // load, and a name that is not a Source constant throws.
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.optString("id", null), json.optString("title", null), items);
                p.folder = json.optString("folder", null);
                p.description = json.optString("description", null);
                p.link = json.optString("link", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.category = json.optString("category", null);
                p.author = json.optString("author", null);
                // A missing or out-of-range index leaves the playlist with no current track.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                // Replaced only when every item was read.
                playlist = p;
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
                return null;
            }
            return playlist;
        }

        /** Writes the playlist with the current time as its save time. */
        public void save(Context context, String filename) throws IOException {
            running = true;
            try {
                JSONObject o = new JSONObject();
                o.put("lastModified", System.currentTimeMillis());
                // org.json drops a key whose value is null, so unset fields are absent from the
                // file and read back as null.
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("description", playlist.description);
                o.put("link", playlist.link);
                o.put("imageUrl", playlist.imageUrl);
                o.put("category", playlist.category);
                o.put("author", playlist.author);
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    // Stored by constant name, so renaming a Source constant makes older files
                    // fail to load.
                    i.put("source", item.source.name());
                    array.put(i);
                }
                o.put("items", array);
                // Cancel is checked only before writing, so a cancelled save leaves the existing
                // file untouched.
                if (isCancelled()) throw new InterruptedIOException("Saving " + filename + " was cancelled");
                // MODE_PRIVATE replaces any earlier file of that name.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
                finished = true;
            }
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            // Decoded only after the whole file is read, so a multibyte character split across
            // buffers stays whole.
            return out.toString("UTF-8");
        }
    }
}
