/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, with the intent action choosing the operation. onHandleIntent sends each request to
 * loadPlaylist, the expand branch or savePlaylist, and reports the outcome through local
 * broadcasts that carry the file name, the playlist id or a status name. A successful load or
 * expand replaces the static currentPlaylist, and later expand and save requests read that
 * playlist. Every status change goes through setStatus, which also stores the status in shared
 * preferences so the static getStatus helpers can report progress to other components. Cancel
 * intents are caught in onStartCommand on the main thread and flag the running loader or expander.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio597767_PlaylistManager extends IntentService {
	/**
	 * Action to load a playlist.  Parameters are FILENAME and MAX_AGE_MILLISECS.
	 */
	private static final String ACTION_LOAD = "com.example.LaguSaredonaKuburanBand.Audio597767.PlaylistManager.action.LOAD";
	/**
	 * Action to expand a playlist.  Parameters are FILES_RES_ID, TITLES_RES_ID,
	 * DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, SAVE_AFTER_EXPANDING and FILENAME.
	 */
	private static final String ACTION_EXPAND = "com.example.LaguSaredonaKuburanBand.Audio597767.PlaylistManager.action.EXPAND";
	/**
	 * Action to save the current playlist.  Parameter is FILENAME.
	 */
	private static final String ACTION_SAVE = "com.example.LaguSaredonaKuburanBand.Audio597767.PlaylistManager.action.SAVE";
	/**
	 * Action to cancel current playlist operations.
	 */
	private static final String ACTION_CANCEL = "com.example.LaguSaredonaKuburanBand.Audio597767.PlaylistManager.action.CANCEL";

	// Parameters
	private static final String EXTRA_PREFIX = "com.example.LaguSaredonaKuburanBand.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts, so receivers can turn it
	 * back into the enum with valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.LaguSaredonaKuburanBand.Audio597767.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load request with a non-empty name ends with no playlist and no cancel, for
	 * example with status STALE, NOT_FOUND or ERROR_LOADING.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.LaguSaredonaKuburanBand.Audio597767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.LaguSaredonaKuburanBand.Audio597767.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.LaguSaredonaKuburanBand.Audio597767.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.example.LaguSaredonaKuburanBand.Audio597767.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file where setStatus keeps the last status under the key STATUS, so any context
	 * can read it through getStatus.
	 */
	private static final String PREFS_NAME = "com.example.LaguSaredonaKuburanBand.Audio597767.PlaylistManager";

	// Member variables
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Used for both loading and saving: loadPlaylist and savePlaylist each replace it, so a cancel
	 * or onDestroy acts on whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by the expand branch and kept afterwards, so a later load in this instance also
	 * reports cancelled if this expander was cancelled.
	 */
	private volatile Playlist.PlaylistExpander builder;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives this instance: the next expand or save request, even in a new service
	 * instance within the same process, still finds the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an Audio597767_PlaylistManager.
	 */
	public Audio597767_PlaylistManager() {
		// The status starts as UNKNOWN only in memory, while preferences still hold whatever
		// status was stored last.
		super("Audio597767_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Sets the current playlist to the passed-in object.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return a reference to the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, since every result and error is sent through
		// this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The status check matters because savePlaylist also puts its writer in loader, so a
		// loader busy with a save keeps running.
		if (status != PlaylistStatus.SAVING && null != loader &&
			(loader.isRunning() || loader.isPending())) {
			// Stop playlist loading; do not stop saving to disk.
			loader.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != builder && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// Handled here, before the intent is queued, so the cancel reaches the loader or
			// expander while onHandleIntent is still busy. The cancelled flag stays true for this
			// instance, so every later load or expand in the queue reports cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader)
					loader.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (null != builder)
					builder.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fname = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms, one day, when the extra is absent; createLoadIntent
				// passes 0, and loadPlaylist then skips the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (null == fname || "".equals(fname)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				} else {
					Playlist playlist = loadPlaylist(fname, maxAgeMillisecs);
					// Checked after loading so a cancel that arrives mid-load wins even when a
					// playlist came back; that playlist is dropped and currentPlaylist stays
					// unchanged.
					if (cancelled || (null != loader && loader.isCancelled()) ||
						(null != this.builder && this.builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
					} else if (null != playlist) {
						if (null != playlist) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fname);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why no playlist came back; the status is still LOADING
						// if the loader reported failure without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fname);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the whole expand works on one source even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (null != sourcePlaylist) {
					String playlistId = sourcePlaylist.id;
					// Callers must supply all four string-array resource ids; each one defaults to
					// 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePath = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the caller asks for it and the path is not the empty string;
					// savePlaylist itself turns a null path into ERROR_SAVING.
					boolean performSave = !"".equals(savePath) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel received before this request started ends it at once, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (null != sourcePlaylist) {
						Resources res = getResources();
						if (null != res) {
							// A new expander is made for each request and copies the source's id,
							// title and link; currentPlaylist is replaced only if the build
							// succeeds.
							this.builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (null != this.builder) {
								String[] fileNames = res.getStringArray(filesResId),
									titles = res.getStringArray(titlesResId),
									descriptions = res.getStringArray(descriptionsResId),
									trackTypes = res.getStringArray(trackTypesResId);
								this.builder.link = sourcePlaylist.link;
								expandedPlaylist = this.builder.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building so a cancel that arrived during expand or build
					// wins over a finished result.
					if (null != this.builder && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, and is called before
						// currentPlaylist is switched to the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (null != expandedPlaylist) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs on this same worker thread after the EXPANDED broadcast,
						// so its SAVED or ERROR broadcast always comes after that one.
						if (performSave)
							savePlaylist(expandedPlaylist, savePath);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded, expanded or set; a null playlist or an
				// empty name ends in ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the load finished, the loader is neither cancelled nor failed,
	 * and the data is young enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fname, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				final long beforeLoadMillisecs = System.currentTimeMillis();
				loader.load(this, fname);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age runs from the loader's lastModified to the moment before loading. With a
					// limit of 86,400,000 and a file modified 90,000,000 ms earlier, the age
					// exceeds the limit and the result is STALE. A negative age, meaning a
					// timestamp after the start, also counts as stale, and a limit of 0 or less
					// accepts any age.
					long loadAge = beforeLoadMillisecs - loader.lastModified;
					if (maxAgeMillisecs > 0 && (loadAge < 0 || loadAge > maxAgeMillisecs)) {
						// Data is old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the load before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty name, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String fname) {
		Intent broadcast;
		if (null != playlistToSave && null != fname && !"".equals(fname)) {
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (null == loader)
				return;
			try {
				loader.save(this, fname);
				setStatus(PlaylistStatus.SAVED);
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fname);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fname, null);
	}

	/**
	 * commit writes synchronously, so the stored status is already current for getStatus callers
	 * when this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (null != prefEditor) {
				prefEditor.putString("STATUS", status.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until some instance has stored a status; after that, the stored name is
	 * mapped back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit LOAD request for this service; a max age of 0 turns off the staleness
	 * check, so any file that loads is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null,
			ctx, Audio597767_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Always includes the current status name; the file name and id are added only when they are
	 * not null, so receivers must allow for either to be missing.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (null != playlistId)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.example.LaguSaredonaKuburanBand.Audio597767.PlaylistManager.";
}
