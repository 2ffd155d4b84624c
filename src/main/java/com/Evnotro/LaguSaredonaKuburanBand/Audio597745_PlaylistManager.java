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

/**
 * Loads, expands and saves a playlist in the background and reports the
 * results through local broadcasts.
 *
 * A LOAD intent with a filename loads the playlist from storage and keeps it
 * as the current playlist.
 *
 * An EXPAND intent with the IDs of the String-array resources for the
 * filenames, titles, descriptions and track types expands the current
 * playlist, optionally saving it afterwards.
 *
 * A SAVE intent with a filename saves the current playlist.
 */

public class Audio597745_PlaylistManager extends IntentService {

	// PlaylistManager action and broadcast prefix.
	private static final String ACTION_PREFIX = "com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.";

	// PlaylistManager intent extra prefix.
	private static final String EXTRA_PREFIX = "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.";

	// SharedPreferences file name.
	private static final String NAME = "com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager";

	// SharedPreferences key of the stored status.
	private static final String KEY_STATUS = "STATUS";

	// Notification Intent actions.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Only CANCEL is intercepted in onStartCommand; the other actions are queued and run one at a
	 * time in onHandleIntent.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Notification intent extras.
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	// Broadcast Intent actions.
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX
			+ "broadcast.";
	private static final String ACTION_DONE_LOADED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String ACTION_DONE_NOT_LOADED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String ACTION_DONE_EXPANDED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String ACTION_DONE_SAVED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_SAVED";

	private static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX
			+ "ERROR";

	// Broadcast Intent extras
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	// The current playlist, shared between service instances.
	private static Playlist loadedPlaylist = null;

	// Current loader (if any), used to cancel loading.
	private volatile Playlist.PlaylistLoader loader;

	// Current expander (if any), used to cancel expanding.
	private volatile Playlist.PlaylistExpander expander;

	// Flag for cancelling loading.
	private volatile boolean cancelled;

	// Broadcast manager.
	private LocalBroadcastManager broadcastManager;

	// Current status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService runs onHandleIntent on one worker thread under this name, so queued intents
	 * never overlap.
	 */
	public Audio597745_PlaylistManager() {
		super("Audio597745_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Get the broadcast manager instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * A loader kept only for saving is left alone while status is SAVING, so destroying the
	 * service does not cut a save short.
	 */
	@Override
	public void onDestroy() {

		// Stop any load process, unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isRunning() || loader.isPending())) {
				loader.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Cancel any expansion process.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();

	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker, which is why
	 * cancelled, loader and expander are volatile. A CANCEL intent still goes on to the queue
	 * through super, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Interrupts a load, expand or save operation that is in
				// progress.
				cancelled = true;
				if (loader != null) {
					// Signal the loader to stop.
					loader.stopMode = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					// Signal the expander to cancel what it's doing.
					expander.cancel();
				}
				// Stop this service instance, as we've finished.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Each branch ends in exactly one broadcast: LOADED, NOT_LOADED, EXPANDED, SAVED or ERROR,
	 * with the status stored first so receivers can read it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist newPlaylist = null;
		String filename;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_IN_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename fails at once with ERROR_LOADING, without creating a
				// loader.
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Check for cancellation.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result covers NOT_FOUND, STALE, ERROR_LOADING and a failed or cancelled
				// loader; the stored status tells receivers which.
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						// Notify anyone that this result is now available.
						Intent broadcastIntent = new Intent();
						// Action for this intent.
						broadcastIntent.setAction(ACTION_DONE_LOADED);
						// Ensure everyone can get it.
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Store the latest loaded playlist statically.
						loadedPlaylist = newPlaylist;
						// Extra information about the new playlist.
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);

						// Broadcast locally.
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// no playlist loaded
					Intent broadcastIntent = new Intent();
					// Action for this intent.
					broadcastIntent.setAction(ACTION_DONE_NOT_LOADED);
					// Ensure everyone can get it.
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Assume this is the same playlist as we loaded previously.
				Playlist origPlaylist = loadedPlaylist;
				if (origPlaylist != null) {
					String playlistId = origPlaylist.id;

					// A missing extra yields 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four IDs.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, and savePlaylist then reports ERROR_SAVING
					// instead of saving.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						newPlaylist = null;
						return;
					} else {
						if (origPlaylist == null) {
							// No loaded playlist
							newPlaylist = null;
						} else {
							Resources res = getResources();
							if (res != null) {
								// Expand playlist.
								expander = new Playlist.PlaylistExpander(
										origPlaylist.id,
										origPlaylist.title);
								if (expander != null) {
									String[] filesArr = res
											.getStringArray(filesId);
									String[] titlesArr = res
											.getStringArray(titlesId);
									String[] descsArr = res
											.getStringArray(descriptionsId);
									String[] typesArr = res
											.getStringArray(trackTypesId);
									newPlaylist = expander.expand(filesArr,
											titlesArr, descsArr, typesArr)
											.build();
								}
							}
						}
					}
					// Check for cancellation.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is passed the original playlist, before loadedPlaylist
						// is replaced just below.
						AudioService.onPlaylistExpanded(origPlaylist);
						if (newPlaylist != null) {
							// Notify anyone that this result are now
							// available.
							Intent broadcastIntent = new Intent();
							// Action for this intent.
							broadcastIntent.setAction(ACTION_DONE_EXPANDED);
							// Ensure everyone can get it.
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the latest expanded playlist statically.
							loadedPlaylist = newPlaylist;
							// Extra information about the new playlist.
							// NB: there is no filename.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);

							// Broadcast locally.
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so receivers may see
						// EXPANDED and then SAVED or ERROR.
						if (saveAfterExpanding) {
							// Save to (new) file.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						// Expanding produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No loaded playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Assume this is the same playlist as we loaded previously.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null loadedPlaylist or an empty filename makes savePlaylist broadcast
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}

	}

	/**
	 * Returns a playlist only when the stored copy is fresh enough. For example, with maxAgeMillis
	 * 86400000 an age of 90000000 gives STALE and null. maxAgeMillis of 0 or less accepts any age,
	 * and a negative age, meaning a stored start time in the future, counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist newPlaylist = null;
		long loadStartTime;

		// Kept in the field so CANCEL and onDestroy can signal it from another thread.
		this.loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);

				// Check for cancellation.
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failed or cancelled loader yields no playlist here.
					return null;
				}

				// Can we return a cached result?
				long ageInMillis = loadStartTime - loader.lastModified;
				if (maxAgeMillis <= 0
						|| (ageInMillis >= 0 && ageInMillis <= maxAgeMillis)) {
					newPlaylist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Pass the loaded playlist to the audio service.
					AudioService.onPlaylistLoaded(newPlaylist);
				} else {
					// The stored playlist is too old.
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;

	}

	private void savePlaylist(Playlist p, String filename) {

		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader; onDestroy spares it only while status stays SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify anyone that this result are now
				// available.
				Intent broadcastIntent = new Intent();
				// Action for this intent.
				broadcastIntent.setAction(ACTION_DONE_SAVED);
				// Ensure everyone can get it.
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Extra information about the new playlist.
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				// Broadcast locally.
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				// fall through
				e.printStackTrace();
			}
		}
		// Reached both for invalid input and for an IOException during saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * Stored with commit, a synchronous write, so the static status checks in other components see
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Also store the status.
		SharedPreferences settings = getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(KEY_STATUS, status.name());
				settingsEditor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		if (settings != null
				&& settings.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(settings.getString(
					KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 disables the age check, so any stored playlist is accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent i = new Intent(Audio597745_PlaylistManager.ACTION_LOAD, null,
				context, Audio597745_PlaylistManager.class);
		i.putExtra(Audio597745_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio597745_PlaylistManager.EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return i;

	}

	/**
	 * The filename and playlist ID extras are added only when non-null, so receivers must allow
	 * for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		// Action for this intent.
		broadcastIntent.setAction(ACTION_ERROR);
		// Ensure everyone can get it.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// status
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets receivers build the broadcast action names, which all begin with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
