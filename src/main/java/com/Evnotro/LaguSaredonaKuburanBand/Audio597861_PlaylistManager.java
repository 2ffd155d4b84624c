/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and keeps a single static current playlist that expand and save work on. onStartCommand
 * runs on the main thread and handles cancel requests at once by flagging the loader and expander.
 * onHandleIntent then dispatches load, expand or save. Each outcome goes out as a local broadcast,
 * and each status change is stored in shared preferences so the static query helpers can read it
 * from any context. An expand needs a current playlist, which must come from an earlier successful
 * load or from setCurrentPlaylist.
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

public class Audio597861_PlaylistManager extends IntentService
{
	/**
	 *  DATA MEMBERS
	 */

	private static Playlist	currentPlaylist	=	null;


	/**
	 * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; loader also holds the writer during a save.
	 */
	private volatile Playlist.PlaylistLoader	loader		=	null;
	private volatile Playlist.PlaylistExpander	expander	=	null;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus				status		=	PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel request, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean					cancelled	=	false;

	/**
	 * Created in onCreate, which runs before any intent is handled, so every broadcast below can
	 * use it.
	 */
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;
	private static final String		PREFS					=	"com.Sampledev.LaguSaredonaKuburanBand.Audio597861.PlaylistManager";
	private static final String		STATUS_KEY				=	"STATUS";
	private static final String		ACTION_PREFIX			=	"com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.";
	private static final String		EXTRA_PREFIX			=	"com.appmaker.LaguSaredonaKuburanBand.PlaylistManager.";

	/* Actions */
	private static final String		ACTION_LOAD					=	ACTION_PREFIX + "action.LOAD";
	private static final String		ACTION_EXPAND				=	ACTION_PREFIX + "action.EXPAND";
	private static final String		ACTION_SAVE					=	ACTION_PREFIX + "action.SAVE";
	private static final String		ACTION_CANCEL				=	ACTION_PREFIX + "action.CANCEL";

	/* Broadcasts */
	private static final String		BROADCAST_PLAYLIST_LOADED		=	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String		BROADCAST_PLAYLIST_NOT_LOADED	=	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String		BROADCAST_PLAYLIST_EXPANDED		=	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String		BROADCAST_PLAYLIST_SAVED		=	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String		BROADCAST_ERROR					=	ACTION_PREFIX + "broadcast.ERROR";

	/* Extra fields */
	private static final String		EXTRA_STATUS				=	EXTRA_PREFIX + "extra.STATUS";
	private static final String		EXTRA_FILENAME				=	EXTRA_PREFIX + "extra.FILENAME";
	private static final String		EXTRA_MAX_AGE_MILLISECS		=	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String		EXTRA_PLAYLIST_ID			=	EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String		EXTRA_FILES_RES_ID			=	EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID			=	EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID	=	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID	=	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String		EXTRA_SAVE_AFTER_EXPANDING	=	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** Default max age of a saved playlist (1 day, 86,400,000 milliseconds).
	 *
	 * If the distance between the current millis timestamp and the timestamp stored in the saved
	 * file is greater than this value, the saved playlist is treated as stale and not returned.
	 */
	private static final long		DEFAULT_MAX_AGE_MILLISECS	=	86400000;



	/**
	 *  CONSTRUCTION
	 */

	public Audio597861_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio597861_PlaylistManager");
	}

	/**
	 * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE operate on without
	 * loading it from a file.
	 */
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
		broadcastManager	=	android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save also stores its writer in loader, so a loader is only marked cancelled when the
		// status is not SAVING, leaving an in-progress save alone.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** Called each time a new Intent is sent to the IntentService (through its startService method).
	 *
	 * @param intent
	 * @param flags
	 * @param startId
	 *
	 * @returns an int indicating to the OS how to handle the service after onStartCommand has returned.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because onHandleIntent runs intents in order, so a queued cancel
		// would only be seen after the current job ended. The intent still goes to super and
		// reaches onHandleIntent, which ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}



	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist		playlist =	null;
		Resources		res;
		String			action, filename, playlistId;
		int				filesResID, titlesResID, descriptionsResID, trackTypesResID;
		long			maxAgeMillisecs;
		boolean			saveAfterExpanding;
		Intent			notIntent, toBroadcast;

		if (intent != null) {
			action =	intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename				=	intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent passes 0, which turns
				// the staleness check off.
				maxAgeMillisecs			=	intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist =	loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading returns, so a playlist read while a
					// cancel arrived is discarded and reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// Only a non-null playlist becomes current and is announced with its id.
						if (playlist != null) {
							if (playlist != null) {
								toBroadcast =	new Intent();
								toBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist =	playlist;
								toBroadcast.putExtra(EXTRA_FILENAME, filename);
								toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(toBroadcast);
							}
						}
						else {
							/* The saved playlist was stale, not found or could not be read. */
							notIntent =	new Intent();
							notIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells listeners why: STALE, NOT_FOUND or ERROR_LOADING,
							// or still LOADING when the loader reported failure without throwing.
							notIntent.putExtra(EXTRA_STATUS, status.name());
							notIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist =	currentPlaylist;
				if (playlist != null) {
					playlistId				=	playlist.id;
					// Missing resource ids default to 0.
					filesResID				=	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID				=	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID		=	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID			=	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename				=	intent.getStringExtra(EXTRA_FILENAME);
					// The flag needs a non-empty file name; a null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel seen before expansion starts skips the resource work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						playlist =	null;
						return;
					}
					else if (playlist != null) {
						res =	getResources();
						if (res != null) {
							// A fresh expander per request is stored in the field so a cancel or
							// onDestroy can stop it; it only takes id and title, so description
							// and author are copied afterwards.
							expander =	new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[]	files, titles, descriptions, trackTypes;

								// Four parallel string arrays from resources describe the tracks
								// to add.
								files =			res.getStringArray(filesResID);
								titles =		res.getStringArray(titlesResID);
								descriptions =	res.getStringArray(descriptionsResID);
								trackTypes =	res.getStringArray(trackTypesResID);

								expander.description =	playlist.description;
								expander.author =		playlist.author;

								// Expanding and building yields a new Playlist object that
								// replaces the one read from currentPlaylist.
								playlist =	expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist =	null;
							}
						}
						else {
							playlist =	null;
						}
					}
					// A cancel during expansion wins over any result that was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							toBroadcast =	new Intent();
							toBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist =	playlist;
							toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(toBroadcast);
						}
						// Saving runs on the same worker thread right after the expanded
						// broadcast, so SAVED or ERROR_SAVING follows EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				}
				else {
					// Without a current playlist the error carries neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save always writes the current playlist; a null playlist or file name ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// The real cancel work was already done in onStartCommand.
				;	// do nothing
			}
		}
	}

	/**
	 *
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return a loaded Playlist, or null, if such a playlist cannot be created.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		long		now;
		Playlist	playlist =	null;

		/* Create temporary Playlist: try first to load it from "local disk". */
		loader =	new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so time spent loading does not count toward
				// the playlist's age.
				now =	System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age;

					age = now - loader.lastModified;
					// A max age of 0 or less turns the staleness check off. A timestamp later than
					// now (negative age) is treated as stale. For example, with now = 100,000,000, a
					// timestamp of 20,000,000 and the default 86,400,000 max age, the age is
					// 80,000,000 and the playlist is fresh.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only a fresh playlist is built and passed to AudioService; a stale one
						// returns null with status STALE.
						playlist =	loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException nf) {
				// A missing file gets its own NOT_FOUND status; other I/O errors become
				// ERROR_LOADING. Both return null, which leads to the not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		Intent	saved;

		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist in order to write it; storing it in the field is why
			// onDestroy checks for SAVING.
			loader =	new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set and broadcast only after save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					saved =	new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saved);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		SharedPreferences		prefs;
		SharedPreferences.Editor	editor;

		// The field is updated first, then persisted with commit, which writes synchronously, so
		// getStatus sees the new value once this returns.
		status =	newStatus;
		prefs =		getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor =	prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, so callers need no service instance; UNKNOWN is returned when no
	 * status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper host)
	{
		PlaylistStatus		status =	PlaylistStatus.UNKNOWN;
		SharedPreferences	prefs;

		prefs =				host.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			status = 		PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper host)
	{
		return (getStatus(host) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Finished states such as FRESH or EXPANDED return false, so this is only true while the work
	 * is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper host)
	{
		PlaylistStatus status;

		status =	getStatus(host);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper host)
	{
		PlaylistStatus status;

		status =	getStatus(host);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * The zero max age means any saved copy loads regardless of how old it is; pass the intent to
	 * startService.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent	intent;

		intent =	new Intent(ACTION_LOAD, null, context, Audio597861_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);		// A max age of 0 disables the staleness check.
		return intent;
	}

	/**
	 * Always includes the current status name; file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent	intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The broadcast action names are private, so receivers can only match them through this
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

}
