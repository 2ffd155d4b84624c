/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it back to a file, one intent at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus in a volatile field and in SharedPreferences,
 * so other components can poll it through the static getStatus helpers. Each outcome is announced
 * with a local broadcast. The last loaded or expanded playlist is kept in a static field that
 * EXPAND and SAVE read. CANCEL bypasses the queue: onStartCommand sets flags that the worker
 * checks after each step.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio597741_PlaylistManager extends IntentService
{
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy while
     * onHandleIntent runs on the worker, hence volatile. loadTask also holds the saver while a
     * save runs.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Once CANCEL sets this flag it stays true for the rest of this service instance, so any later
     * LOAD or EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared with callers through the static accessors. It is replaced after each successful load
     * and expansion, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio597741_PlaylistManager()
    {
        super("Audio597741_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save, loadTask holds the saver, so it is left running. Only a load that is
        // still running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loadTask != null)
            {
                if (loadTask.isRunning() || loadTask.isPending())
                {
                    loadTask.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expandTask != null)
        {
            if (expandTask.isRunning() || expandTask.isPending()) expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier intent. The CANCEL intent itself is still queued by
        // super and does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loadTask != null) loadTask.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expandTask != null) expandTask.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist loadResult;
        Playlist expandResult;

        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day (86400000 ms). A value of 0 turns the
                // staleness check off, which is what createLoadIntent passes.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name fails at once, and broadcastError omits the filename extra
                // when it is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    loadResult = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over any result, so a playlist loaded just before a CANCEL
                    // is discarded and currentPlaylist is left unchanged.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadResult != null)
                    {
                        if (loadResult != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadResult;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadResult.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // When no playlist is loaded, the status extra tells why: STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING when the loader reported failure
                        // without an exception.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist left by a previous LOAD or EXPAND. With none,
                // EXPAND fails with ERROR_EXPANDING and no playlist id.
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    final String id = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off, but a missing one does not; in that
                    // case savePlaylist reports ERROR_SAVING after the expansion succeeds.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandResult = null;
                        return;
                    }
                    else
                    {
                        expandResult = null;

                        if (playlist != null)
                        {
                            final Resources resources = getResources();

                            if (resources != null)
                            {
                                expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (expandTask != null)
                                {
                                    final String[] fileNames = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expandTask.description = playlist.description;
                                    expandTask.link = playlist.link;
                                    expandTask.imageUrl = playlist.imageUrl;
                                    expandTask.category = playlist.category;
                                    // The four arrays are read by resource id, so the caller has
                                    // to supply valid ids for all four extras.
                                    expandResult = expandTask.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Reads the field expandTask, which CANCEL may have cancelled while it ran.
                    if (expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expandResult != null)
                    {
                        // AudioService.onPlaylistExpanded is called with the local playlist before
                        // currentPlaylist is replaced by expandResult.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandResult != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandResult;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandResult.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving afterwards moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandResult, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds. If nothing has been loaded or expanded
                // yet, the save fails with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        loadTask = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (loadTask != null)
        {
            try {
                final long beforeLoadMillisecs = System.currentTimeMillis();
                loadTask.load(this, filename);

                // A cancelled or failed load returns null without changing the status.
                if (!loadTask.isCancelled() && !loadTask.hasFailed())
                {
                    // Age is the start time minus the file's lastModified. With the one-day
                    // default, a file modified two days earlier gives 172800000 > 86400000 and is
                    // STALE. A lastModified in the future gives a negative age and is STALE as
                    // well.
                    final long age = beforeLoadMillisecs - loadTask.lastModified;

                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a fresh file becomes a Playlist, and AudioService is told about it
                        // here, before onHandleIntent broadcasts the result.
                        result = loadTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separately from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The saver is stored in loadTask, which is why onDestroy leaves that field alone
            // while the status is SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);

            if (loadTask == null) return;

            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step. commit writes synchronously, so a
     * getStatus call right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than a service field, so it works when the service is not
     * running. Without a stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_STATUS))
        {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a maximum age of 0, so any successfully read file is accepted, however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio597741_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra carries the kind of failure. The filename and playlist id are added only
     * when they are known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Action and broadcast names share this prefix, and getActionPrefix makes it available outside
     * the class.
     */
    private static final String ACTION_PREFIX = "com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public  static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public  static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.Sampledev.LaguSaredonaKuburanBand.Audio597741.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
