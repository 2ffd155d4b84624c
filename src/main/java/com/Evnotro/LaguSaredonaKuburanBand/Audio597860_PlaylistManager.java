package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Evnotro.LaguSaredonaKuburanBand.Playlist.PlaylistExpander;
import com.Evnotro.LaguSaredonaKuburanBand.Playlist.PlaylistLoader;
import com.Evnotro.LaguSaredonaKuburanBand.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handling load, expand and save requests one at a time on its worker thread,
 * reporting each outcome as a local broadcast carrying EXTRA_STATUS or the playlist ID, and
 * persisting its status to shared preferences so other components can poll it.
 */
public class Audio597860_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names share this prefix, while extras use EXTRA_PREFIX, which lacks the
	 * Audio597860 segment; callers must use the constants rather than building names by hand.
	 */
	private static final String ACTION_PREFIX = "com.sampledev.LaguSaredonaKuburanBand.Audio597860.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.sampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.";

	//
	// Intent Actions
	//

	// public actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// public broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// extras that can be put in intents by caller (intent is available in
	// onHandleIntent())
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Read as a long; a missing value defaults to 24 hours, and 0 or less disables the staleness
	 * check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Resource IDs of string arrays read at the same positions; a missing extra defaults to 0,
	 * which getStringArray cannot resolve.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is empty; a save also needs a non-null, non-empty filename.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// extras that can be read from intents we broadcast (intent is available
	// in onReceive() of Receiver passed to
	// LocalBroadcastManager.registerReceiver())
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Only the loaded, expanded and error broadcasts carry this; the not-loaded broadcast carries
	 * EXTRA_STATUS instead.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// playlist shared with the rest of the app
	private static Playlist currentPlaylist = null;

	// LocalBroadcastManager
	private LocalBroadcastManager broadcastManager;

	// current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// used to abort a load or save operation
	private volatile PlaylistLoader storage;
	// used to abort an expand operation
	private volatile PlaylistExpander builder;

	// set if we have been started with ACTION_CANCEL intent
	private volatile boolean cancelled;

	// setter and getter for static "current" playlist
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist outlives any one service instance and is shared with other
		// components in the process.
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio597860_PlaylistManager()
	{
		super("Audio597860_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// use LocalBroadcastManager to do all broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread while onHandleIntent may still be working, so work is stopped by
	 * signalling the loader and builder rather than waiting for them.
	 */
	@Override
	public void onDestroy()
	{
		// a running save is left to finish
		boolean savingCurrent = status == PlaylistStatus.SAVING;

		// is either input or output connection open?
		if (!savingCurrent && storage != null && (storage.isPending() || storage.isRunning()))
		{
			// tell the loader to stop
			storage.stopMode = LoadState.CANCELLED;
		}

		// always abort a running playlist builder
		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker thread; without this it would wait behind that work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// if this service receives an ACTION_CANCEL intent, make sure
			// that if we have anything going on in another thread (i.e.
			// loading or expanding the playlist), we wind up that work at
			// our earliest possible convenience by setting this flag which
			// is checked at various points during the work to see if we
			// have already been asked to cancel
			cancelled = true;

			if (storage != null)
			{
				// signal any currently running PlaylistLoader that it's time
				// to stop
				storage.stopMode = LoadState.CANCELLED;
			}

			if (builder != null)
			{
				// signal any currently running PlaylistBuilder that it's time
				// to stop
				builder.cancel();
			}

			// The cancel intent is still passed to super and later reaches onHandleIntent, where
			// it matches no action and does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// set status to LOADING, indicating that we are now
				// loading a playlist -- so nobody else should
				// try to do anything with the current playlist while we do
				// this
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 3600000 = 86,400,000 ms, one day; createLoadIntent always sends 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and never becomes current.
					if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					}
					else if (playlist != null)
					{
						// send local broadcast that we loaded the playlist
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// make the loaded playlist the current one
						currentPlaylist = playlist;
						// attach filename of the playlist to Intent
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						// attach ID of the playlist to Intent
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// broadcast the intent
						broadcastManager.sendBroadcast(loadedIntent);
					}
					else
					{
						// send local broadcast that we didn't load the
						// playlist
						Intent notLoadedIntent = new Intent();
						// Status here is whatever loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// all broadcast Intents get status
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						// attach filename of the playlist to Intent
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						// broadcast the intent
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// the playlist to expand is the one that is current now
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					// Captured now so error broadcasts can name the source playlist after the
					// builder has run.
					String playlistId = sourcePlaylist.id;

					// get resource IDs of the items within the playlist
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// look up the filename for saving
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// look up the "save after expanding" flag (could be missing, in
					// which case defaults to false)
					// - however, with an empty filename we are *never* saving
					boolean saveAfterExpanding = !("".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					final Playlist expandedPlaylist;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, sourcePlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else if (sourcePlaylist != null)
					{
						// create playlist builder -- keep it in a field so
						// that we can stop the current task if we are asked to
						// cancel
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before the long addTracks call so onStartCommand
							// and onDestroy can cancel it from the main thread.
							builder = new PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.title);

							if (builder != null)
							{
								// expand the playlist using the known starting
								// playlist's saved metadata
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								builder.description = sourcePlaylist.description;
								builder.author = sourcePlaylist.author;
								builder.category = sourcePlaylist.category;
								builder.imageUrl = sourcePlaylist.imageUrl;

								// expand the playlist builder
								expandedPlaylist = builder
										.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}

					// A builder left from an earlier expand may still be in this field, so its
					// cancelled state can affect this result.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Passes the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						// send local broadcast that we expanded the playlist
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// make the expanded playlist the current one
						currentPlaylist = expandedPlaylist;
						// attach ID of the expanded playlist to Intent
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						// broadcast the intent
						broadcastManager.sendBroadcast(expandedIntent);
						// save the *expanded* playlist if requested
						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast, so listeners see EXPANDED before
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or missing filename reports ERROR_SAVING.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist() is responsible for setting its own status and
				// broadcast
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	// load a playlist from the given file
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		storage = new PlaylistLoader();
		if (storage != null)
		{
			try
			{
				// Time is taken before open so slow I/O does not make the file look older.
				long nowMillis = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					long fileAgeMillis = nowMillis - storage.lastModified;
					// A negative age means the saved time is in the future, which is also treated
					// as stale. For example, with a max of 86,400,000 ms, a file saved 90,000,000
					// ms ago is STALE.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
					{
						// indicate that we were able to open the file but deemed the
						// file too old to load
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// FRESH is set even if createPlaylist returns null; the caller then
						// broadcasts not-loaded with status FRESH.
						playlist = storage.createPlaylist(this);
						// indicate we loaded the playlist from storage
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfex)
			{
				// indicate that we couldn't open the file we're
				// looking for
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				// report an error reading the file
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// save a playlist into the given file
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loader left from a load, so later cancels target this write.
			storage = new PlaylistLoader(playlist);
			if (storage == null)
			{
				return;
			}
			try
			{
				storage.save(this, filename);
				// indicate we saved the playlist
				setStatus(PlaylistStatus.SAVED);
				// send local broadcast that we saved the playlist
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// attach filename of the playlist to Intent
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				// broadcast the intent
				broadcastManager.sendBroadcast(savedIntent);
				return;
			}
			catch (IOException ioex)
			{
				// report an error writing the file
				ioex.printStackTrace();
			}
		}
		// Reached both for invalid arguments and after an IOException, so the broadcast does not
		// say which happened.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	// keep the status in a field and in shared preferences, where
	// readStatus() can find it
	private void setStatus(PlaylistStatus status)
	{
		// set local status variable
		this.status = status;

		// and record it in shared preferences
		SharedPreferences statusPrefs = getSharedPreferences(
				"com.sampledev.LaguSaredonaKuburanBand.Audio597860.PlaylistManager",
				Context.MODE_PRIVATE);
		if (statusPrefs != null)
		{
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null)
			{
				statusEditor.putString("STATUS", status
						.name());
				// commit() writes synchronously, so a readStatus call from another component sees
				// the new status once this returns.
				statusEditor.commit();
			}
		}
	}

	// read last-saved status from SharedPreferences
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(
				"com.sampledev.LaguSaredonaKuburanBand.Audio597860.PlaylistManager",
				Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			readStatus = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;
	}

	// is the playlist manager currently expanding?
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// These checks read the persisted status, which stays at its last value if the process
		// dies mid-operation.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// is the playlist manager currently loading or expanding?
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	// is the playlist manager currently saving or expanding?
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	// set up intent for loading a playlist
	// - a max age of 0 disables the staleness check, so any file found
	// gets loaded and broadcast
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
		        Audio597860_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// broadcast an error
	private void broadcastError(String filename, String playlistId)
	{
		// send local broadcast that we were unable to do something
		// with the playlist
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// all broadcast Intents get status
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// include filename if non-null
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		// include playlist ID if non-null
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// broadcast the intent
		broadcastManager.sendBroadcast(errorIntent);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
