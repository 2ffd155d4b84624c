/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. It reports each outcome as a local broadcast and records a PlaylistStatus in shared
 * preferences, which other components read through the static helpers. LOAD reads a file and
 * rejects it as stale past a maximum age, EXPAND builds a playlist from four string-array
 * resources around the current one and may save it, and SAVE writes the current playlist. CANCEL
 * is handled on the main thread so it can stop the running loader or expander.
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

public class Audio597743_PlaylistManager extends IntentService {
	/**
	 * Shared by the whole process. A successful load or expand replaces it, and EXPAND and SAVE
	 * take it as input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because the worker thread writes them while the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only CANCEL sets this. Once it is set, later LOAD and EXPAND requests in this instance
	 * report cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio597743_PlaylistManager () {
		super ("Audio597743_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Lets other components set the playlist that EXPAND and SAVE act on.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate () {
		super.onCreate ();
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}
	
	@Override
	public void onDestroy () {
		// A save in progress is left to finish, and only a pending or running load is cancelled.
		// An expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending () || loader.isRunning ()) {
					loader.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending () || expander.isRunning ()) {
				expander.cancel ();
			}
		}
		super.onDestroy ();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.action.CANCEL".equals (intent.getAction ())) {
				cancelled = true;
				if (loader != null) {
					loader.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel ();
				}
				stopSelf ();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction ();
			if ("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.action.LOAD".equals (action)) {
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME");
				// The default age limit is 86,400,000 ms, which is 24 hours. createLoadIntent
				// sends 0 instead, which turns the staleness test off.
				final long maxAgeMilliseconds = intent.getLongExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && ! "".equals (filename)) {
					final Playlist loadedPlaylist = loadPlaylist (filename, maxAgeMilliseconds);
					// A cancel seen through the flag, the loader or the expander reports
					// CANCELLED_LOADING, even when a playlist was read.
					if (! cancelled && (loader == null || ! loader.isCancelled ()) && (expander == null || ! expander.isCancelled ())) {
						if (loadedPlaylist != null) {
							broadcastPlaylistLoaded (loadedPlaylist, filename);
						} else {
							// Null means the file was stale, missing or not loaded, and the
							// current status goes with the broadcast to say which.
							broadcastPlaylistNotLoaded (filename);
						}
					} else {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					
				} else {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			} else if ("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.action.EXPAND".equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				// Expansion uses whichever playlist is current when the request is handled, not
				// when it was sent.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesRef, titlesRef, descriptionsRef, trackTypesRef;
				String filename;
				boolean saveAfterExpanding;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					filesRef = intent.getIntExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesRef = intent.getIntExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsRef = intent.getIntExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesRef = intent.getIntExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. Otherwise the extra decides, with false
					// as the default.
					saveAfterExpanding = ! "".equals (filename) ? intent.getBooleanExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					if (! cancelled) {
						if (sourcePlaylist != null) {
							final Resources resources = getResources ();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander (sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray (filesRef);
									String[] titles = resources.getStringArray (titlesRef);
									String[] descriptions = resources.getStringArray (descriptionsRef);
									String[] trackTypes = resources.getStringArray (trackTypesRef);
									expandedPlaylist = expander.expand (files, titles, descriptions, trackTypes).build ();
								}
							}
						}
					} else {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError ((String) null, playlistId);
						return;
					}
					// Checked after expand returns, so a cancel that arrived during expansion
					// throws away the result.
					if (expander != null && expander.isCancelled ()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError ((String) null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus (PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded (sourcePlaylist);
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded (expandedPlaylist);
						}
						// The save comes after the expanded broadcast, so receivers see EXPANDED
						// before either SAVED or a save error.
						if (saveAfterExpanding) {
							savePlaylist (expandedPlaylist, filename);
						}
					} else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError ((String) null, playlistId);
					}
				} else {
					// There is no current playlist, so the error carries neither a filename nor an
					// id.
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError ((String) null, (String) null);
				}
			} else if ("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.action.SAVE".equals (action)) {
				setStatus (PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME");
				savePlaylist (playlist, filename);
			}
		}
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh enough. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING where one of those applies.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		// Stored in the field before loading so that onStartCommand and onDestroy can cancel it in
		// the middle of a load.
		loader = new Playlist.PlaylistLoader ();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis ();
				loader.load (this, filename);
				if (! loader.isCancelled () && ! loader.hasFailed ()) {
					// Age is measured from when this load started. With start 1,000,000 and
					// lastModified 900,000, age is 100,000 ms, which is fresh under 86,400,000. A
					// file modified after start gives a negative age and counts as stale whenever
					// a limit is set.
					long age = start - loader.lastModified;
					if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
						setStatus (PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Writes the playlist through a new loader and broadcasts SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals (filename)) {
			setStatus (PlaylistStatus.SAVING);
			// Replaces the loader field. While the status is SAVING, onDestroy leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader != null) {
				try {
					loader.save (this, filename);
					setStatus (PlaylistStatus.SAVED);
					broadcastPlaylistSaved (filename);
					// The early return keeps success from falling through to the error broadcast
					// below.
					return;
				} catch (IOException e) {
					e.printStackTrace ();
				}
			}
		}
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}
	
	private void broadcastPlaylistLoaded (Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent ();
			intent.setAction ("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so receivers that call getCurrentPlaylist get the newly
			// loaded playlist.
			currentPlaylist = playlist;
			intent.putExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast (intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded (String filename) {
		final Intent intent = new Intent ();
		intent.setAction ("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// The status name lets the receiver tell a stale file from a missing or unreadable one.
		intent.putExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.STATUS", status.name ());
		intent.putExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast (intent);
	}
	
	private void broadcastPlaylistExpanded (Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent ();
			intent.setAction ("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so receivers read the expanded playlist.
			currentPlaylist = playlist;
			intent.putExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast (intent);
		}
	}
	
	private void broadcastPlaylistSaved (String filename) {
		final Intent intent = new Intent ();
		intent.setAction ("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast (intent);
	}
	
	private void broadcastError (String filename, String playlistId) {
		final Intent intent = new Intent ();
		intent.setAction ("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// The status is always sent, but filename and id only when non-null. Load and save errors
		// therefore carry a filename, and expand errors carry a playlist id.
		intent.putExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.STATUS", status.name ());
		if (filename != null) {
			intent.putExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast (intent);
	}
	
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		// Stored with commit, which writes synchronously, so getStatus called from another
		// component sees the new value at once. The field keeps the same value for this instance's
		// broadcasts.
		final SharedPreferences prefs = getSharedPreferences ("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null) {
				editor.putString ("STATUS", status.name ());
				editor.commit ();
			}
		}
	}
	
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences ("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager", MODE_PRIVATE);
		// With no stored value the answer is UNKNOWN, as it is before any request has run.
		if (prefs != null && prefs.contains ("STATUS")) {
			status = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
		}
		return status;
	}
	
	static boolean isExpanding (ContextWrapper context) {
		return getStatus (context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusyLoading (ContextWrapper context) {
		final PlaylistStatus status = getStatus (context);
		// EXPANDING counts as busy for both loading and saving, since an expand may end with a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving (ContextWrapper context) {
		final PlaylistStatus status = getStatus (context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent (Context context, String filename) {
		final Intent result = new Intent ("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.action.LOAD", null, context, Audio597743_PlaylistManager.class);
		result.putExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 skips the staleness test, so the file loads however old it is.
		result.putExtra ("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/**
	 * Every action and broadcast string starts with this prefix, but the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix () {
		return "com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.";
	}
}
