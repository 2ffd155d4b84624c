/*
 * Keeps a map of downloaded audio items for the currently selected cache file and coordinates the
 * helper services that download items and save, load and merge maps. Requests arrive as action
 * intents in onStartCommand or as direct calls on a bound instance. Each piece of work is handed
 * to FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater by intent. Four inner
 * receivers, registered in onCreate, turn the results those services broadcast into map updates
 * and into this service's own AudioCache broadcasts. The active map is also kept in a static
 * registry keyed by file name. A counter of downloads in flight keeps a foreground notification up
 * until the last download ends, and then unsaved changes are written.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalBroadcastManager delivers to the inner receivers on the main thread, which also runs
 * onStartCommand and the lifecycle callbacks, so those paths update the fields below from that one
 * thread.
 */
public class AudioCacheService extends Service implements ItemLoader {
    /**
     * Name of the cache file whose map is in cacheMap. It is empty until switchToFile sets it.
     * SAVE_CACHE and LOAD_CACHE use it when no FILENAME extra is given, and every download is
     * tagged with it so results can be matched to the active map.
     */
    private String currentFileName = "";
    /**
     * Stamped when the saver reports SAVED for the pending name, and compared with lastChangeTime
     * by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change and after a load or merge, which marks the map as
     * needing a save.
     */
    private long lastChangeTime;
    /**
     * When this holds a name after a save result, that file is loaded; loadFile and a matching
     * LOADED result clear it.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in flight. startSave refuses a second request for the same name until the
     * saver reports SAVED, CANCELLED or ERROR, and each of those resets it to "".
     */
    private String pendingSaveName;
    /**
     * Name of the plain load in flight. loadFile ignores a repeat request for it, and loader
     * results for other names are not treated as the tracked load.
     */
    private String loadingFileName;
    /**
     * URIs whose downloads are in flight. It is created lazily and set back to null when emptied,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * When set, it receives each status change after the local STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener externalListener;

    /**
     * Given to every map this service creates or adopts. It turns the map's delete results into a
     * DELETED broadcast, or into an ERROR broadcast carrying the localized message with the target
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public void onDeleteResult(String fromUri, String toPath, boolean success) {
                    if (success) {
                        broadcastDeleted(fromUri, toPath);
                    }
                    else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                    }
                }
            };

    /**
     * Active map, built at construction time. switchToFile and mergeCache replace it, and
     * onDestroy sets it to null, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached to each map the service adopts, so every status change reaches lastChangeTime, the
     * local broadcast and the external listener.
     */
    private StatusListener cacheStatusListener =
            new StatusListener() {
                @Override
                public void onStatusChanged(final String fromUri, final CacheItem.Status status) {
                    // The timestamp is taken first so that a later saveIfChanged sees the map as
                    // changed even if a listener throws.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(fromUri, status);
                    if (externalListener != null)
                        externalListener.onStatusChanged(fromUri, status);
                }
            };

    /**
     * Each bind returns a new ServiceBinder around this instance, through which callers reach the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Downloads started by enqueueDownload that have not yet finished. Each start raises it and
     * each finishDownload lowers it. For example, two queued downloads give 2; the first result
     * drops it to 1 and the notification stays; the second gives 0, which triggers a save and
     * removes the notification.
     */
    private int activeDownloads;

    /**
     * Set in onCreate and used to repost the progress notification under the foreground id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification rather than building
     * a new one.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Builds the builder on first use. The channel id "audio_cache" matches the channel created in
     * onCreate on Android O and later. Alert-once and ongoing keep the repeated progress posts
     * quiet and prevent them from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(title)
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM branches do nothing. START_NOT_STICKY
     * means the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.START")) {
        }
        else if (action.equals("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFileName. If both are empty, the
            // name stays empty and startSave ignores it.
            String fileName = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, a save runs only when lastChangeTime is later than
            // lastSaveTime. Without it, the save runs unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.demostudio.LaguSaredonaKuburanBand.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                requestSave(fileName);
        }
        else if (action.equals("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;
            // loadFile drops an empty name and a name already being loaded.
            loadFile(fileName);
        }
        else if (action.equals("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false, and AUTOPLAY_INTENT may be absent;
            // enqueueDownload accepts a null PendingIntent.
            String fromUri = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.demostudio.LaguSaredonaKuburanBand.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI");
            // The boolean result is dropped here. Success or failure reaches listeners through the
            // DELETED or ERROR broadcasts.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current file only when it changed since the last confirmed save. It runs when the
     * last download finishes and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Saves regardless of the change timestamps, subject only to the guards in startSave.
     */
    private void requestSave(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Ignores an empty name, a null map, or a name whose save is already pending. The map is
     * registered under the name before the saver starts, so findCacheMap(fileName) returns it.
     * pendingSaveName then blocks duplicates until a saver result arrives. startForegroundService
     * obliges the saver to enter the foreground promptly on Android O and later.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME", fileName);
            pendingSaveName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the name and records it in loadingFileName, which blocks a
     * second identical request. The result comes back to AudioCacheLoaderReceiver, and a LOADED
     * result is adopted only while the name still equals currentFileName.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName))
            queuedFileName = "";

    }

    /**
     * Static, so entries are shared by all instances and outlive onDestroy for the life of the
     * process. ConcurrentHashMap rejects null keys and values, which the guards in
     * registerCacheMap keep out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers or, with a null map, removes the entry for a name. An empty name is ignored, and
     * the registry is created on first use.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0)
            return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null)
            return;
        if (map != null)
            cacheMaps.put(fileName, map);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * Returns null for an empty name, before any registration, or when the name has no entry.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null)
                ? cacheMaps.get(fileName) : null;
    }

    /**
     * Handles a LOADED result requested with MERGE_AND_DELETE. The map registered under fileName
     * gains this service's callbacks, absorbs the current map's entries and becomes cacheMap under
     * currentFileName. Then the source file is deleted from the private files directory, flagged
     * as not found, and dropped from the registry. It returns false and changes nothing when the
     * name is empty, equals the current file, or has no registered map. currentFileName does not
     * change.
     */
    private boolean mergeCache(String fileName) {
        if (fileName == null || fileName.length() == 0 || fileName.equals(currentFileName))
            return false;

        AudioCacheMap map = findCacheMap(fileName);
        if (map == null)
            return false;

        if (map != null) {
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheStatusListener;
            // The merge runs from the current map into the loaded one, so items gathered so far
            // join the loaded set. It is skipped when both are the same object.
            if (map != cacheMap && cacheMap != null)
                map.mergeFrom(cacheMap);
            cacheMap = map;
            // Re-registering under the current name lets lookups by that name find the merged map.
            // registerCacheMap ignores this when no file is selected yet.
            registerCacheMap(currentFileName, cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(fileName);
        String path = file.getAbsolutePath();
        // The delete runs asynchronously, and its result is not acted on.
        if (file.exists())
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                }
            }).execute(path);

        // Flags the name in shared preferences so that loadAndMerge does not request it again.
        markNotFound(this, fileName);

        // Dropping the entry stops findCacheMap from returning the merged map under the old name.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            cacheMaps.remove(fileName);
        return true;
    }

    /**
     * Asks the loader to read another cache file for merging. It skips names flagged with
     * "notfound_" in the service's preferences and the current file's name. loadingFileName is not
     * set, so a merge load neither blocks nor is blocked by a plain load. The loader's result is
     * handled by mergeCache or markNotFound.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() == 0)
            return;
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + fileName, false);
        }
        if (notFound || fileName.equals(currentFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME", fileName);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * If no map is registered for fileName, it starts with a fresh empty map, registers it and
     * loads the file from disk. Otherwise it adopts the registered map and, when keepCached is
     * set, merges the current map into it first. currentFileName is assigned after the load
     * starts, and the loader's LOADED broadcast is delivered later on the main thread, by which
     * time the name already matches.
     */
    private void switchToFile(String fileName, boolean keepCached) {
        final AudioCacheMap newMap = findCacheMap(fileName);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(fileName, cacheMap);
            // If the loader later replaces this registry entry, the LOADED handler's
            // switchToFile(fileName, true) merges this placeholder's entries into the new map. If
            // the entry is unchanged, newMap is cacheMap and no merge happens.
            loadFile(fileName);
        }
        else {
            newMap.deleteCallback = deleteCallback;
            newMap.statusListener = cacheStatusListener;
            if (keepCached && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }

        currentFileName = fileName;

    }

    /**
     * Switching to the same name does nothing. With no file selected yet, the switch keeps the
     * current entries by merging them into any registered map. With another file selected, that
     * file is registered and saved first, and the switch does not merge, so its items stay out of
     * the new file's map. For example, moving from "a" to "b" saves "a", then loads "b" into a
     * fresh map.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() == 0)
            return;
        if (cacheMap != null) {
            if (fileName.equals(currentFileName))
                return;

            if (currentFileName == null || currentFileName.length() <= 0) {
                switchToFile(fileName, true);
                return;
            }

            registerCacheMap(currentFileName, cacheMap);
            requestSave(currentFileName);
        }
        switchToFile(fileName, false);
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the save counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet keeps the set compact, since it normally holds only the few downloads in flight.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Downloads without overwrite or autoplay, using the same rules as enqueueDownload.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, already cached with its file present, or newly
     * queued. The foreground notification and counter are raised only for a download that is
     * started, so each is released by its finishDownload.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay,
                                         PendingIntent autoplayIntent) {
        // Checked first, so a repeated request for a URI in flight neither starts a second
        // download nor raises the counter twice.
        if (isPendingDownload(fromUri))
            return true;

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // A cached entry counts only while its file still exists. If the entry remains but the
        // file is gone, the code falls through and downloads again to the same map entry.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            if (new File(path).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }

        // Checked before the counter and the notification change, so a refused download leaves no
        // foreground state to release.
        if (!CacheSettings.isStorageWritable())
            return false;

        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();
        // The increment pairs with the single finishDownload call made when this URI's result
        // arrives.
        activeDownloads++;
        // Every download reuses the same notification id, so repeated calls update one
        // notification instead of stacking several.
        startForeground(R.id.audio_download_notification, notification);
        // Setting QUEUED goes through cacheStatusListener, which stamps lastChangeTime and
        // broadcasts STATUS_CHANGE.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        // The directory is created before the target name is recorded. The mkdirs result is not
        // checked, since the directory may already exist.
        final File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        String toPath = cacheMap.createFileName(fromUri);
        // The target name is stored in the map before getPath is read for TO_PATH, so the
        // downloader writes to the path the map reports.
        cacheMap.setFileName(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", fromUri);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", autoplay);
        // Tags the download with the file selected at enqueue time. The receiver compares the tag
        // with currentFileName when the result arrives to decide whether it belongs to the active
        // map.
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
            intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY_INTENT", autoplayIntent);

        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.OVERWRITE", overwrite);
        // The downloader receives text/html as a MIME type to reject.
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.demostudio.LaguSaredonaKuburanBand.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(intent);

        // Recorded after the downloader starts. The DOWNLOADING broadcast adds the URI again,
        // which the set absorbs.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. It sends the downloader a CANCEL request
     * and changes no state here. The status, pending set and counter change when the CANCELLED
     * broadcast comes back.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return;
        CacheItem.Status status = cacheMap.getStatus(fromUri);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING)
            return;

        Intent intent = new Intent("com.demostudio.LaguSaredonaKuburanBand.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", fromUri);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * Returns false when there is no map, the URI is empty, storage is not writable or the item is
     * not cached. Returns true when a delete has started or there is nothing on disk to remove. An
     * empty path returns true and leaves the flags untouched. A file that is already missing has
     * its flags reset at once, without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if (!CacheSettings.isStorageWritable())
            return false;
        if (!cacheMap.isCached(fromUri))
            return false;
        final String path = cacheMap.getPath(fromUri);
        if (path == null || path.length() <= 0)
            return true;

        File file = new File(path);
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    // The downloaded flag and READY status are reset only after a successful
                    // delete, so a failed delete leaves the item marked as downloaded.
                    if (success) {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, path);
                    } else
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);
        }
        else {
            cacheMap.setDownloaded(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * With no active map, as after onDestroy, these accessors return defaults: CacheItem.empty(),
     * false or "". The setters do nothing.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasCacheItem(String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    public final boolean isCachedFile(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    public final void setDownloadedFlag(String fromUri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public final String getCachePath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * Handles results broadcast by FileDownloader. A URI is accepted when its download was tagged
     * with the current file or the active map already holds it. isCurrentFile is computed once
     * from the AUDIO_CACHE_FILENAME tag.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName =
                    intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile =
                    fileName != null && fileName.equals(currentFileName);

            if ("com.demostudio.LaguSaredonaKuburanBand.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFile || cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adding the URI here means the result branches treat this download as pending
                    // and call finishDownload when it ends.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }

            if ("com.demostudio.LaguSaredonaKuburanBand.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Both blocks below can run for one result: the active map is updated when it
                    // holds the URI, and the updater is also told when the tag names another file.
                    boolean isItemCurrentlyLoaded =
                            isCurrentFile || cacheMap.contains(fromUri);
                    if (isItemCurrentlyLoaded) {
                        String path = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay =
                                intent.getBooleanExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", false);
                        // Autoplay fires after the item is marked DOWNLOADED. A cancelled
                        // PendingIntent is ignored, so it does not stop the rest of the
                        // bookkeeping.
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removal, because removePendingDownload would make
                        // isPendingDownload return false.
                        boolean wasPending = isCurrentFile || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (wasPending)
                            finishDownload();
                    }

                    // Downloads for another cache file are recorded by the updater service
                    if (!isCurrentFile) {
                        // The downloader's extras are copied first. Then AUDIO_CACHE_FILENAME, KEY
                        // and PATH are set explicitly for AudioCacheUpdater, which reports back
                        // through AudioCacheUpdaterReceiver.
                        String path = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // Returning here keeps the later action checks from running for this broadcast.
                return;
            }

            if ("com.demostudio.LaguSaredonaKuburanBand.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || !(isCurrentFile || cacheMap.contains(fromUri)))
                    return;

                // Both counts default to 0 when the extra is missing.
                long bytesRead =
                        intent.getLongExtra("com.demostudio.LaguSaredonaKuburanBand.extra.PROGRESS_BYTES", 0);
                long bytesTotal =
                        intent.getLongExtra("com.demostudio.LaguSaredonaKuburanBand.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.TO_PATH");
                // The notification shows only the last path segment; for example,
                // "/data/cache/song.mp3" shows as "song.mp3".
                String fileShortName =
                        toPath != null ? getFileName(toPath) : "";

                Notification notification =
                        getNotificationBuilder()
                                .setContentText(fileShortName)
                                .setProgress((int) bytesTotal, (int) bytesRead, false)
                                .build();
                // Reposting under the foreground id replaces the current notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);


            }

            if ("com.demostudio.LaguSaredonaKuburanBand.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || !(isCurrentFile || cacheMap.contains(fromUri)))
                    return;

                // Marking CANCELLED goes through the status listener. finishDownload runs only for
                // a counted download, which keeps activeDownloads balanced.
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                if (isCurrentFile || isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
            else if ("com.demostudio.LaguSaredonaKuburanBand.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || !(isCurrentFile || cacheMap.contains(fromUri)))
                    return;

                // The item is marked ERROR before any broadcast, so status listeners see the
                // failure first.
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage =
                        intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.ERROR_MESSAGE");
                // A downloader message is sent as the ERROR_MESSAGE extra on the ERROR broadcast;
                // without one, a generic error with an empty FILE is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.demostudio.LaguSaredonaKuburanBand.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.ERROR_MESSAGE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                else
                    broadcastError();

                // As with cancellation, only a counted download releases the counter and possibly
                // the foreground state.
                if (isCurrentFile || isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When the count reaches zero or below, it is clamped to 0. Any unsaved changes are saved, and
     * the foreground notification is removed. For example, a count of 1 falls to 0 and does both;
     * a count of 3 falls to 2 and does neither.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Resetting to null when the set empties matches the null-means-empty rule in
     * isPendingDownload.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded because their tag named another
     * cache file. On SAVED it fires autoplay and broadcasts DOWNLOADED. CANCELLED and ERROR only
     * release a pending download's counter, since the item belongs to another file's map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.demostudio.LaguSaredonaKuburanBand.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.PATH");
                    boolean autoplay =
                            intent.getBooleanExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both cases; finishDownload runs only when this
                    // service still counted the URI.
                    if (!isPendingDownload(key))
                        broadcastDownloaded(key, path);
                    else {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    }
                }
                return;
            }
            if ("com.demostudio.LaguSaredonaKuburanBand.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isPendingDownload(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
                return;
            }
            if ("com.demostudio.LaguSaredonaKuburanBand.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isPendingDownload(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
                return;
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheSaver results. A result counts only when its FILENAME matches
     * pendingSaveName, so results for older or other saves are ignored. Each accepted result
     * clears pendingSaveName and then loads a queued file if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.demostudio.LaguSaredonaKuburanBand.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Marks the map as saved. hasUnsavedChanges stays false until the next status
                    // change stamps lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    pendingSaveName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            else if ("com.demostudio.LaguSaredonaKuburanBand.AudioCacheSaver.broadcast.CANCELLED".equals(action)){

                String fileName = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // changed for the next saveIfChanged.
                    broadcastCancelled(fileName);
                    pendingSaveName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            else if ("com.demostudio.LaguSaredonaKuburanBand.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Reported with the generic error broadcast, which carries no message;
                    // lastSaveTime is not updated.
                    broadcastError();
                    pendingSaveName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Merge loads and plain loads are told apart by the
     * MERGE_AND_DELETE extra echoed back by the loader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.demostudio.LaguSaredonaKuburanBand.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.demostudio.LaguSaredonaKuburanBand.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A successful merge stamps lastChangeTime, so the merged map is written
                        // by the next saveIfChanged, and it broadcasts LOADED with the merged
                        // file's name.
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // With keepCached set, the registered map absorbs entries added to the
                        // current map while the load ran, such as downloads queued in the
                        // meantime.
                        switchToFile(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }

            else if ("com.demostudio.LaguSaredonaKuburanBand.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Only the tracked plain load is reported; loader results for other names are
                // ignored.
                String fileName = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            else if ("com.demostudio.LaguSaredonaKuburanBand.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME");
                // For a merge request, a missing file is flagged so that loadAndMerge skips it
                // from then on. For a tracked plain load, it is reported as a generic error.
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.demostudio.LaguSaredonaKuburanBand.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            else if ("com.demostudio.LaguSaredonaKuburanBand.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.demostudio.LaguSaredonaKuburanBand.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads produce no broadcast and no state change.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Created in onCreate. Receivers are registered and results broadcast through it, so these
     * broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each helper below sends an AudioCache broadcast action with the default category and the
     * listed extras through broadcastManager.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.demostudio.LaguSaredonaKuburanBand.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", fromUri);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.demostudio.LaguSaredonaKuburanBand.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", fromUri);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name. The FILE extra carries the item's URI rather than a
     * cache file name.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.demostudio.LaguSaredonaKuburanBand.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.STATUS", status.name());
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.demostudio.LaguSaredonaKuburanBand.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.demostudio.LaguSaredonaKuburanBand.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.demostudio.LaguSaredonaKuburanBand.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.demostudio.LaguSaredonaKuburanBand.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", fromUri);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.demostudio.LaguSaredonaKuburanBand.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", fromUri);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * A generic error: FILE is set to "" and no ERROR_MESSAGE extra is added, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.demostudio.LaguSaredonaKuburanBand.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.demostudio.LaguSaredonaKuburanBand.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores "notfound_" plus the name as true in the "AudioCacheService" preferences, the same
     * key that loadAndMerge reads. apply writes to disk asynchronously. An empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null)
            return;
        prefsEditor.putBoolean("notfound_" + fileName, true);
        prefsEditor.apply();
    }

    /**
     * The last forward slash takes precedence, and a backslash is used only when there is no
     * forward slash. For example, "a/b/c.mp3" gives "c.mp3", "a\\b.mp3" gives "b.mp3", and "c.mp3"
     * is returned unchanged.
     */
    private static String getFileName(String path) {
        if (path == null)
            return "";
        int index = path.lastIndexOf('/');
        if (index < 0)
            index = path.lastIndexOf('\\');
        if (index >= 0)
            return path.substring(index + 1);
        else
            return path;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first, because the receiver registrations below and every broadcast helper
        // depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist before any startForeground posts to "audio_cache" on Android O
        // and later. Low importance, a secret lock-screen visibility and no badge, lights or
        // vibration keep the progress notification unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally built the map already. It is replaced only if it is
        // null or the shared EMPTY instance, and the status listener is attached in either case.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteCallback);
        cacheMap.statusListener = cacheStatusListener;

        // Each of the four receivers is registered once per instance, guarded by its null field,
        // with filters listing exactly the actions its onReceive handles.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.demostudio.LaguSaredonaKuburanBand.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.demostudio.LaguSaredonaKuburanBand.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.demostudio.LaguSaredonaKuburanBand.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.demostudio.LaguSaredonaKuburanBand.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.demostudio.LaguSaredonaKuburanBand.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.demostudio.LaguSaredonaKuburanBand.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.demostudio.LaguSaredonaKuburanBand.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.demostudio.LaguSaredonaKuburanBand.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registration starts with no save outstanding.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.demostudio.LaguSaredonaKuburanBand.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.demostudio.LaguSaredonaKuburanBand.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.demostudio.LaguSaredonaKuburanBand.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.demostudio.LaguSaredonaKuburanBand.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Registration starts with no plain load outstanding.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.demostudio.LaguSaredonaKuburanBand.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.demostudio.LaguSaredonaKuburanBand.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.demostudio.LaguSaredonaKuburanBand.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no late result can change state while the service is
     * torn down. The save tracker and load tracker are reset. Changed data is saved while cacheMap
     * still exists, though the saver's reply can no longer reach this instance. Detaching the
     * callbacks keeps a map still held in the static registry from calling into the destroyed
     * service. Clearing cacheMap makes the accessors return their defaults.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
}
