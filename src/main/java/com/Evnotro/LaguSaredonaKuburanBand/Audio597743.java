package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for every control-bar button and as the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistAdapter passes this activity as the adapter's
 * first three arguments.
 */
public class Audio597743 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown in the RecyclerView. It is replaced wholesale when the playlist manager
	 * reports a loaded or expanded list, and by the service's own instance when onServiceConnected
	 * finds the same playlist there. It stays null until one of those paths or onCreate builds it,
	 * so most readers check it first.
	 */
	private Playlist playlist;

	private static boolean shuffleModeOptionsEnabled = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Muted swatch colour from the toolbar image; only set when onToolbarSwatchReady receives a
	 * real colour, and then painted behind the control bar.
	 */
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means nothing in flight. It holds the sound type (1 ringtone, 2 notification, 3 alarm),
	 * which is also used as the Android permission request code so onRequestPermissionsResult can
	 * switch on it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this holds the playlist index of the chosen track, which setAsRingtone
	 * later reads as a position; it must survive the trip through the settings screen or
	 * permission dialog and is reset to -1 once handled or declined.
	 */
	private int pendingPermissionCode = -1;

	/**
	 * The last text given to setTrackTitleText, kept even when the title view is missing; several
	 * places compare it with the "no track" string to decide whether the title may be overwritten,
	 * and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * Read from podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so quick taps on shuffle or repeat replace the message
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Default tint until applyThemeColors resolves the toolbar text colours; themeColor paints
	 * active controls and themeColorAlt the inactive shuffle and repeat indicators.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeColorAlt = 0xDFFFFFFF;


	/**
	 * True when the track resources need the playlist-manager service; it gates saving in onStop
	 * and reloading in onRestart, and is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh plays track 0 and clears it;
	 * onCreate always starts it as false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is about to be
	 * recreated, and cleared on every onPause.
	 */
	private boolean activityRetained;

	// "Refresh" option menu item:
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the refresh item stays in the options menu; set only for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Taken from the binder in onServiceConnected; null before the first connection and after
	 * onDestroy, so every use is null-checked.
	 */
	private AudioService audioService;

	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called until onStop; onStop unbinds only when it is set,
	 * and onStart skips binding while it is set.
	 */
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;

	/**
	 * Flipped on every blink tick to alternate the current-time view between shown and hidden.
	 */
	private boolean blinkVisible = false;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created with the activity on the main thread, so work posted to it from track-info callbacks
	 * runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop so its background scan stops when the screen is no longer
	 * visible.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ItemLoader cacheListener;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;  // current screen rotation

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
	 * by onServiceConnected or refreshPlaylistAdapter and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	// Track info:
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, saved with the instance state and reapplied
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Track whose info is being fetched; saved as a Parcelable so a recreated activity knows a
	 * fetch was running, and cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch, so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask currentTask;
	/**
	 * A live stream URI that isNewHtml compares against; when a stream's URI equals it,
	 * onPrepareDialog shows the info without starting a metadata fetch. volatile so a write from
	 * another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the info dialog is meant to be shown; onPrepareDialog fills the dialog only when
	 * it is set, and OK or cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * Theme index computed once in onCreate; passed to AppThemeHelper.getAppName when share text
	 * falls back to the app name.
	 */
	int listColorSeed = -1;

	/**
	 * Reconciles, off the UI thread, the cache service's per-track records with the files on disk
	 * and with what the audio service is playing, and returns whether any record changed so
	 * onPostExecute redraws the list once rather than per track.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Back reference through which doInBackground reads the playlist, both services and
		 * isCachedFileAvailable; it must be set before execute.
		 */
		Audio597743 activity;

		@Override
		protected final Object doInBackground(Object[] objectArray)
		{
			boolean itemsChanged = false;
			Playlist localPlaylist = activity.playlist;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (localPlaylist != null && activity.cacheService != null)
			{
				// Read once per run, so a settings change during the scan takes effect on the next
				// run.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean playlistCachingEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// True only when the audio service holds this same playlist; playback statuses
					// are touched only then.
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// A placeholder item stands in for "no current track" when the service plays
					// another playlist, so isSameAs always has something to compare with.
					AudioItem currentTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					// isCancelled is checked on every pass, so cancel(true) from onStop ends the
					// scan between tracks.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem track = activity.playlist.getItem(trackIndex);
						if (track != null)
						{
							String mediaUri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);

							if (activity.cacheService.hasCacheItem(mediaUri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUri);

								if (cacheItem.downloaded)
								{
									// The record claims a downloaded file, but caching is off or
									// the file is gone, so the flag is cleared.
									if (!(cachingEnabled && activity.isCachedFileAvailable(mediaUri)))
									{
										activity.cacheService.setDownloadedFlag(mediaUri, false);
										itemsChanged = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// The status says DOWNLOADED while the flag is unset: the flag
									// is set if the file really exists, otherwise the status drops
									// back to NONE; a change is recorded either way.
									if (cachingEnabled && activity.isCachedFileAvailable(mediaUri))
									{
										activity.cacheService.setDownloadedFlag(mediaUri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(mediaUri, CacheItem.Status.NONE);
									}
									itemsChanged = true;
								}

								// The status is read from the record fetched above, after any
								// corrections made on it.
								CacheItem.Status cacheStatus = cacheItem.status;
								if (playlistCachingEnabled && cacheStatus == CacheItem.Status.QUEUED)
								{
									// Queued tracks start downloading when automatic download is
									// enabled, except live streams and items that report they
									// cannot be downloaded.
									if (track.isDownloadable() && !track.source.isLiveStream())
									{
										activity.cacheService.downloadFile(track.uri);
									}
								}
								else if ((cacheStatus == CacheItem.Status.PLAYING ||
										cacheStatus == CacheItem.Status.STREAMING) && !(playlistActive && isCurrentTrack))
								{
									// A track still marked as playing or streaming that is not the
									// service's current track of this playlist is demoted to
									// STOPPED, removing stale markers left after playback moved
									// on.
									activity.cacheService.setItemStatus(mediaUri, CacheItem.Status.STOPPED);
									itemsChanged = true;
								}
							}

							// The current track's status is then written from the service's live
							// state; a stopped service leaves it unchanged.
							if (playlistActive && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(mediaUri, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(mediaUri, CacheItem.Status.PLAYING);
									}
									itemsChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(mediaUri, CacheItem.Status.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service only the downloaded flag and DOWNLOADED status are
					// reconciled; playback statuses are left alone.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem track = activity.playlist.getItem(trackIndex);
						if (track != null)
						{
							String mediaUri = track.uri;
							if (activity.cacheService.hasCacheItem(mediaUri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUri);
								if (cacheItem.downloaded)
								{
									if (cachingEnabled && activity.isCachedFileAvailable(mediaUri))
									{
										// Flag and file agree, so nothing changes and itemsChanged
										// stays as it was.
										continue;
									}
									activity.cacheService.setDownloadedFlag(mediaUri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										// Records neither flagged nor DOWNLOADED need no
										// correction here.
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(mediaUri))
									{
										activity.cacheService.setDownloadedFlag(mediaUri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(mediaUri, CacheItem.Status.NONE);
									}
								}
								itemsChanged = true;
							}
						}
					}
				}
			}
			// Boxed to Boolean because the task is declared with raw Object types; onPostExecute
			// casts it back.
			return itemsChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object objectValue)
		{
			Boolean changedFlag = (Boolean) objectValue;

			// A cancelled task skips the redraw; redraw happens only when something changed and
			// the list view exists.
			if ((!isCancelled()) && changedFlag && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" parent key.
		return Audio597743.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The class names of possible parent screens come from an array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio597743_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class sets the content view and toolbar, so views are looked up only after this
		// call.
		super.onCreate(savedInstanceState);
		boolean restoredTrackInfo;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio597743_activity_title);
		// The control bar is inflated from a stub; with -1 (View.NO_ID) as inflated id the
		// inflated root keeps the id from its own layout instead of taking the stub's.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields and looked up only when still null, so
		// updatePlayPauseButtons can reuse them later.
		if(playButton == null)
		{
		  playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
		  pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) repeatButton.setOnClickListener(this);


		// The layout is expected to contain the recycler; setHasFixedSize tells it adapter changes
		// do not resize the view itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The theme index is computed only once per instance.
		if(listColorSeed == -1)
		{
			listColorSeed = AppThemeHelper.getThemeIndex(this);
		}

		if(savedInstanceState != null)
		{
			// restoredTrackInfo starts from the saved flag and is forced true below when a fetch
			// was still pending, which later makes the playlist load with a zero maximum age.
			restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrack != null) restoredTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			String text = savedInstanceState.getString("StatusText");
			// Restores the title through setTrackTitleText so statusText is restored too.
			if(text != null) setTrackTitleText(text);
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoredTrackInfo = false;
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// -1 when the extra is missing, which means no automatic playback.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is busy loading, a load is already in flight and its broadcast will
		// deliver the list, so no second load is started.
		if(false == Audio597743_PlaylistManager.isBusyLoading(this))
		{
			boolean expandable = Playlist.isExpandable(this, R.array.Audio597743_track_types, R.array.Audio597743_track_files);
			playlistExpandable = expandable;
			if(expandable)
			{
				needRefreshAction=true;
				long maxAgeMillis;
				// The age limit is 0 instead of 86400000 (24 × 60 × 60 × 1000 ms, one day) when
				// the info dialog was showing or being fetched.
				if(showingTrackInfo || restoredTrackInfo) maxAgeMillis = 0L;
				else maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A non-expandable list is built at once from the four array resources, with the
				// saved shuffle and repeat modes and the class name as id, the same id
				// expandPlaylist gives its list.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.folder = "Audio597743/playlist_1037992_245788_597743";
				Playlist.PlaylistExpander listBuilder = playlistBuilder.addTracks(this, R.array.Audio597743_track_files, R.array.Audio597743_track_titles, R.array.Audio597743_track_descriptions, R.array.Audio597743_track_types);
				listBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				listBuilder.shuffleMode = shuffleMode;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				listBuilder.repeatMode = repeatMode;
				String name = getClass().getName();
				listBuilder.id = name;
				Playlist playlist = listBuilder.build();
				this.playlist = playlist;
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the flags are recomputed; after recreation they were already
			// restored from the bundle.
			if(savedInstanceState == null)
			{
				boolean playlistExists = Playlist.isExpandable(this, R.array.Audio597743_track_types, R.array.Audio597743_track_files);
				playlistExpandable = playlistExists;
				needRefreshAction=playlistExists;
			}
			boolean bgExpanding = Audio597743_PlaylistManager.isExpanding(this);
			// An expansion already running in the manager gets the refresh spinner back.
			if(bgExpanding)
			{
				startRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this,ad);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to resolve the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * textColor -1 means resolve from the toolbar theme, any other value is used as is; since
	 * opaque white (0xFFFFFFFF) also equals -1, passing white triggers the lookup. themeColorAlt
	 * is the theme's secondary text colour with themeColor as fallback. Views missing from the
	 * layout are skipped.
	 */
	private void applyThemeColors(int textColor)
	{
		if(textColor == -1)
		{
			int toolbarBase = ThemeUtils.resolveToolbarThemeRes(this, R.attr.toolbar_theme);
			// When the toolbar theme attribute cannot be resolved, themeColor keeps its previous
			// value.
			if(toolbarBase != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarBase));
			}
		}
		else
		{
			themeColor = textColor;
		}
		themeColorAlt = themeColor;
		int theme = ThemeUtils.resolveToolbarThemeRes(this, R.attr.toolbar_theme);
		if(theme != 0)
		{
			themeColorAlt = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		play = (ImageView) findViewById(R.id.pause);
		if(play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
			if(text != null) {
				text.setTextColor(themeColor);
			}
		TextView txtCurrent = (TextView) findViewById(R.id.time_current);
		if(txtCurrent != null) {
			txtCurrent.setTextColor(themeColor);
		}

		play = (ImageView) findViewById(R.id.prev);
		if(play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		play = (ImageView) findViewById(R.id.next);
		if(play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView) findViewById(R.id.indicator_shuffle);
		if(play != null) {
			play.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
		}

		play = (ImageView) findViewById(R.id.indicator_repeat);
		if(play != null) {
			play.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(themeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int textColor)
	{
		// -1 means no muted swatch was found, so the background stays; the text colours are
		// reapplied in every case.
		if(mutedColor != -1)
		{
			toolbarColor = mutedColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The binder carries a reference to the service; its result is null-checked below.
			AudioService audioServiceTemp = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			audioService = audioServiceTemp;
			serviceBound = true;

			// The controls are redrawn before the playlists are compared, and the redraw only
			// enables them once this playlist is the service's.
			refreshPlayerUi();

			if(audioService != null)
			{
				// A playlist reconnected while paused starts blinking its current time again.
				if(isPlaylistActive())
				{
					AudioService.PlayerState state = audioService.getState();
					if(state == AudioService.PlayerState.Paused)
					{
						if(blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}
			}

			if(playlist != null && audioService != null)
			{
				Playlist playlistTemp = audioService.getPlaylist();
				// If the service already holds this same playlist, that instance is adopted, so
				// screen and service share one object with one current index and shuffle order; a
				// different non-empty service playlist is left alone.
				if(playlistTemp != null && playlistTemp.size() != 0)
				{
					if(playlist.isSamePlaylist(playlistTemp))
					{
						playlist = playlistTemp;
						audioService.startPosition = 0;

						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(playlistTemp);
						}
					}
				}
				else
				{
					// A service with no playlist, or an empty one, is handed this screen's list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					audioService.setAutoPlay(false);
				}

				// An index from the launching intent wins over autoPlayPending; both are cleared
				// so playback starts only once.
				if(autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					int autoPlayTrack = 0;
					playTrack(autoPlayTrack);
					autoPlayPending = false;
				}
			}

			// Indicators follow the modes stored in preferences, not the service's own values.
			Playlist.ShuffleMode mode = getShuffleMode();
			updateShuffleButton(mode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatButton(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the bound flag is cleared; serviceBinding stays set, so onStop still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The shared cache file is selected first, then this playlist's own cache file is
			// merged into it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio597743_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// The cache listener is dropped with the connection it belonged to.
			cacheListener = null;
		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start so a change made in settings applies when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Prevents a second bind while one is already made or pending; onStop clears both flags.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.audio.action.START", null, this, AudioService.class);
			int type = 0;
			// Player type 0 is sent as an extra with the bind intent.
			intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", type);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop unregisters and nulls it,
		// so the next start registers a fresh one.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.broadcast.STATE_CHANGED");
			filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.POSITION_CHANGED");
			filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.TRACK_CHANGED");
			filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}

		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs even before the service connects; with no service it shows the disabled, "no track"
		// state.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists depend on the manager: an EXPANDED status reruns the expansion, a
		// SAVED status reloads the saved file with a one-day age limit, and other statuses keep
		// the current list.
		if(playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio597743_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Scroll position and player state are stored here so they survive even when the screen is
		// not stopped cleanly afterwards.
		savePlaybackState();

		activityRetained = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The ad is loaded into the same container used in onCreate.
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, linearLayout);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved only for expandable playlists and not while the manager is already
		// saving, so two saves do not overlap.
		if(playlistExpandable)
		{
			if(!Audio597743_PlaylistManager.isBusySaving(this))
			{
				savePlaylist();
			}
		}

		// Stops the cache scan so it no longer reads fields of a screen that is out of view.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only if onStart or playTrack bound; both flags are cleared so the next onStart
		// binds again.
		if(serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}


		if(audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These cached views are dropped so the next refresh looks them up again; refreshPlayerUi
		// also rewrites the title whenever trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// A running info fetch is cancelled and pendingTrack cleared so no dialog work is left for
		// this instance.
		if(currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrack = null;

		audioService = null;
		// The paused time stops blinking with the screen.
		blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated and not finished; onPause clears the mark.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// A pending fetch is saved so a recreated activity knows it was running; the matching read
		// is in onCreate.
		if(pendingTrack != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is saved only while the dialog shows and its scroll view exists;
		// otherwise onCreate reads the default 0.
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View baseView = trackInfoView.findViewById(R.id.scrollview);
				if(baseView != null)
				{
					trackInfoScrollY = baseView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Every key written here is read back in onCreate under the same name, so renaming one
		// side breaks restoration.
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Toggles the current time view to make it blink while paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Does nothing until setCurrentTimeText has looked up the current-time view.
            if (Audio597743.this.currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after each tick, so the view alternates between shown and hidden for as
                // long as the timer runs.
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Builds a list carrying only folder, load policy, modes and id, publishes it as the manager's
	 * current playlist, then starts the EXPAND action with the four resource array ids. The
	 * manager is told to save after expanding, and its PLAYLIST_EXPANDED broadcast reaches
	 * PlaylistManagerReceiver, which adopts the result and stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio597743_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.folder = "Audio597743/playlist_1037992_245788_597743";
		Playlist.LoadPolicy policy = Playlist.LoadPolicy.AUTOMATIC;

		playlistBuilder.loadPolicy = policy;

		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		playlistBuilder.shuffleMode = shuffleMode;

		Playlist.RepeatMode repeatMode = getRepeatMode();
		playlistBuilder.repeatMode = repeatMode;

		String id = getClass().getName();
		playlistBuilder.id = id;

		Playlist playlistTemp = playlistBuilder.build();
		// The manager reads the playlist from this static slot, since the intent carries only
		// resource ids and the file name.
		Audio597743_PlaylistManager.setCurrentPlaylist(playlistTemp);

		intent.putExtra("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597743_track_files);
		intent.putExtra("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597743_track_titles);
		intent.putExtra("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597743_track_descriptions);
		intent.putExtra("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597743_track_types);
		intent.putExtra("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597743_playlist.json");
		intent.putExtra("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAction();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row index stored by savePlaybackState and handles any pending automatic playback.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio597743);
			recyclerView.setAdapter(adapter);

		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences with a mode is the activity's own preferences file, not the named file
		// that the no-argument overload below opens.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrackIndex >= 0)
			{
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

				// Automatic playback starts only if the service is stopped, or paused on another
				// playlist. Example: autoPlayTrackIndex 2 while the service is paused on this same
				// playlist gives playlistMatches true, so nothing plays and the index is still
				// reset to -1.
				if(audioService.isStopped() || (audioService.isPaused() && playlistMatches == false))
				{
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending)
			{
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && playlistMatches == false))
				{
					int autoPlayTrack = 0;
					playTrack(autoPlayTrack);
				}

				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if(position < 0)
		{
			return;
		}
		else
		{
			int clickedItem = position;
			playTrack(clickedItem);
		}

	}

	/**
	 * Selects the position in the playlist, then, only if the adapter has an item there and the
	 * service is bound, hands the playlist to the service and sends the play action with the track
	 * index.
	 */
	private final void playTrack(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}


		// The item comes from the adapter, so the position must be valid for the adapter's list,
		// not only for the field.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if(adapter != null)
		{
			item = adapter.getItem(position);
		}
		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", position);

				startService(intent);

				// Nulling the cached title view makes the next refreshPlayerUi rewrite the title
				// with the service's now-playing text.
				trackTitleView = null;

				// When not bound, the play intent is also used to bind, so the callback in
				// onServiceConnected finishes the UI update.
				if(!serviceBound)
				{
					int flags = Context.BIND_AUTO_CREATE;
					serviceBinding = true;
					bindService(intent, serviceConnection, flags);
				}
				else
				{
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Named preferences file for repeat and shuffle modes, shared by every screen that opens the
	 * same name.
	 */
	private SharedPreferences getPreferences()
	{
		String PREFS_PROFILE_NAME = "com.Tunecraft.LaguSaredonaKuburanBand.AudioActivity";
        SharedPreferences preferences = getSharedPreferences(PREFS_PROFILE_NAME, Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, stores the enum
	 * name under REPEAT_MODE with a synchronous commit, and shows userText only when it is
	 * non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String userText)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatButton(mode);

		SharedPreferences preferences = getPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				String repeatModeName = mode.name();
				editor.putString("REPEAT_MODE", repeatModeName);
				editor.commit();
			}
		}

		if(userText != null && userText.length() > 0)
		{
			showToast(userText);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String userText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE reshuffles this list right away; switching back to SEQUENTIAL
			// only changes the mode.
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if(audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();

		}

		if(audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;

			// The service's list is shuffled only when hasSameOrder reports it does not already
			// match this screen's order, so a list shared with the service is not shuffled a
			// second time.
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean differentPlaylist = true;

				if(playlist != null)
				{
					differentPlaylist = (!audioServicePlaylist.hasSameOrder(playlist));
				}

				if(differentPlaylist)
				{
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleButton(mode);

		SharedPreferences preferences = getPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				String playListModeName = mode.name();
				// Stored under PLAYLIST_MODE; getShuffleMode reads the same key back.
				editor.putString("PLAYLIST_MODE", playListModeName);

				editor.commit();
			}
		}

		if(userText != null && userText.length() > 0)
		{
			showToast(userText);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getPreferences();

		if(preferences != null)
		{
			// The stored name goes through valueOf, so a name that is not a RepeatMode constant
			// throws IllegalArgumentException; a missing key yields OFF.
			String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		// Reached only when no preferences object is returned; then the playlist's mode, the
		// service's mode, or OFF is used in that order.
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if(audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getPreferences();

		if(preferences != null)
		{
			// Missing key yields SEQUENTIAL; an unknown stored name throws from valueOf, as in
			// getRepeatMode.
			String playlistModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if(audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, falling back to 0 when none is fully visible
	 * (NO_POSITION, -1), plus the playlist's player state name and current index, all in one
	 * commit.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int adapterPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(adapterPosition == RecyclerView.NO_POSITION)
			{
				adapterPosition = 0;
			}

			int privateMode = Context.MODE_PRIVATE;
			SharedPreferences preferences = getPreferences(privateMode);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if(editor != null)
				{
					String listIndex;
					listIndex = "listIndex";
					editor.putInt(listIndex, adapterPosition);

					if(playlist != null)
					{
						String playerState;

						playerState = "playerState";

						AudioService.PlayerState status = playlist.playerState;
						String statusName = status.name();
						editor.putString(playerState, statusName);

						String currentTrack;
						currentTrack = "currentTrack";

						int trackIndex = playlist.getCurrentIndex();
						editor.putInt(currentTrack, trackIndex);
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		int menuResId = R.menu.audio_list_options_menu;

		menuInflater.inflate(menuResId, menu);

		// The share item is pinned to the toolbar with its icon; when sharing is hidden it is
		// removed from the menu.
		if(shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(showAsAction);
				if(item != null)
				{
					showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
					item.setShowAsAction(showAsAction);
					int id = R.drawable.ic_share_black_24dp;
					item.setIcon(id);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		int id = R.id.refresh;
		// The refresh item is kept only when needed, and a spinner requested before the menu
		// existed is started now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(id);

			if(startProgressWhenActionReady)
			{
				startRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(id);
		}

		// The base class finishes the menu; false is its third argument.
		boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		int id;
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if(modeItem != null)
		{
			SubMenu subMenu = modeItem.getSubMenu();
			if(subMenu != null)
			{
				// The submenu check mark follows the stored modes, recomputed each time the menu
				// is shown.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
					modeItem = subMenu.findItem(id);
				}
				else
				{
					id = R.id.shuffle_mode_on;
					modeItem = subMenu.findItem(id);
				}

				if(modeItem != null)
				{
					boolean checked = true;
					modeItem.setChecked(checked);
				}
			}

		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if(modeItem != null)
		{
			SubMenu subMenu = modeItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the "off" item.
				switch(repeatMode)
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				modeItem = subMenu.findItem(id);
				if(modeItem != null)
				{
					boolean checked = true;
					modeItem.setChecked(checked);
				}
			}
		}

		boolean result = super.onPrepareOptionsMenu(menu);
		return result;

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		int itemId = menuItem.getItemId();
		switch(itemId)
		{
			case R.id.goto_current_track:
			{
				// This item always shows the "no current track" toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Scroll state is saved before the expansion replaces the list.
				savePlaybackState();

				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat changes need a playlist; without one the item is not marked handled and
				// falls through to the base class.
				if(playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
					String toastMessage = null;
					setRepeatMode(newRepeatMode, toastMessage);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String toastMessage = null;
					setRepeatMode(newRepeatMode, toastMessage);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					String toastMessage = null;
					setRepeatMode(newRepeatMode, toastMessage);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String toastMessage = null;
				setShuffleMode(newShuffleMode, toastMessage);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String toastMessage = null;
				setShuffleMode(newShuffleMode, toastMessage);
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.share:
			{
				String html = "";
				// While the service has a track, its now-playing text is shared unless it equals
				// the "no track" string, followed by the item URI for remote items. Example: text
				// "Song" and a remote URI U give the "listening to" string for "Song", then a
				// space and U.
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0)
					{
						if(!title.equals(getString(R.string.no_track)))
						{
							html = getString(R.string.listening_to, title);
						}
					}

					AudioItem item = audioService.getCurrentItem();
					if(item != null)
					{
						if(item.isRemote())
						{
							if(html.length() > 0)
							{
								html = html + " ";
							}
							String urlString = item.uri;
							html = html + urlString;
						}
					}
				}
				else
				{
					if(playlist != null)
					{
						boolean validList = true;

						// Current index -1 means no track is selected, so nothing from the list is
						// shared.
						int current = playlist.getCurrentIndex();
						if(current == -1)
						{
							validList = false;
						}

						if(validList)
						{
							AudioItem item = playlist.getCurrentItem();
							html = buildShareText(item);
						}
					}
				}

				// With nothing else to share, the app name is wrapped in the "listening to"
				// string.
				if(html.length() == 0)
				{
					html = getString(R.string.listening_to, AppThemeHelper.getAppName(this, listColorSeed));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, html);
				startActivity(shareIntent);

				handled = true;
				break;
			}
		}

		boolean superResult = false;
		if(handled)
		{
			superResult = true;
		}
		else
		{
			superResult = super.onOptionsItemSelected(menuItem);
		}

		return superResult;
	}

	private boolean isPlaylistActive()
	{
		// True only when both exist and the service holds the same playlist; controls and
		// broadcasts are ignored otherwise.
		if(audioService != null && playlist != null)
		{
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		else
		{
			return false;
		}
	}

	/**
	 * Each entry's group id encodes its action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id is the track index, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index)
	{
		if(playlist != null)
		{
			if(playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if(item != null)
				{
					CharSequence titleText = item.title;
					contextMenu.setHeaderTitle(titleText);
					int groupId = 6;
					int order = 0;
					int titleResId = R.string.audio_context_menu_track_info;
					contextMenu.add(groupId, index, order, titleResId);
				}
				else
				{
					int titleResId = R.string.audio_context_menu_title;
					contextMenu.setHeaderTitle(titleResId);
				}

				if(ringtoneEnabled)
				{
					// The ringtone entry appears only on devices with a phone radio.
					if(hasTelephony())
					{
						int groupId = 1;
						int order = 0;
						int titleResId = R.string.audio_context_menu_ringtone;
						contextMenu.add(groupId, index, order, titleResId);
					}
				}

				if(notificationEnabled)
				{
					int groupId = 2;
					int order = 0;
					int titleResId = R.string.audio_context_menu_notification_sound;
					contextMenu.add(groupId, index, order, titleResId);
				}

				if(alarmEnabled)
				{
					int groupId = 3;
					int order = 0;
					int titleResId = R.string.audio_context_menu_alarm_sound;
					contextMenu.add(groupId, index, order, titleResId);
				}

				if(shareEnabled)
				{
					int groupId = 4;
					int order = 0;
					int titleResId = R.string.audio_context_menu_share;
					contextMenu.add(groupId, index, order, titleResId);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean result = false;
		int tag = -1;
		int menuItemId = menuItem.getItemId();

		// Item id -1 carries no track index, so such items go to the base class.
		if(menuItemId != tag)
		{
			final int itemIndex = menuItemId;
			int contextMenuId = menuItem.getGroupId();
			AudioItem item = null;
			switch(contextMenuId)
			{
				case 1:
				{
					if(ringtoneEnabled)
					{
						// With write-settings access the flow goes straight to the
						// storage-permission step; without it the user is first sent to the system
						// settings screen, and onActivityResult resumes from there.
						boolean canWrite = canWriteSettings();
						if(canWrite)
						{
							int permissionCode = 1;
							requestRingtonePermission(permissionCode, itemIndex);
						}
						else
						{
							int permissionCode = 1;
							requestWriteSettingsPermission(permissionCode, itemIndex);
						}
					}
					break;
				}
				case 2:
				{
					if(notificationEnabled)
					{
						boolean canWrite = canWriteSettings();
						if(canWrite)
						{
							int permissionCode = 2;
							requestRingtonePermission(permissionCode, itemIndex);
						}
						else
						{
							int permissionCode = 2;
							requestWriteSettingsPermission(permissionCode, itemIndex);
						}
					}
					break;
				}
				case 3:
				{
					if(alarmEnabled)
					{
						boolean canWrite = canWriteSettings();
						if(canWrite)
						{
							int permissionCode = 3;
							requestRingtonePermission(permissionCode, itemIndex);
						}
						else
						{
							int permissionCode = 3;
							requestWriteSettingsPermission(permissionCode, itemIndex);
						}
					}
					break;
				}
				case 4:
				{
					Intent shareIntent = null;
					if(shareEnabled)
					{
						if(playlist != null)
						{
							item = playlist.getItem(itemIndex);
							if(item != null)
							{
								// Share text comes from buildShareText; empty text falls back to
								// the app name.
								String html = buildShareText(item);

								if(html.length() == 0)
								{
									html = getString(R.string.listening_to, AppThemeHelper.getAppName(this, listColorSeed));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, html);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6:
				{
					if(playlist != null)
					{
						item = playlist.getItem(itemIndex);
						if(item != null)
						{
							item.source.isLiveStream();
							// The track is remembered and dialog 3 shown; onPrepareDialog for that
							// dialog starts the fetch.
							pendingTrack = item;
							showDialog(3);
						}
					}
					break;
				}
				// Builds a PLAY intent for this track and wraps it in a PendingIntent, together
				// with a second PendingIntent that loads the playlist file; each gets its own code
				// from RequestCodes.next() so the two are not treated as the same PendingIntent.
				case 11:
				{
					if(playlist != null)
					{
						item = playlist.getItem(itemIndex);
						if(item!=null && item.isDownloadable() && !item.source.isLiveStream())
						{
							Playlist targetPlaylist = playlist;
							int downloadRequestCode = RequestCodes.next();
							String title = item.title;
							Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", itemIndex);
							int type = 0;
							intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", type);
							if(targetPlaylist != null)
							{
								String id = targetPlaylist.id;
								intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_ID", id);
							}

							String id = Audio597743_PlaylistManager.getActionPrefix();
							intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_MANAGER_PREFIX", id);
							if(title != null && !title.isEmpty())
							{
								intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TITLE", title);
							}

							String filename = "Audio597743_playlist.json";

							Intent loadIntent = Audio597743_PlaylistManager.createLoadIntent(this, filename);
							int loadRequestCode = RequestCodes.next();
							int requestCode = loadRequestCode;
							PendingIntent playlistLoadIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);

							String playlistLoadIntent_name = "com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_LOAD_INTENT";
							intent.putExtra(playlistLoadIntent_name, playlistLoadIntent);

							requestCode = downloadRequestCode;
							boolean autoplay = true;
							int flags = 0;
							PendingIntent downloadPendingIntent = PendingIntent.getService(this, requestCode, intent, flags);
							if(downloadPendingIntent != null)
							{
								// With the cache service bound the download is queued directly
								// with autoplay; otherwise the cache service is started with a
								// DOWNLOAD intent carrying the same data.
								if(cacheService != null)
								{
									String downloadUri = item.uri;
									boolean canBePlayed = false;

									cacheService.enqueueDownload(downloadUri, canBePlayed, autoplay, downloadPendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									String downloadKey = "com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI";
									downloadIntent.putExtra(downloadKey, item.uri);
									downloadKey = "com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY";
									downloadIntent.putExtra(downloadKey, autoplay);
									downloadKey = "com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY_INTENT";
									downloadIntent.putExtra(downloadKey, downloadPendingIntent);
									startService(downloadIntent);
								}
							}
							else
							{
								int resId = R.string.error_unable_to_start_audio_service;
								int duration = Toast.LENGTH_LONG;

								Toast.makeText(this, resId, duration).show();
							}
						}
					}
					break;
				}
				case 12:
				{
					if(playlist != null)
					{
						item = playlist.getItem(itemIndex);
						// Plain download without autoplay, skipped for live streams and items that
						// report they cannot be downloaded.
						if(item!=null && item.isDownloadable() && !item.source.isLiveStream())
						{
							if(cacheService != null)
							{
								String downloadUri = item.uri;
								cacheService.downloadFile(downloadUri);
							}
							else
							{
								String downloadUri = item.uri;
								Intent downloadIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								String key = "com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI";
								downloadIntent.putExtra(key, downloadUri);
								key = "com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY";
								boolean autoplay = false;
								downloadIntent.putExtra(key, autoplay);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 13:
				{
					if(playlist != null)
					{
						if(cacheService != null)
						{
							item = playlist.getItem(itemIndex);
							if(item != null)
							{
								cacheService.cancelDownload(item.uri);
							}
						}
					}
					break;
				}

				case 14:
				{
					playTrack(itemIndex);
					break;
				}
				case 15:
				{
					playTrack(itemIndex);
					break;
				}
				case 16:
				{
					if(audioService != null)
					{
						if(playlist != null)
						{
							// Pause, stop and rewind act only when this playlist is in the service
							// and the chosen track is its current one.
							boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

							if(playlistActive)
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}
				case 17:
				{
					if(audioService != null)
					{
						if(playlist != null)
						{
							boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

							if(playlistActive)
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}
				case 18:
				{
					if(audioService != null)
					{
						if(playlist != null)
						{
							boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

							if(playlistActive)
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);

								int defaultOffset = 0;
								// The playing track is moved to the start and its stored progress
								// set to 0; for any other track only the stored progress is reset.
								audioService.seekTo(defaultOffset);

								if(cacheService != null)
								{
									String mediaUri = playlist.getItemUri(itemIndex);
									int storedOffset = 0;
									cacheService.setItemProgress(mediaUri, storedOffset);
								}
							}
							else
							{
								if(cacheService != null)
								{
									String mediaUri = playlist.getItemUri(itemIndex);
									int storedOffset = 0;
									cacheService.setItemProgress(mediaUri, storedOffset);
								}

							}

							boolean shouldRefresh = false;
							// The list is redrawn when the service was rewound or the cache record
							// changed.
							if(playlistActive || cacheService != null)
							{
								shouldRefresh = true;
							}

							if(shouldRefresh)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if(adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}
				case 19:
				{
					if(playlist != null)
					{
						item = playlist.getItem(itemIndex);
						if(item != null)
						{
							if(cacheService != null)
							{
								String downloadUri = item.uri;
								cacheService.deleteCachedFile(downloadUri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								String key = "com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI";
								String downloadUri = item.uri;
								deleteIntent.putExtra(key, downloadUri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default:
				{
					// Unknown groups go straight to the base class and return its result without
					// being marked handled.
					result = super.onContextItemSelected(menuItem);
					return result;
				}

			}

			result = true;
		}
		else
		{
			result = super.onContextItemSelected(menuItem);
		}

		return result;
	}


	/**
	 * requestCode is the sound type 1–3 and doubles as the Android permission request code;
	 * permissionCode is the track index. Without storage permission it asks, after a rationale
	 * dialog when the system says one is needed, and returns with the pending fields kept for the
	 * callback; with permission it sets the sound at once.
	 */
	private void requestRingtonePermission(final int requestCode, final int permissionCode)
	{
		pendingRequestCode = requestCode;
		pendingPermissionCode = permissionCode;

		String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

		int permissionCheck = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE);
			if(showRationale)
			{
				int messageId = R.string.file_save_permission_request;
				String message = getString(messageId);

				DialogInterface.OnClickListener handler = new Dialog.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton)
					{
						switch(whichButton)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
								String[] permissions = new String[]{WRITE_EXTERNAL_STORAGE};
								// The pending type is the request code, so
								// onRequestPermissionsResult lands in the matching case.
								ActivityCompat.requestPermissions(Audio597743.this, permissions, pendingRequestCode);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelHandler = new Dialog.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				};

				showConfirmDialog(message, handler, cancelHandler);

				return;
			}

			String WRITE_EXTERNAL_STORAGE_2 = "android.permission.WRITE_EXTERNAL_STORAGE";
			String[] permissions = new String[]{WRITE_EXTERNAL_STORAGE_2};
			ActivityCompat.requestPermissions(this, permissions, requestCode);
			return;
		}
		else
		{
			// Maps sound type to ringtone flags: 3 to 4 (alarm), 2 to 2 (notification), 1 to 1
			// (ringtone). Example: the alarm entry has group 3, so flags 4 reach setAsRingtone and
			// getRingtoneTypeName(4) names the alarm sound.
			switch(requestCode)
			{
				case 3:
				{
					int addFlags = 4;
					setAsRingtone(permissionCode, addFlags);
					break;
				}
				case 2:
				{
					int addFlags = 2;
					setAsRingtone(permissionCode, addFlags);
					break;
				}
				case 1:
				{
					int addFlags = 1;
					setAsRingtone(permissionCode, addFlags);
					break;
				}

			}
		}

		// Only reached after handling in place; the asynchronous branches returned early and keep
		// the pending fields.
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickHandler,
								   DialogInterface.OnCancelListener cancelHandler)
	{
		int okButtonLabel;
		okButtonLabel = android.R.string.ok;

		// Both buttons share one handler, which tells them apart by whichButton.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(okButtonLabel, clickHandler)
				.setNegativeButton(android.R.string.cancel, clickHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 3:
			{
				// Only the first grant result is checked, since a single permission was requested;
				// an empty array, as after an interrupted request, sets nothing.
				if(grantResults.length > 0)
				{
					boolean permissionGranted = false;
					int first = grantResults[0];
					if(first == PackageManager.PERMISSION_GRANTED)
					{
						permissionGranted = true;
					}

					if(permissionGranted)
					{
						int addFlags = 4;
						setAsRingtone(pendingPermissionCode, addFlags);
					}
				}
				break;
			}
			case 2:
			{
				if(grantResults.length > 0)
				{
					boolean permissionGranted = false;
					int first = grantResults[0];
					if(first == PackageManager.PERMISSION_GRANTED)
					{
						permissionGranted = true;
					}

					if(permissionGranted)
					{
						int addFlags = 2;
						setAsRingtone(pendingPermissionCode, addFlags);
					}
				}
				break;
			}
			case 1:
			{
				if(grantResults.length > 0)
				{
					boolean permissionGranted = false;
					int first = grantResults[0];
					if(first == PackageManager.PERMISSION_GRANTED)
					{
						permissionGranted = true;
					}

					if(permissionGranted)
					{
						int addFlags = 1;
						setAsRingtone(pendingPermissionCode, addFlags);
					}
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared after every result, including request codes handled by the base class.
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int permissionCode)
	{
		pendingRequestCode = requestCode;
		pendingPermissionCode = permissionCode;

		int stringId = R.string.write_settings_permission_request;
		String message = getString(stringId);

		DialogInterface.OnClickListener handler = new Dialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton)
			{
				switch(whichButton)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system write-settings screen for this package; request code 50
						// is matched in onActivityResult.
						String data_uri = "package:" + getPackageName();
						String action = "android.settings.action.MANAGE_WRITE_SETTINGS";
						Intent intent = new Intent(action);

						intent.setData(Uri.parse(data_uri));

						int REQUEST_CODE = 50;
						startActivityForResult(intent, REQUEST_CODE);
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelHandler = new Dialog.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		};

		showConfirmDialog(message, handler, cancelHandler);
	}

	private boolean canWriteSettings()
	{
		boolean result = false;

		int sdk_int = Build.VERSION.SDK_INT;
		// Before Android M write-settings access needs no runtime grant, so it counts as granted.
		if(sdk_int >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Null gives false; any other string counts as new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		boolean newHtml = false;

		if(html != null)
		{
			if(!html.equals(lastBadHtml))
			{
				newHtml = true;
			}
		}
		return newHtml;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the UI thread. With good
	 * metadata the title becomes the item title, two line separators and the song title, and the
	 * stream section lists status, listeners, peak, maximum and bitrate; artist, album and year
	 * are always blanked.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus result)
	{
		currentTask = null;
		pendingTrack = null;
		if(uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					Audio597743.this.removeDialog(3);

					boolean gotGoodInfo = false;
					if(result != null)
					{
						// Compared by identity with the object StreamStatus.empty() returns; a
						// non-null result that is not that object counts as good info.
						if(result != StreamStatus.empty())
						{
							gotGoodInfo = true;
						}
					}

					if(gotGoodInfo)
					{

						String separator = System.getProperty("line.separator");
						String metaData = "";

						String intro = result.getSongTitle();
						int introLength = intro.length();

						if(introLength > 0)
						{
							String track = item.title;
							Audio597743.this.trackTitle = track + separator + separator + intro;
						}
						else
						{
							String track = item.title;
							Audio597743.this.trackTitle = track;
						}

						// A streamStatus of 0 picks the offline text, any other value the online
						// text.
						metaData = Audio597743.this.getString(result.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
						metaData += separator;

						metaData = metaData + Audio597743.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						metaData += separator;

						metaData = metaData + Audio597743.this.getString(R.string.metadata_peak_listeners, result.peakListeners);
						metaData += separator;

						metaData = metaData + Audio597743.this.getString(R.string.metadata_max_listeners, result.maxListeners);
						metaData += separator;

						metaData = metaData + Audio597743.this.getString(R.string.metadata_bitrate, result.bitrate);

						Audio597743.this.trackShoutcast = metaData;
					}
					else
					{
						Audio597743.this.trackTitle = item.title;
						Audio597743.this.trackShoutcast = "";
					}

					Audio597743.this.trackArtist = "";
					Audio597743.this.trackAlbum = "";
					Audio597743.this.trackYear = "";
					Audio597743.this.trackDescription = item.description;
					Audio597743.this.trackInfoScrollY = 0;
					Audio597743.this.showingTrackInfo = true;
					// Dialog 2 is filled from these fields by onPrepareDialog, so the fields must
					// be set before this call.
					Audio597743.this.showDialog(2);

					String itemUri = item.uri;
					Audio597743.this.isNewHtml(itemUri);
				}
			});
		}
	}

	// Ends the wait for track info: the fetch is over, so nothing is pending any more.
	void stopProgressWait()
	{
		currentTask = null;
		pendingTrack = null;
	}

	// The info dialog opens scrolled to its top.
	void initTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	// The framework app bar needs no change while the track info dialog shows.
	void setUpActionBarForShowingTrackInfo()
	{
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result=null;
		switch(id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.track_info_dialog_title);
					builder.setView(trackInfoView);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				result = builder.create();
				break;
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next show creates it again.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(currentTask != null)
						{
							boolean mayInterruptIfRunning = true;
							currentTask.cancel(mayInterruptIfRunning);
							currentTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}

			return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
			{
				boolean show = showingTrackInfo;
				// Fills the dialog only while showingTrackInfo is set; each section's heading,
				// divider and text are shown when the value is non-empty and hidden with GONE
				// otherwise.
				if(show && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleText != null)
					{
						boolean fillText = false;
						if(trackTitle != null)
						{
							int titleLength = trackTitle.length();
							if(titleLength > 0)
							{
								fillText = true;
							}
						}

						// An empty or null title shows the "no title" string instead.
						if(fillText)
						{
							titleText.setText(trackTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					boolean fillText = false;
					if(trackArtist != null)
					{
						int artistLength = trackArtist.length();
						if(artistLength > 0)
						{
							fillText = true;
						}
					}

					if(fillText)
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null)
						{
							int visibility = View.VISIBLE;
							artistLine.setVisibility(visibility);
						}
						if(artistText != null)
						{
							artistText.setText(trackArtist);
							int visibility = View.VISIBLE;
							artistText.setVisibility(visibility);
						}
					}
					else
					{
						if(artistHeading != null)
						{
							int visibility = View.GONE;
							artistHeading.setVisibility(visibility);
						}
						if(artistLine != null)
						{
							int visibility = View.GONE;
							artistLine.setVisibility(visibility);
						}
						if(artistText != null)
						{
							int visibility = View.GONE;
							artistText.setVisibility(visibility);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					fillText = false;
					if(trackAlbum != null)
					{
						int albumLength = trackAlbum.length();
						if(albumLength > 0)
						{
							fillText = true;
						}
					}

					if(fillText)
					{
						if(albumHeading != null)
						{
							int visibility = View.VISIBLE;
							albumHeading.setVisibility(visibility);
						}
						if(albumLine != null)
						{
							int visibility = View.VISIBLE;
							albumLine.setVisibility(visibility);
						}
						if(albumText != null)
						{
							albumText.setText(trackAlbum);
							int visibility = View.VISIBLE;
							albumText.setVisibility(visibility);
						}
					}
					else
					{
						if(albumHeading != null)
						{
							int visibility = View.GONE;
							albumHeading.setVisibility(visibility);
						}
						if(albumLine != null)
						{
							int visibility = View.GONE;
							albumLine.setVisibility(visibility);
						}
						if(albumText != null)
						{
							int visibility = View.GONE;
							albumText.setVisibility(visibility);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					fillText = false;
					if(trackYear != null)
					{
						int yearLength = trackYear.length();
						if(yearLength > 0)
						{
							fillText = true;
						}
					}

					if(fillText)
					{
						if(yearHeading != null)
						{
							int visibility = View.VISIBLE;
							yearHeading.setVisibility(visibility);
						}
						if(yearLine != null)
						{
							int visibility = View.VISIBLE;
							yearLine.setVisibility(visibility);
						}
						if(yearText != null)
						{
							yearText.setText(trackYear);
							int visibility = View.VISIBLE;
							yearText.setVisibility(visibility);
						}
					}
					else
					{
						if(yearHeading != null)
						{
							int visibility = View.GONE;
							yearHeading.setVisibility(visibility);
						}
						if(yearLine != null)
						{
							int visibility = View.GONE;
							yearLine.setVisibility(visibility);
						}
						if(yearText != null)
						{
							int visibility = View.GONE;
							yearText.setVisibility(visibility);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					fillText = false;
					if(trackShoutcast != null)
					{
						int shoutcastLength = trackShoutcast.length();
						if(shoutcastLength > 0)
						{
							fillText = true;
						}
					}

					if(fillText)
					{
						if(shoutcastHeading != null)
						{
							int visibility = View.VISIBLE;
							shoutcastHeading.setVisibility(visibility);
						}
						if(shoutcastLine != null)
						{
							int visibility = View.VISIBLE;
							shoutcastLine.setVisibility(visibility);
						}
						if(shoutcastText != null)
						{
							shoutcastText.setText(trackShoutcast);
							int visibility = View.VISIBLE;
							shoutcastText.setVisibility(visibility);
						}
					}
					else
					{
						if(shoutcastHeading != null)
						{
							int visibility = View.GONE;
							shoutcastHeading.setVisibility(visibility);
						}
						if(shoutcastLine != null)
						{
							int visibility = View.GONE;
							shoutcastLine.setVisibility(visibility);
						}
						if(shoutcastText != null)
						{
							int visibility = View.GONE;
							shoutcastText.setVisibility(visibility);
						}
					}

					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

					fillText = false;
					if(trackDescription != null)
					{
						int descLength = trackDescription.length();
						if(descLength > 0)
						{
							fillText = true;
						}
					}

					if(fillText)
					{
						if(descHeading != null)
						{
							int visibility = View.VISIBLE;
							descHeading.setVisibility(visibility);
						}
						if(descLine != null)
						{
							int visibility = View.VISIBLE;
							descLine.setVisibility(visibility);
						}
						if(descText != null)
						{
							descText.setText(trackDescription);
							int visibility = View.VISIBLE;
							descText.setVisibility(visibility);

							// The saved offset is reapplied only when a description is shown,
							// posted so the scroll happens after the view is laid out.
							final ScrollView passedScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(passedScrollView != null)
							{
								passedScrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										int scrollY = trackInfoScrollY;
										passedScrollView.scrollTo(0, scrollY);
									}
								});
							}
						}
					}
					else
					{
						if(descHeading != null)
						{
							int visibility = View.GONE;
							descHeading.setVisibility(visibility);
						}
						if(descLine != null)
						{
							int visibility = View.GONE;
							descLine.setVisibility(visibility);
						}
						if(descText != null)
						{
							int visibility = View.GONE;
							descText.setVisibility(visibility);
						}
					}
				}

					break;
			}
			case 3:
			{
				// Starts the fetch for the pending track: a live stream gets a metadata fetch
				// unless isNewHtml rejects its URI, an asset is read through its file descriptor,
				// anything else through AudioLoadTask on its URI.
				final AudioItem item = pendingTrack;
				if(item != null)
				{
					if(item.source.isLiveStream())
					{
						boolean newHtml = isNewHtml(item.uri);
						if(newHtml)
						{
							pendingTrack = item;

							MetadataFetchTask task = new MetadataFetchTask(new Audio597743TrackDataListener(this, item));
							currentTask = task;

							String[] urls;
							urls = new String[1];
							urls[0] = item.uri;
							task.execute(urls);
							return;
						}
						// The known URI skips the fetch and shows the info straight away.
						uiHandler.post(new Audio597743ShowTrackInfoTask(this, item));
						return;
					}

					pendingTrack = item;

					TrackInfoListener listener = new Audio597743TrackInfoListener(this, item);

					boolean isAsset = item.isAsset();
					if(isAsset)
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						currentTask = task;
						try
						{
							String resName;
							resName = item.uri;

							String resFolder;
							// No list yet when Android restores this dialog while the list loads.
							resFolder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder. Example: folder F
							// and URI "a.mp3" open "F/a.mp3"; a null or empty folder opens
							// "a.mp3".
							if(resFolder != null && (!"".equals(resFolder)))
							{
								resName = resFolder + "/" + resName;
							}

							AssetFileDescriptor[] afdArray = new AssetFileDescriptor[1];
							afdArray[0] = getAssets().openFd(resName);
							task.execute(afdArray);
							return;
						}
						catch(IOException e)
						{
							// An asset that cannot be opened ends the wait and posts the "unable
							// to get info" task.
							e.printStackTrace();
							currentTask = null;
							this.pendingTrack = null;

							if(uiHandler != null)
							{
								uiHandler.post(new Audio597743UnableToGetInfoTask(this));
							}
							return;
						}
					}

					AudioLoadTask regularTask = new AudioLoadTask(listener);
					currentTask = regularTask;

					String[] urls;
					urls = new String[1];
					urls[0] = item.uri;
					regularTask.execute(urls);
					return;
				}

				// No pending track means nothing to fetch, so the progress dialog is removed on
				// the next UI pass.
				if(uiHandler!=null)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
			}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 50:
			{
				// Request 50 returns from the settings screen; with access granted the
				// storage-permission step continues for the remembered type and track, otherwise
				// the request is dropped.
				boolean canWrite = canWriteSettings();
				if(canWrite)
					{
						if(pendingRequestCode != -1 && pendingPermissionCode != -1)
						{
							requestRingtonePermission(pendingRequestCode, pendingPermissionCode);
						}

					}
					else
					{
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored; otherwise the one shared Toast gets the new text.
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				String init = "";
				int duration = Toast.LENGTH_SHORT;
				toast = Toast.makeText(this, init, duration);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}

		int id = view.getId();
		if(id == R.id.play)
		{
			// Play hands this list to the service and starts the current index, or 0 when there is
			// no playlist.
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int position = playlist != null ? playlist.getCurrentIndex() : 0;

				intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", position);
				int type = 0;
				intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", type);
				startService(intent);

			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			// When the service plays this list, previous and next go through the service;
			// otherwise only the selection in the local list moves and the rows are redrawn.
			if(isPlaylistActive())
			{
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlaylistActive())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if(playlist != null)
			{
				Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
				playlist.next(advanceReason);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			String toastMessage = null;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Toggles between SEQUENTIAL and SHUFFLE, announcing the new state.
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastMessage = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastMessage = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, toastMessage);
		}
		else if(id == R.id.indicator_repeat)
		{
			String toastMessage = null;
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch(repeatMode)
			{
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					toastMessage = getString(R.string.repeat_is_off);
					break;
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					toastMessage = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastMessage = getString(R.string.repeating_all_songs);
					break;
				default:
					return;
			}
			setRepeatMode(repeatMode, toastMessage);
		}
	}

	private void startRefreshAction()
	{
		// Without a menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		}
		else
		{
			startProgressWhenActionReady = true;
		}
	}

	private void stopRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a remembered request is not replayed later.
		startProgressWhenActionReady = false;
	}

	/**
	 * Enables the seek bar only when the service plays this playlist; the track duration sets the
	 * maximum and -1 positions or durations show "0:00". While playing, progressUpdater is
	 * scheduled after 1000 ms. Otherwise the controls reset to "no track" and stop blinking.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar!=null)
		{
			boolean isEnabled = false;
			if(audioService!=null)
			{
				if(isPlaylistActive())
				{
					isEnabled = true;
				}
			}

			if(isEnabled)
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					int max = audioService.getDuration();

					seekBar.setMax(max);
					// The title is rewritten from the service only when the view was dropped or
					// the title is missing or still "no track", so an error message shown there is
					// kept.
					if(trackTitleView==null || statusText==null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					if(pos!=-1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					max = audioService.getDuration();
					if(max!=-1)
					{
						setTotalTimeText(TimeFormatter.format(max));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						int delay = 1000;
						seekBar.postDelayed(progressUpdater,delay);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is active; the time
						// label follows the drag regardless.
						if(fromUser)
						{
							final int seek = progress;
							if(audioService!=null)
							{
								if(isPlaylistActive())
								{
									audioService.seekTo(seek);
								}
								setCurrentTimeText(TimeFormatter.format(seek));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				String resetTime = "0:00";
				setCurrentTimeText(resetTime);
				setTotalTimeText(resetTime);
				setTrackTitleText(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMillis is passed on
	 * unchanged.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.action.LOAD", null, this, Audio597743_PlaylistManager.class);

		String filename = "Audio597743_playlist.json";
		intent.putExtra("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.action.SAVE", null, this, Audio597743_PlaylistManager.class);

		String filename = "Audio597743_playlist.json";
		intent.putExtra("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", filename);

		// The list goes through the manager's static slot because the intent carries only the file
		// name.
		Audio597743_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Self-rescheduling ticker started from refreshPlayerUi; see ProgressUpdaterRunnable.
	 */
	private final Runnable progressUpdater = new ProgressUpdaterRunnable(this);

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String text= null;
			// Every broadcast is ignored unless the service currently plays this playlist.
			if(!isPlaylistActive()) return;

			if("com.Evnotro.LaguSaredonaKuburanBand.broadcast.STATE_CHANGED".equals(action))
			{
				text = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.STATE");
				intent.getIntExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);

				// The state arrives as an enum name; valueOf throws on a name that is not a
				// PlayerState.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(text);

				switch(state)
				{
					case Preparing:
					{
						if(audioService!=null)
						{
							text = audioService.getNowPlayingText();
							setTrackTitleText(text);
						}
						updatePlayPauseButtons(true);

						stopBlink();
						if(seekBar!=null){
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						if(seekBar==null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar!=null)
						{
							seekBar.setProgress(0);
						}
						text = "0:00";
						setCurrentTimeText(text);

						updatePlayPauseButtons(false);

						stopBlink();
						// The title is cleared only when it holds real text, so a "no track"
						// message stays.
						if(statusText!=null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					}
					case Playing:
					{
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						stopBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if(blinkHelper!=null)
						{
							blinkHelper.start();
						}
						break;
					}
					default:
						break;
				}

				// After every state change the rows are redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.Evnotro.LaguSaredonaKuburanBand.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar!=null)
				{
					int position = intent.getIntExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String formatted = TimeFormatter.format(position);

					setCurrentTimeText(formatted);
				}
			}
			else if("com.Evnotro.LaguSaredonaKuburanBand.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows "no track"; a real text arriving while the service is
				// stopped and the title still shows something is blanked.
				if(nowPlayingText!=null && nowPlayingText.length()!=0)
				{
					if(audioService!=null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText!=null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText=getString(R.string.no_track);
				}
				setTrackTitleText(nowPlayingText);
			}
			else if("com.Evnotro.LaguSaredonaKuburanBand.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if("com.Evnotro.LaguSaredonaKuburanBand.broadcast.ERROR".equals(action))
			{
				// The error text replaces the title; a null extra leaves the title as it is.
				text = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.ERROR_MESSAGE");
				if(text!=null)
				{
					setTrackTitleText(text);
				}
			}
		}
	}

	private void stopBlink()
	{
		// Stops only once the current-time view is known, and leaves it visible so it does not
		// stay hidden mid-blink.
		if(blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFileAvailable(String uri)
	{
		// True only with a bound cache service, a non-empty URI and an existing file at the
		// service's cache path.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCachePath(uri)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist loadedList)
	{
		// If the service's list is the same playlist as the loaded one but not equal to it, the
		// playing track is found again in the loaded list: first by the service's current index if
		// that still points at the playing item, else by item, else by URI. Example: the service
		// index is 5 but its item differs, the playing item sits at 3, so the loaded list's
		// current index becomes 3.
		if(audioService!=null && loadedList!=null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList!=null)
			{
				Playlist.prepareComparison();

				if(!serviceList.isEqualTo(playlist))
				{
					// A service playing another playlist keeps it; nothing is handed over.
					if(!serviceList.isSamePlaylist(loadedList))
					{
						return;
					}

					int currentIndex = serviceList.getCurrentIndex();
					if(currentIndex==-1 || !AudioItem.isSameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem playingTrack = audioService.getCurrentItem();
						if(playingTrack!=null)
						{
							currentIndex = loadedList.indexOf(playingTrack);
							if(currentIndex==-1)
							{
								currentIndex = loadedList.indexOfUri(playingTrack.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if(loadedList.isValidIndex(currentIndex))
					{
						loadedList.setCurrentIndex(currentIndex);
					}
				}
				// The loaded list takes over the service's state; when the service has no list it
				// is handed over directly.
				loadedList.playerState=audioService.getState();
			}

			audioService.setPlaylist(loadedList);
			audioService.startPosition=0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			// Whether to hand the new list to the service is decided before playlist is replaced:
			// true when the service is bound and has no list, or its list is the same playlist as
			// the old one.
			if("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean matches = false;
				if(audioService!=null)
				{
					matches = true;
					Playlist serviceList = audioService.getPlaylist();
					if(serviceList!=null)
					{
						matches = serviceList.isSamePlaylist(playlist);
					}
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist loadedList = Audio597743_PlaylistManager.getCurrentPlaylist();
				if(loadedList!=null)
				{
					playlist = loadedList;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					// The loaded list, carrying the stored modes, is saved back through the
					// manager.
					savePlaylist();

					if(matches)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition=0;
					}

					refreshPlayerUi();

					if(audioService!=null)
					{
						if(isPlaylistActive())
						{
							AudioService.PlayerState state = audioService.getState();
							if(state==AudioService.PlayerState.Paused)
							{
								if(blinkHelper!=null)
								{
									blinkHelper.start();
								}
							}
						}
					}
				}
			}
			else if("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved list the playlist is expanded from resources instead.
				expandPlaylist();
			}
			else if("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean matches = false;
				if(audioService!=null)
				{
					matches = true;
					Playlist serviceList = audioService.getPlaylist();
					if(serviceList!=null)
					{
						matches = serviceList.isSamePlaylist(playlist);
					}
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist loadedList = Audio597743_PlaylistManager.getCurrentPlaylist();
				if(loadedList!=null)
				{
					playlist=loadedList;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					// Same as a load but without saving, since the expansion already asked the
					// manager to save, and the spinner stops.
					if(matches)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition=0;
					}
				}

				stopRefreshAction();
			}
			else if("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("com.exampledev.LaguSaredonaKuburanBand.Audio597743.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.STATUS");
				if(statusString!=null)
				{
					// valueOf on the status name throws for an unknown name; only an expansion
					// error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String RINGTONE_SET = "com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_SET";
			String action = intent.getAction();
			if(RINGTONE_SET.equals(action))
			{
			}
			else
			{
				final String ERROR = "com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.ERROR";
				if(ERROR.equals(action))
				{
				}
			}
		}
	}

	/**
	 * position is the track index and typeFlags 1, 2 or 4. It needs external storage in the
	 * "mounted" state, refuses live streams and refuses a ringtone on a device without telephony,
	 * then hands item, folder and type to the ringtone service, whose result comes back as a
	 * broadcast.
	 */
	private void setAsRingtone(int position, int typeFlags)
	{
		AudioItem item = null;
		String state = Environment.getExternalStorageState();
		String mounted = "mounted";
		if(mounted.equals(state))
		{
			if(playlist != null)
			{
				if(playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if(item != null)
				{
					if(item.source.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(typeFlags));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasTelephony() && typeFlags == 1)
					{
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_TYPE", typeFlags);
					startService(intent);
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(typeFlags));

			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private String getRingtoneTypeName(int typeFlags)
	{
		int nameResId;
		switch(typeFlags)
		{
			case 4:
			{
				nameResId = R.string.alarm_sound;
				break;
			}
			case 2:
			{
				nameResId = R.string.notification_sound;
				break;
			}
			case 1:
			{
				nameResId = R.string.ringtone;
				break;
			}
			default:
			{
				// Any other flag value throws, so callers must pass 1, 2 or 4.
				throw new IllegalArgumentException("Invalid type: " + typeFlags);
			}
		}
		String name = getString(nameResId);
		return name;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, and appends the URL for web
	 * links. An item without a title falls back to its URI. The result is wrapped in the
	 * "listening to" string, unless it is empty.
	 */
	private String buildShareText(AudioItem item)
	{
		String html = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = false;
				if(artist != null)
				{
					int artistLength = artist.length();
					if(artistLength > 0)
					{
						hasArtist = true;
					}
				}

				boolean hasAlbum = false;
				if(album != null)
				{
					int albumLength = album.length();
					if(albumLength > 0)
					{
						hasAlbum = true;
					}
				}

				boolean hasYear = false;
				if(year != null)
				{
					int yearLength = year.length();
					if(yearLength > 0)
					{
						hasYear = true;
					}
				}

				// Only non-empty parts go into the parentheses, joined by ", ". Example: title
				// "Song", empty artist, album "A", year "Y" gives "Song (A, Y)"; with no parts at
				// all it is just "Song".
				if(hasArtist || hasAlbum || hasYear)
				{
					html = title;

					html = html + " (";

					if(hasArtist)
					{
						html = html + artist;

						if(hasAlbum)
						{
							html = html + ", " + album;
						}

						if(hasYear)
						{
							html = html + ", " + year;
						}
					}
					else if(hasAlbum)
					{
						html = html + album;

						if(hasYear)
						{
							html = html + ", " + year;
						}
					}
					else if(hasYear)
					{
						html = html + year;
					}

					html = html + ")";
				}
				else
				{
					html = title;
				}

				if(item.isRemote())
				{
					if(html.length() > 0)
					{
						html = html + " ";
					}
					String url = item.uri;
					html = html + url;
				}
			}
			else
			{
				// Without a title the URI alone is used, and it is not appended a second time.
				String url = item.uri;
				if(url != null && url.length() > 0)
				{
					html = item.uri;
				}
			}
		}

		// Empty text stays empty so callers can apply their own fallback.
		if(html.length() > 0)
		{
			html = getString(R.string.listening_to, html);
		}

		return html;
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only when playing and this playlist is the service's; play is shown in
		// every other case.
		boolean playable = isPlaying;
		if(playable)
		{
			if(isPlaylistActive())
			{
				playable = true;
			}
			else
			{
				playable = false;
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(playable)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(playable)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
	{
		int imageId, tint;

		ImageButton shuffleButton;
		shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
				{
					imageId = R.drawable.ic_shuffle_black_24dp;
					Resources resources = getResources();
					Drawable drawable = resources.getDrawable(imageId);
					shuffleButton.setImageDrawable(drawable);

					tint = themeColorAlt;
					PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
					shuffleButton.setColorFilter(tint, mode);
					break;
				}
				// SHUFFLE keeps the current icon and only tints it with the active colour; other
				// modes reset the icon and use the inactive tint.
				case SHUFFLE:
				{
					tint = themeColor;
					PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
					shuffleButton.setColorFilter(tint, mode);
					break;
				}
				default:
				{
					imageId = R.drawable.ic_shuffle_black_24dp;
					Resources resources = getResources();
					Drawable drawable = resources.getDrawable(imageId);
					shuffleButton.setImageDrawable(drawable);

					tint = themeColorAlt;
					PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
					shuffleButton.setColorFilter(tint, mode);
					break;
				}
			}
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode repeatMode)
	{
		int resourceId;

		ImageView repeatButton;
		repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			switch(repeatMode)
			{
				// All-tracks and one-track repeat end up tinted with themeColor, OFF and unknown
				// modes with themeColorAlt; ONE_TRACK also switches to its own icon.
				case ALL_TRACKS:
				{
					resourceId = R.drawable.ic_repeat_black_24dp;
					Resources res = getResources();
					Drawable drawable = res.getDrawable(resourceId);
					repeatButton.setImageDrawable(drawable);

					int attributeId = R.attr.colorPrimary;
					int color = ThemeUtils.getThemeColor(this, attributeId);
					repeatButton.setColorFilter(color);

					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					resourceId = R.drawable.ic_repeat_one_black_24dp;
					Resources res = getResources();
					Drawable drawable = res.getDrawable(resourceId);
					repeatButton.setImageDrawable(drawable);
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				{
					resourceId = R.drawable.ic_repeat_black_24dp;
					Resources res = getResources();
					Drawable drawable = res.getDrawable(resourceId);
					repeatButton.setImageDrawable(drawable);
					repeatButton.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					resourceId = R.drawable.ic_repeat_black_24dp;
					Resources res = getResources();
					Drawable drawable = res.getDrawable(resourceId);
					repeatButton.setImageDrawable(drawable);
					repeatButton.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE reports no
		// telephony.
		boolean result = true;

		String TELEPHONY_SERVICE = "phone";
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(phoneManager != null)
		{
			int phoneType = phoneManager.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		return result;
	}

	private void setTotalTimeText(String timeText)
	{
		// The view is looked up lazily and cached; with no view the text is dropped.
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitleText(String titleText)
	{
		// statusText is recorded even when the title view is missing, so later comparisons still
		// see it.
		statusText = titleText;
		if(trackTitleView == null)
		{
			trackTitleView= (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Updates seek bar and time once per second while playing, rescheduling itself on the seek
	 * bar; it stops when playback stops, when the service is gone, or when onStop has dropped the
	 * seek bar.
	 */
	private final class ProgressUpdaterRunnable implements Runnable
	{
		Audio597743 parent;

		ProgressUpdaterRunnable(Audio597743 activity)
		{
			this.parent = activity;
		}

		@Override
		public final void run()
		{
			// Reads the activity's audioService directly through the inner-class reference, while
			// the views come through parent.
			if(audioService!=null)
			{
				if(parent.seekBar==null)
					return;

				int pos = audioService.getCurrentPosition();
				if(pos!=-1)
				{
					parent.seekBar.setProgress(pos);
					parent.setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					parent.seekBar.setProgress(pos);
					String timeText = "0:00";
					parent.setCurrentTimeText(timeText);
				}

				// Rescheduled only while playing, so a pause or stop ends the loop after one more
				// tick.
				if(audioService.isPlaying())
				{
					int delay = 1000;
					parent.seekBar.postDelayed(this,delay);
				}

			}
		}
	}
}
