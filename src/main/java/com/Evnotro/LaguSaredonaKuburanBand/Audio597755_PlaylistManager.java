/*
 * Runs as an IntentService: each start intent is handled on its worker thread in onHandleIntent,
 * which loads a playlist file, expands the current playlist from four string-array resources, or
 * saves the current playlist, depending on the action. Results go out as local broadcasts carrying
 * the filename, the playlist id and the status name. The in-memory playlist lives in a static
 * field, which the loaded and expanded broadcasts replace. Status is held in a volatile field and
 * mirrored into private shared preferences so the static helpers can read it from any context.
 * Cancel intents are acted on in onStartCommand, so they can reach a loader or expander that is
 * already running.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists outside the user interface thread and
// reports the results through local broadcasts.

public class Audio597755_PlaylistManager extends IntentService
{

	// Actions
	private static final String ACTION_LOAD = "com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.action.LOAD";
	/**
	 * Every ACTION_ and BROADCAST_ string begins with the text returned by getActionPrefix; the
	 * EXTRA_ strings do not.
	 */
	private static final String ACTION_EXPAND = "com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.action.CANCEL";

	// Extras.
	private static final String EXTRA_FILENAME = "com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME";
	/**
	 * Read with a default of one day when absent; zero or less turns the
	 * age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource-id extras read as 0 when absent and go straight into getStringArray during
	 * an expand.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only together with the filename extra, which names the file the expanded playlist
	 * is saved to.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcasts.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.ERROR";

	// The currently loaded playlist is stored here.
	private static Playlist currentPlaylist = null;

	// Cancellation is preformed using this flag.
	private volatile boolean cancelled = false;

	// Local notifications are made internally to coordinate threads within
	// our own app.
	private LocalBroadcastManager localBroadcastManager = null;

	// Status, and loader and expander kept here for canceling them.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save (loader) and each expand (expander), and kept in fields so
	 * that onStartCommand and onDestroy can reach the one in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio597755_PlaylistManager()
	{
		super("Audio597755_PlaylistManager");
	}
	
	// Sets the current in-memory playlist.
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so it is shared by every instance; broadcastPlaylistLoaded and
		// broadcastPlaylistExpanded overwrite it as well.
		currentPlaylist = playlist;
	}

	// Returns the current in-memory playlist with no parsing needed.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Setup class members for local notifications within our app that let
		// callers know when loading, saving or expanding is complete.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is stopped unless the status is SAVING, so a save in progress is left to
		// finish when the service is destroyed; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			// This fully stops loading if we are loading.
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					// The loader is stopped by setting its stopMode field rather than by calling a
					// method.
					playlistLoader.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();			
			// onStartCommand runs on the main thread while onHandleIntent jobs wait in a queue, so
			// a cancel handled here can reach a running job; the cancel intent still goes to super
			// and is ignored when onHandleIntent reaches it.
			if (ACTION_CANCEL.equals(action))
			{
				// The flag stays set for the rest of this instance, so queued load and expand
				// intents also end as cancelled.
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels whichever loader or
				// expander is still pending or running.
				stopSelf();
			}
		}
		
		return(super.onStartCommand(intent, flags, startId));		
	}
	
	// Everything here is performed outside the main application thread.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// == Load in this JSON playlist ==
			if (ACTION_LOAD.equals(action))
			{
				// ** Loading **
				setStatus(PlaylistStatus.LOADING);				

				// == Get filename ==
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// == Get max age ==
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// == Check incoming values ==
				if ((filename == null) || ("".equals(filename)))
				{
					// The status is set before broadcastError because that method copies
					// status.name() into the intent.
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(filename, null);
					return;
				}

				// == Read in persistent playlist in supplied filename ==
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// == Cancel? ==
				if ((cancelled) ||
					((playlistLoader != null) && (playlistLoader.isCancelled())) ||
					((playlistExpander != null) && (playlistExpander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);					
					broadcastError(filename, null);
				}
				else
				{
					// A null playlist sends the not-loaded broadcast, whose status tells receivers
					// why, for example NOT_FOUND or STALE.
					if (playlist != null)
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						broadcastPlaylistNotLoaded(filename);
					}
				}

			}
			// == Expand this XML playlist element array ==
			else if (ACTION_EXPAND.equals(action))
			{
				// ** Expanding **
				setStatus(PlaylistStatus.EXPANDING);				
				boolean saveAfterExpanding = false;

				// == Start from the current playlist ==
				final Playlist startingPlaylist = currentPlaylist;

				if (startingPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, null);
					return;
				}

				final String startingPlaylistId = startingPlaylist.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);

				// Saving needs both the flag and a non-empty filename; a null filename passes this
				// test and is then rejected by savePlaylist with ERROR_SAVING.
				if ((!"".equals(saveAfterExpandingFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				{
					saveAfterExpanding = true;
				}

				// == Expand this XML playlist element array ==
				Playlist playlist = null;
				// Checked before the expander is built, so a cancel that arrived earlier skips the
				// resource reads and the expansion.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError((String) null, startingPlaylist.id);
					return;
				}
				else
				{
					if (startingPlaylist != null)
					{
						final Resources r = getResources();
						if (r != null)
						{
							// The new expander is stored in the field before expand runs, so a
							// cancel from onStartCommand or onDestroy can reach it during the
							// expansion.
							playlistExpander = new Playlist.PlaylistExpander(startingPlaylist.id, startingPlaylist.title);
							if (playlistExpander != null)
							{
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);

								// Carry the starting playlist's attributes over.
								final Playlist.PlaylistExpander expander = playlistExpander;
								// The expander is built only from id and title, so the remaining
								// attributes of the starting playlist are copied across here.
								expander.description = startingPlaylist.description;
								expander.imageUrl = startingPlaylist.imageUrl;
								expander.author = startingPlaylist.author;
								expander.link = startingPlaylist.link;

								playlist = expander.expand(files,
														   titles,
														   descriptions,
														   trackTypes).build();
							}
						}
					}
				}

				// == Cancel? ==
				if ((playlistExpander != null) && (playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError((String) null, startingPlaylistId);
				}
				else
				{
					if (playlist != null)
					{
						// Order: status EXPANDED, AudioService told with the starting playlist,
						// then the broadcast makes the expanded playlist current; a following save
						// leaves the status at SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);						
						AudioService.onPlaylistExpanded(startingPlaylist);
						broadcastPlaylistExpanded(playlist);

						if (saveAfterExpanding)
						{
							// The expanded playlist is passed directly, not read back from the
							// static field.
							savePlaylist(playlist, saveAfterExpandingFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);						
						broadcastError((String) null, startingPlaylistId);
					}
				}

			}
			// == Save in this JSON playlist ==
			else if (ACTION_SAVE.equals(action))
			{
				// ** Saving **
				setStatus(PlaylistStatus.SAVING);				

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment; a null playlist or missing
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Ignore here, onStartCommand handles them.
			}
		}

		return;
	}

	// == Read in persistent playlist in supplied filename ==
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			long lastModified, now;
			try
			{
				// == Get loader start time ==
				now = System.currentTimeMillis();

				// == Read in persistent playlist in supplied filename ==
				playlistLoader.load(this, filename);
	
				// == Cancel? ==
				if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed()))
				{
					return (null);
				}
	
				// == Check file age ==
				lastModified = playlistLoader.lastModified;
				// With a one-day limit of 86,400,000 ms, a file modified two days earlier gives a
				// delta of 172,800,000, so it is STALE; a modification time later than now gives a
				// negative delta and is also STALE; a limit of 0 skips the check.
				long delta = now - lastModified;
				if ((maxAgeMillisecs > 0) && ((delta < 0) || (delta > maxAgeMillisecs)))
				{
					// Too old.
					setStatus(PlaylistStatus.STALE);					
					return(null);
				}

	
				// == Build the playlist from the loaded data ==
				playlist = playlistLoader.createPlaylist(this);
				// FRESH is set only after createPlaylist has returned.
				setStatus(PlaylistStatus.FRESH);				
				
				// AudioService hears of the new playlist before the caller sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
 			catch (FileNotFoundException e)
			{
				// Do not whine if the file does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);				
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}

		return (playlist);
	}

	// == Write out persistent playlist to supplied filename ==
	private void savePlaylist(Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);		
		// Building the loader around the playlist also replaces the field, and the SAVING status
		// set above makes onDestroy leave this loader running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
		{
			return;
		}

		// == Write out JSON playlist ==
		try
		{
			// SAVED and the saved broadcast follow only when save returns without an exception.
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
		}

		return;
	}

	private void setStatus(PlaylistStatus status)
	{
		// commit writes synchronously, so a getStatus call made right afterwards sees the new
		// value.
		this.status = status;
		// This preference file name must match the one read in getStatus.
		final SharedPreferences prefs = getSharedPreferences("com.Evnotro.LaguSaredonaKuburanBand.Audio597755.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status from preferences rather than the instance field, so it works from any
	 * context without a service instance.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Evnotro.LaguSaredonaKuburanBand.Audio597755.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// The stored string is always written by setStatus from status.name(), so valueOf
			// finds the matching constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return(status);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return(getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// ==================================================================
	//                          PUBLIC HELPERS
	// ==================================================================

	// == Create load intent ==

	// Creates the intent that loads in the supplied playlist.
	static Intent createLoadIntent(Context context, String filename)
	{
		// == Create load intent ==
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio597755_PlaylistManager.class);
		if (intent != null)
		{
			// == Filename ==
			intent.putExtra(EXTRA_FILENAME, filename);

			// == Do not check for expired files ==
			long maxAgeMillisecs = 0; // Give this a value to limit how old files can be loaded back into the application.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		}

		return (intent);
	}

	// ============================ BROADCASTS ==========================

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			if (intent != null)
			{
				intent.setAction(BROADCAST_PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				// The current playlist is replaced before the broadcast is sent, so a receiver
				// calling getCurrentPlaylist gets the new one.
				currentPlaylist = playlist;
				
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				localBroadcastManager.sendBroadcast(intent);
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			if (intent != null)
			{
				intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				// As with loading, the current playlist is replaced before receivers are notified.
				currentPlaylist = playlist;

				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(intent);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		if (filename != null)
		{
			final Intent intent = new Intent();
			if (intent != null)
			{
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
			}
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		// No broadcast is sent when the filename is null.
		if (filename != null)
		{
			final Intent intent = new Intent();
			if (intent != null)
			{
				intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Always sends a broadcast; the filename and playlist id extras are added only when they are
	 * not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		if (intent != null)
		{
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
			{
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null)
			{
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Lets receivers match every action and broadcast string of this class by prefix.
	 */
	public static String getActionPrefix()
	{
		return("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.");
	}
	
}
