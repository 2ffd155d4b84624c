/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the loaded playlist with track data from string-array resources, and saving it back to
 * a file. Each step records its progress as a PlaylistStatus, both in a field and in shared
 * preferences, so the static helpers such as getStatus can report it from any context after this
 * service has stopped. Results and failures go out as local broadcasts carrying the filename,
 * playlist id or status name. The static loadedPlaylist is shared by the three actions, so expand
 * and save act on whatever the last load or expand left there. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it sets the cancelled flag and stops the running loader
 * or expander.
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

public class Audio597749_PlaylistManager
	extends IntentService
{
	/**
	 * Ends in a dot: actions, broadcasts and extras append a suffix, while setStatus and getStatus
	 * drop the dot to name the preferences file.
	 */
	public static String getActionPrefix() { return "com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager."; }
	
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this instance, which the IntentService stops once its queue
	 * is empty; a later EXPAND or SAVE in a new instance still finds it.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist p) { loadedPlaylist = p; }
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the worker thread and cancelled from the main thread in onStartCommand and onDestroy,
	 * so these fields are volatile; cancelled is only ever set to true.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio597749_PlaylistManager() {
		super("Audio597749_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is writing the file and is left to finish; the expander is
		// cancelled in any state.
		if (status != PlaylistStatus.SAVING 
			&& loader != null 
			&& (loader.isPending() || loader.isRunning()))
		{
			loader.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null 
			&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
        super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
    	if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent would only see it after the queued
			// work ends; the intent still goes to super and is queued, where it does nothing.
			if ((Audio597749_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (loader != null) loader.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
    	}
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING; a null name leaves
				// the FILENAME extra out of the error broadcast.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading while a cancel arrived is dropped rather than stored.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						loadedPlaylist = playlist;
						if (loadedPlaylist != null) 
						{
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", filename);		
							broadcast.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// No playlist: the status set in loadPlaylist, such as STALE or NOT_FOUND,
						// is sent so receivers can tell why.
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.STATUS", status.name());		
						broadcast.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", filename);		
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} 
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist kept from the last load or expand; with none,
				// the branch at the end reports ERROR_EXPANDING without an id.
				playlist = loadedPlaylist;
				String playlistID = null;
				if (playlist != null) 
				{
					playlistID = playlist.id;
					// All four IDs must name string-array resources; the default 0 is not a
					// resource ID.
					int filesResID = intent.getIntExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME");		
					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? 
						false 
						: intent.getBooleanExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before expansion returns here, so none of the
					// broadcasts below are sent.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// Kept in the field so a CANCEL or onDestroy on the main thread can
							// stop it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = r.getStringArray(filesResID);
								String[] titles = r.getStringArray(titlesResID);
								String[] descriptions = r.getStringArray(descriptionsResID);
								String[] trackTypes = r.getStringArray(trackTypesResID);
								// copy all basic
								expander.description = playlist.description;
								// The four arrays are handed to expand together, and build returns
								// the new playlist that replaces the local reference.
								playlist = expander
									.expand( // add track data
										files,
										titles,
										descriptions,
										trackTypes)
									.build(); // expand
								
							}
							else playlist = null;
						}
						else playlist = null;				
					}	
					// Checked after build, so a cancel during expansion discards the result even
					// if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (playlist != null) 
						{
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing loadedPlaylist here lets a later SAVE or EXPAND use the
							// expanded playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saves under the same filename; on success a PLAYLIST_SAVED broadcast
						// follows PLAYLIST_EXPANDED.
						if (saveAfterExpanding)	savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) 
			{
				// With status SAVING, onDestroy leaves the loader running so the write can finish.
				setStatus(PlaylistStatus.SAVING);
				playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME");		
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				
			}
		}
	}	
	
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) 
	{
		Playlist result = null;
		// Stored in the field before load so a cancel from the main thread can set its stopMode
		// while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so time spent reading does not add to the
				// file's age.
				long currentTimeInMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					result = null;
				}
				else 
				{
					long elapsedTimeInMillisecs = 
						currentTimeInMillisecs 
							- loader.lastModified;
					// A max age of 0 or less turns the age check off; createLoadIntent passes 0. A
					// negative age, from a modified time in the future, also counts as stale. With
					// the default of one day, a file saved 25 hours ago is refused.
					if(maxAgeInMillisecs > 0 
						&& (elapsedTimeInMillisecs < 0 
							|| elapsedTimeInMillisecs > maxAgeInMillisecs)) {
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only a fresh file becomes a playlist; AudioService is told before the
						// caller stores it and broadcasts.
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} 
			catch (FileNotFoundException e) { 
				// A missing file gets its own status, NOT_FOUND, and no stack trace, unlike other
				// read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) { 
				e.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) 
	{
		// A null playlist or a null or empty filename skips the write and falls through to the
		// ERROR_SAVING broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A loader built from the playlist does the writing; storing it in the field lets
			// onDestroy see it, though it leaves it running while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) 
			{
				try { 
					loader.save(this, filename); 
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", filename);		
					broadcastManager.sendBroadcast(broadcast);
					// Returning skips the error path below; an IOException falls through to it
					// after printing the trace.
					return;
				}
				catch (IOException e) { 
					e.printStackTrace(); 
				}	
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus s) 
	{
		status = s;
		SharedPreferences preferences = 
				getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length()-1),Context.MODE_PRIVATE);
		if (preferences != null) 
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", s.name());
				// commit writes before returning, so a getStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until some status has been stored; a stored status stays after the service
	 * stops.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =	context
			.getSharedPreferences(
				getActionPrefix().substring(0,getActionPrefix().length()-1),
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(
				preferences.getString(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both helpers read the stored status, so they reflect the last step the service recorded,
	 * even from another component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING 
		|| status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit class makes the intent go only to this service; the data URI is null.
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
		        null, context, Audio597749_PlaylistManager.class);
		intent.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private void broadcastError(String filename, String playlistID) 
	{
			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Sends the current status; filename and playlist id are added only when not null.
			broadcast.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.STATUS", status.name());
			if (filename != null) 
			{
				broadcast.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", filename);		
			}
			if (playlistID != null) 
			{
				broadcast.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.PLAYLIST_ID", playlistID);		
			}
			broadcastManager.sendBroadcast(broadcast);
	}
}
