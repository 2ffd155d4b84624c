package com.Evnotro.LaguSaredonaKuburanBand;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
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

import com.Evnotro.LaguSaredonaKuburanBand.Playlist.AdvanceReason;
import com.Evnotro.LaguSaredonaKuburanBand.Playlist.RepeatMode;
import com.Evnotro.LaguSaredonaKuburanBand.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio597741 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * One checker is held in a static field, so every instance of this activity asks the same
     * object.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared checker for a fixed key, so it depends only on the
        // checker's state and this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A value of -1 means the theme has not been resolved yet. onCreate fills it once from
     * AppThemeHelper, and both share paths pass it on when they fall back to the app name.
     */
    int themeIndex = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio597741_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheUpdateTask cacheUpdateTask;

    /**
     * These ids drive the managed dialog flow. showDialog(DIALOG_WAIT_FOR_TRACK_INFO) starts a
     * metadata fetch in onPrepareDialog, and showTrackInfo later removes that dialog and shows
     * DIALOG_SHOW_TRACK_INFO with the fetched fields.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState. The
     * trackInfo strings below are written to the instance bundle, so the dialog can be refilled
     * after the activity is recreated.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is non-null from the context menu choice until
     * showTrackInfo, stopProgressWait, a cancel or a failed asset open clears it. It is saved as
     * "GettingTrackInfo", so a recreated activity counts as restoring track info and the wait
     * dialog can start a new fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingInfoTask;
    /**
     * Marked volatile so a value written from one thread is seen by another. isNewStatus treats a
     * uri equal to this value as already known and skips the live-stream fetch.
     */
    volatile String lastErrorHtml;

    /**
     * Set when the resource arrays describe a list that the playlist manager must expand. It
     * decides whether the list is loaded or built in place, whether onRestart reloads it and
     * whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * While true, the next service connection or refreshList call with a bound service starts
     * track 0 and then clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Set when the activity is being kept across a configuration change, and cleared again in the
     * next onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu existed.
     * onCreateOptionsMenu starts the animation once the item is available. The flag is saved with
     * the instance state, so a recreated activity keeps showing progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true only for an
     * expandable list.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. OK and cancel clear it, and
     * onSaveInstanceState uses it to decide whether to record the scroll offset.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private ItemLoader metadataTask;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it
     * survives in the instance bundle. It is also compared with the no_track string to decide
     * whether the title may be replaced.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * A single Toast is created lazily and reused by showToast, so a quick run of shuffle or
     * repeat taps replaces the text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while the asynchronous
     * permission dialogs run. permissionArg holds the track position. A value of -1 in either
     * means no request is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionArg = -1;

    /**
     * The starting value is a mostly opaque white. applyToolbarColors replaces both colors. Active
     * tints the enabled controls and text; inactive tints the shuffle and repeat indicators when
     * they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarSwatch;

    /**
     * True only between onServiceConnected and either an unexpected disconnect or onStop's unbind.
     * playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called. It stops onStart from binding twice, and it tells onStop
     * there is a binding to release.
     */
    private boolean serviceBindRequested = false;

    /**
     * Feature switches that add or hide context menu entries. All of them start out true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick. The value is applied first and then inverted, so the time text
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * The Handler is created when the activity is constructed on the main thread. Runnables posted
     * to it from task callbacks therefore touch views on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Current display rotation read in onCreate. It stays at -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. The
     * first of onServiceConnected or refreshList that has both a list and a service uses it and
     * resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService. On connect it matches the activity's list with the
     * service's list, then handles a pending auto-play or refresh, and redraws the controls and
     * mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Audio service connected/disconnected
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Successfully bound to the service
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service, and the result is still checked for
            // null everywhere below before it is used.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Called before the lists are matched, so the seek bar, times and buttons show
            // whatever the service holds at the moment it connects.
            updateControls();
            // On reconnecting to a paused service that plays our list, the time display starts
            // blinking, as it does while paused.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) blinker.start();
            }
            // If the service already has a non-empty list that is the same list, the activity
            // switches to the service's instance. If the service has no list, or an empty one, it
            // is given the activity's list. A different non-empty list in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If service playlist matches list, use it
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The adapter is pointed at the service's instance, so the rows show the
                        // service's current index and player state rather than the activity's
                        // separate copy.
                        playlist = servicePlaylist;
                        // Start position 0 and auto-play off are set so that attaching to the
                        // service does not resume or start playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist, so provide it with one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play track wins over a pending refresh. Both paths clear their
                // flags, so a later refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators read the persisted modes, so the icons match the saved preference
            // even when the service's list differs.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            serviceBound = false;
        }
    };

    private AudioService audioService;

    /**
     * When the cache service connects, the shared cache file is selected first and then this
     * screen's own cache file is merged. A disconnect drops the bound flag and the metadataTask
     * reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Cache service connected/disconnected
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio597741_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            cacheBound = false;
            metadataTask = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each tick toggles the current time text. Starting with blinkVisible false, the first tick
     * hides the text and sets the flag true, and the next tick shows it again. The blinker is
     * started on Paused, and it is stopped by resetBlink and onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so the value set here is the one used
                // on the next tick.
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Keys in the "AudioActivity" preferences file. Each value is stored as the enum constant's
     * name and read back with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * The order matters. Controls are inflated and wired first, then the recycler is set up, then
     * saved fields are restored and the auto-play extra is read, and only then is the list built
     * or loaded. refreshList needs the recycler and layout manager to exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio597741_activity_title);
        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated control bar keeps the id from its own layout, so the lookups
            // by id elsewhere in this class find it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // often. The other buttons only need this activity as their click listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the list view, so RecyclerView can skip a full relayout when
        // the adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only while the field still holds -1, so a value that is already set is kept.
        if (themeIndex == -1) themeIndex = AppThemeHelper.getThemeIndex(this);
        boolean restoringTrackInfo;
        // Every key read here is written by onSaveInstanceState. A missing key gives null, false
        // or the default 0 for the scroll offset.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight also counts as restoring track info, which changes the
            // maximum age passed to loadPlaylist below.
            if (pendingItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and updateControls
            // runs.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack defaults to -1, so launches without the extra do not start playback.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // If the manager is still loading, a load started by an earlier instance is running, and
        // its PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast will supply the list.
        if (!Audio597741_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio597741_track_types, R.array.Audio597741_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day normally. It is 0 while a track info dialog is shown
                // or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MAX_PLAYLIST_AGE : 0L);
            } else {
                // A list that cannot be expanded is built directly from the resource arrays, with
                // the persisted modes and the automatic load policy, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_ID_GUID;
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio597741_track_files,
                        R.array.Audio597741_track_titles, R.array.Audio597741_track_descriptions,
                        R.array.Audio597741_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name is the list id. expandPlaylist sets the same id, so lists built
                // either way carry the same identifier.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The flags are recomputed only on a fresh start. After recreation they come from the
            // bundle restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio597741_track_types,
                        R.array.Audio597741_track_files);
            }
            // If an expansion is already running, the refresh progress is shown again. It is
            // deferred through startProgressWhenReady when the menu does not exist yet.
            if (Audio597741_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen has focus, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // A null display leaves displayRotation at -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 equals Color.WHITE (0xFFFFFFFF as a signed int), so this call takes the theme branch
        // and uses the toolbar theme's text color.
        applyToolbarColors(-1);
    }

    /**
     * A white primary color is treated as no swatch, and the bar keeps its background. The title
     * color, rather than the primary color, becomes the tint for the controls through
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        if (primaryColor != Color.WHITE) {
            toolbarSwatch = primaryColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) controlLayout.setBackgroundColor(toolbarSwatch);
        }
        applyToolbarColors(titleColor);
    }

    /**
     * The active color is the theme text color when the argument is white and the argument itself
     * otherwise. The inactive color is the theme's secondary text color derived from the active
     * color. Both are applied with SRC_IN, which replaces each icon's color while keeping its
     * shape.
     */
    private void applyToolbarColors(int primaryColor) {
        // Set default theme colors
        if (primaryColor == Color.WHITE) {
            // With no toolbar theme, the active color keeps its previous value, which at first is
            // the field's default white.
            int toolbarTheme = ThemeUtils.resolveToolbarThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = primaryColor;
        }
        // Without a toolbar theme, the inactive color stays equal to the active color, so off
        // indicators look the same as on ones.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveToolbarThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        // Each view is looked up and checked for null on its own, so a layout that lacks any one
        // control is still tinted without failing.
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) title.setTextColor(activeColor);
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) time.setTextColor(activeColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        time = (TextView)findViewById(R.id.time_total);
        if (time != null) time.setTextColor(activeColor);
    }

    /**
     * Polls the service about once a second and writes the position into the seek bar and the
     * current time. It schedules itself again only while the service reports playing, so the chain
     * ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position. The time text then shows
                    // "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Posting on the seek bar ties the callback to that view. After onStop clears
                    // the field, the next run finds seekBar null and does not reschedule.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each start binds the audio service and registers the three local receivers. onStop unbinds
     * and unregisters them and clears the fields, so the next onStart registers fresh receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference change made elsewhere takes
        // effect when the screen returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Guarding on both flags avoids a second binding while a bind request is still waiting for
        // its connection callback.
        if (!serviceBound && !serviceBindRequested) {
            // Start and bind to the service
            serviceBindRequested = true;
            // The START action and a player type of 0 travel with the bind intent.
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null, and onStop clears the field after
        // unregistering. A repeated start without a stop therefore does not register a receiver
        // twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.broadcast.STATE_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.POSITION_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.TRACK_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // audioService is only cleared in onDestroy. Until the new connection arrives, this
        // refresh can use the reference kept from before the stop.
        updateControls();
    }

    /**
     * When an expandable list comes back from the stopped state, the manager's status decides the
     * next step. EXPANDED runs the expansion again. SAVED reloads the saved file with a maximum
     * age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh is tied to the expandable-list path, so fixed lists skip it.
        if (playlistExpandable) {
            // Resume Ad
            AdHelper.refresh();
            PlaylistStatus status = Audio597741_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll row and player state are saved on every pause, so refreshList can restore the row
     * when the screen is shown again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // This runs on every pause, including pauses caused by a configuration change.
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache task,
     * releases the binding and all receivers, and drops the cached views so they are looked up
     * again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while one is in progress keeps two SAVE requests from running at the
        // same time.
        if (playlistExpandable) {
            if (!Audio597741_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // The unbind is guarded by the request flag because unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clear UI references (set by handlers)
        titleView = null;
        // Clearing seekBar also ends the progressUpdater chain, which checks this field before
        // each run.
        seekBar = null;

        // stopRefreshAnimation also clears startProgressWhenReady, so a deferred refresh animation
        // is dropped when the screen stops.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        // The service reference is cleared only when the activity is destroyed, not when it stops.
        audioService = null;
        // The paused time stops blinking with the screen.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Marks that the activity is being kept across a configuration change. The flag stays set
     * until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate. "LastBad7Html" carries lastErrorHtml across
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only when a fetch is in flight. Its presence is what makes
        // onCreate treat the recreation as restoring track info.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the last
        // stored value is kept and is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // onPrepareDialog posts a scrollTo with this value, so the description reopens at
                // the same place.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Used as the list's folder. The track info dialog joins it in front of asset file names, and
     * the ringtone service receives it as AUDIO_FOLDER.
     */
    private static final String PLAYLIST_ID_GUID = "Audio597741/playlist_1037992_245788_597741";

    /**
     * 24 × 3,600,000 ms = 86,400,000 ms, one day, which fits easily in an int. This is the default
     * maximum age passed to loadPlaylist.
     */
    private static final int MAX_PLAYLIST_AGE = 24 * (60 * 60 * 1000);

    /**
     * Sends an EXPAND request with the resource array ids, the JSON file name and a
     * save-after-expanding flag. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both stop the progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio597741_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_ID_GUID;
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // An empty playlist carrying only the folder, modes and owner is handed to the manager as
        // the target for expansion.
        Audio597741_PlaylistManager.setCurrentPlaylist(expander.build());
        // These are resource ids, not the arrays themselves, so the service reads the arrays
        // itself.
        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597741_track_files);
        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597741_track_titles);
        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597741_track_descriptions);
        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597741_track_types);
        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597741_playlist.json");
        // The expanded list is also saved to Audio597741_playlist.json, which is the file
        // loadPlaylist reads later.
        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The request is sent first and the progress indicator is started after it. If the menu
        // does not exist yet, the indicator is deferred.
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter and later calls swap its list. The scroll position saved
     * in onPause is then restored. Finally a pending auto-play or refresh is started if a service
     * is connected. Without a service, those requests wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter gets this activity as its click and context-menu listener, so row clicks
        // reach onTrackClick and long presses reach onCreateTrackContextMenu.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio597741));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // The row index comes from the activity's own preferences file under "listIndex", with 0
        // when none is saved, as written by savePlaylistPosition.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null) {
            // Example: the service is paused on a different list and AutoPlayTrack is 2, so track
            // 2 of this list starts. If it is paused on this same list, it stays paused. In both
            // cases the request is used up.
            if (autoPlayTrack >= 0) {
                Playlist servicePl = audioService.getPlaylist();
                boolean playlistsAreSame = playlist.isSamePlaylist(servicePl);
                // Auto-play goes ahead only if the service is stopped, or if it is paused on a
                // different list. A paused copy of this same list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                Playlist servicePl = audioService.getPlaylist();
                boolean playlistsAreSame = playlist.isSamePlaylist(servicePl);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before clearing refreshPending.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) return;
        playTrack(position);
    }

    /**
     * Sets the index on the activity's list, looks the item up through the adapter, pushes the
     * list into the service, and sends a play intent with TRACK_INDEX. If the service is not
     * bound, it binds with the same intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is moved even when the adapter lookup below finds no item and the method
            // returns.
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // Get the clicked on item
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) item = adapter.getItem(position);
        // An index the adapter cannot resolve stops here, before any service call.
        if (item == null) return;
        if (audioService != null) {
            // Start position 0 and auto-play off are set before the play intent, so the service
            // begins the track from the start.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", position);
            startService(intent);
            // Clear UI references (will be reset by handlers)
            titleView = null;
            // If the service is not bound, the play intent also becomes the bind intent. Otherwise
            // the controls are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * This named preferences file holds the repeat and shuffle modes. It is separate from
     * getPreferences, which holds the scroll row and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Evnotro.LaguSaredonaKuburanBand.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service and the list, changes the icon, and saves the mode name. A
     * non-empty message is then shown as a toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                // commit writes synchronously, so getRepeatMode reads the new value at once, for
                // example in onPrepareOptionsMenu.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Shuffles the activity's list when turning shuffle on. The service's list is shuffled only if
     * its order now differs from the activity's. For example, when both names refer to one object,
     * the first shuffle already makes the orders equal, so it is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SEQUENTIAL only changes the mode here. No reordering is done by this
            // method.
            if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // With no activity list, the service's list is always shuffled when shuffle is turned
            // on.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The saved preference wins and defaults to OFF when nothing is saved. The list and the
     * service are consulted only if the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode. A fresh install reads "SEQUENTIAL" and returns
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, plus the list's player state name and current index, to
     * the activity's preferences file.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The result is -1 when no row is fully visible, for example with an empty list, and
            // that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, pins share as an always-visible action or removes it, and keeps or
     * removes refresh depending on needRefreshAction. A refresh animation that was requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Get the refresh menu item so we can change it later
            refreshMenuItem = menu.findItem(R.id.refresh);
            // This is where a deferred startRefreshAnimation finally runs, because the refresh
            // item exists only from this point on.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and the menu, with false as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so the check
     * marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int itemId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                // Starts at the off entry, so a mode the switch does not list still checks "off".
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only when a list exists. The shuffle entries leave handled false, so
     * after setShuffleMode the base class also receives the item. For example, choosing
     * shuffle_mode_on shuffles and then calls super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Set the selected mode
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Set the selected mode
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Set the selected mode
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Set the selected mode
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                // Set the selected mode
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // This entry always shows the no-current-track toast and changes nothing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop is sent to the service as a start intent with its stop action. Without a
            // service, nothing happens but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The share text comes first from the service's now-playing text. Text equal to the
            // no_track placeholder is skipped, and a remote uri is appended. If the service has no
            // track, the list's current item is used instead, and the last fallback is the app
            // name. Example: text "Song" with a remote uri gives listening_to("Song") followed by
            // a space and the uri.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            // The scroll row is saved first, so refreshList can return to it when the expanded
            // list arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when both exist and the service's list is the same list as the activity's. The
     * controls and receivers use it to ignore other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The menu item id carries the track position and the group id carries the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position produces an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            String title = "";
            if (item != null) {
                title = item.title;
                menu.setHeaderTitle(title);
                // The info entry is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasTelephony.
            if (ringtoneEnabled) {
                if (hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The position comes back as the item id, and -1 goes to the base class. Groups 1 to 3 first
     * check the write-settings permission and then the storage permission. Each step carries the
     * group as its request code and the position as its argument.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the info on which item was selected
        int position = item.getItemId();
        // Items without a position did not come from onCreateTrackContextMenu, so the base class
        // handles them.
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                // The wait dialog is opened for the chosen item. The fetch itself starts in
                // onPrepareDialog, which reads pendingItem.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                }
            }
            return true;
        }
        // If write settings are already allowed, the flow goes straight to the storage check.
        // Otherwise the settings screen comes first, and onActivityResult continues the flow.
        switch (groupId) {
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(groupId, position);
                } else {
                    requestWriteSettingsPermission(groupId, position);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(groupId, position);
                } else {
                    requestWriteSettingsPermission(groupId, position);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(groupId, position);
                } else {
                    requestWriteSettingsPermission(groupId, position);
                }
            }
            break;
        // Sharing uses describeTrack's text, or the app name when that text is empty. A missing
        // item or list shows an error toast instead.
        case 4:
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String subject = describeTrack(audioItem);
                        if (subject.length() == 0) subject = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeIndex));
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, subject);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        default:
            // Groups 11 to 19 are not added by onCreateTrackContextMenu. Any other group goes to
            // the base class.
            switch (groupId) {
                case 11:
                    // Play and cache
                    if (playlist != null) {
                        // Only downloadable tracks that are not live streams can be cached and
                        // played.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // Separate request codes from RequestCodes.next keep the two
                            // PendingIntents distinct. PendingIntent matching ignores extras, so
                            // two with equal intents and the same code would be merged.
                            int autoplayRequestCode = RequestCodes.next();
                            String title = audioItem.title;
                            // This PLAY intent names the track, the list id and the manager's
                            // action prefix, so the service can play this track later without this
                            // activity.
                            Intent replayIntent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.audio.action.PLAY", null, this, AudioService.class);
                            replayIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", position);
                            replayIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                replayIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_ID", playlist.id);
                            }
                            replayIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_MANAGER_PREFIX", Audio597741_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                replayIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TITLE", title);
                            }
                            // A pending load of the list's JSON file travels with the play intent.
                            Intent loadPlaylistIntent = Audio597741_PlaylistManager.createLoadIntent(this, "Audio597741_playlist.json");
                            PendingIntent playlistLoader = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                            replayIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_LOAD_INTENT", playlistLoader);
                            // The play intent is wrapped for the service and handed to the cache
                            // download. If the wrapper cannot be made, an error toast is shown.
                            PendingIntent resultIntent = PendingIntent.getService(this, autoplayRequestCode, replayIntent, 0);
                            if (resultIntent != null) {
                                // A bound cache service is called directly. Otherwise the download
                                // is requested by starting the cache service with a DOWNLOAD
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, resultIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY_INTENT", resultIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Pre-caching uses the same eligibility rule as play-and-cache, but no play intent
                // is attached.
                case 12:
                    // Pre-Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling works only with a bound cache service. Without one, this case does
                // nothing.
                case 13:
                    // Cancel Download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the chosen track.
                case 14:
                    playTrack(position);
                    break;

                case 15:
                    playTrack(position);
                    break;

                // Pause and stop are sent only if the service is playing this list and the chosen
                // row is its current track. Otherwise they do nothing.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // On the current track of the list being played, the player seeks to 0 and the
                // saved cache progress is cleared. On any other row only the cache progress is
                // cleared, and that needs a bound cache service. The rows are redrawn only if
                // something changed.
                case 18:
                    // Reset
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0); // Reset
                            if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    // Clear Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups in this range go to the base class, which also decides the return
                // value.
                default:
                    return super.onContextItemSelected(item);
            }
            break;
        }
        return true;
    }

    /**
     * Stores the group and position first. With the permission already granted it acts immediately
     * and clears them. Otherwise it shows a rationale dialog or asks directly, using the group id
     * as the request code so onRequestPermissionsResult can map the answer back.
     */
    private void requestStoragePermission(int requestCode, int delegateCode) {
        // Check whether the Write External Storage permission has been granted
        permissionRequestCode = requestCode;
        permissionArg = delegateCode;
        // Groups without a ringtone type, such as 4, fall through the switch below without action
        // but still clear the stored codes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user if the permission was not granted
                // and the user would benefit from additional context for the use of the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel and any other button clear the stored request, so
                        // onActivityResult and onRequestPermissionsResult find nothing pending.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission. The result will be received in onRequestPermissionResult().
                            ActivityCompat.requestPermissions(Audio597741.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionArg = -1;
                            break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    // Dismissing the dialog by back or outside touch clears the request just as
                    // Cancel does.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionArg = -1;
                    }

                });

            } else {
                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Write External Storage permission has already been granted.
            switch (requestCode) {
                // Groups 1, 2 and 3 map to the ringtone, notification and alarm types.
                case 1:
                    setRingtone(delegateCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(delegateCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(delegateCode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionArg = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A dismissal
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * grantResults can be empty when the request is interrupted, so the length is checked before
     * the first result is read. Request codes 1 to 3 match the groups passed to
     * requestPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Check if the only required permission has been granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The stored request is cleared for every code, including codes handed to the base class.
        permissionRequestCode = -1;
        permissionArg = -1;
    }

    /**
     * Stores the group and position, then asks for confirmation before opening the system
     * write-settings screen for this package. The result returns to onActivityResult with request
     * code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int delegateCode) {
      permissionRequestCode = requestCode;
      permissionArg = delegateCode;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                  // Request the settings permission. The result will be received in onActivityResult().
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package: uri opens the settings page for this app only.
                  intent.setData(Uri.parse("package:" + getPackageName()));
                  // onActivityResult checks this code, 50, and then continues with the storage
                  // permission step.
                  startActivityForResult(intent, 50);
                  break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                  permissionRequestCode = -1;
                  permissionArg = -1;
                  break;
              }
          }

      },
      new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog) {
              permissionRequestCode = -1;
              permissionArg = -1;
          }

      });
    }

    /**
     * Before Android M there is no per-app write-settings grant, so the result is true there. From
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!result) result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Clears the pending fetch at once and posts the dialog work to the UI thread, since callers
     * may run elsewhere. Example: item title "Radio" with a song title "Tune" produces "Radio",
     * two line separators, then "Tune".
     */
    void showTrackInfo(AudioItem item, StreamStatus info) {
        pendingInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // The wait dialog is removed rather than dismissed, so the next showDialog for
                    // it creates a fresh dialog and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    String separator = System.getProperty("line.separator");
                    // The empty StreamStatus sentinel is compared by identity and means no stream
                    // status, so the shoutcast section stays empty.
                    if (info != null && info != StreamStatus.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero streamStatus reads as online. Listener counts, peak, maximum
                        // and bitrate follow, one per line.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // sections for tracks shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item, whatever the stream status.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, so onPrepareDialog fills the fields
                    // instead of leaving the previous content.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    // The wait for track info is over, so nothing is left for the wait dialog to cancel.
    void stopProgressWait() {
        pendingInfoTask = null;
        pendingItem = null;
    }

    // A track info dialog opens scrolled to its top.
    void initTrackInfo() {
        trackInfoScrollY = 0;
    }

    // The framework app bar needs no change while the track info dialog shows.
    void setUpActionBarForShowingTrackInfo() {
    }

    /**
     * Returns false for a null uri or one equal to lastErrorHtml, and true otherwise. Example:
     * with lastErrorHtml null, any non-null uri gives true.
     */
    private boolean isNewStatus(String statusHtml) {
        boolean result = true;
        if (statusHtml == null || statusHtml.equals(lastErrorHtml)) {
            result = false;
        }
        return result;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Content that changes
     * each time is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
            // text views and scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case DIALOG_WAIT_FOR_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the wait stops the running task and removes the dialog. With no task
            // running, the cancel only closes the dialog and pendingItem is kept.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
                public final void onCancel(DialogInterface dialog) {
                    if (pendingInfoTask != null) {
                        pendingInfoTask.cancel(true);
                        pendingInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each section's heading, line and text are shown or hidden according to
     * its field. For the wait dialog, a fetch is started that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            // When the flag is false the fields are not applied, and the dialog keeps whatever the
            // view already holds.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, stream status and description all use the same rule: a null
                // or empty value hides all three views of that section.
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Shoutcast metadata
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only inside the description branch,
                        // because the description is the section that scrolls.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the content
                            // height allows scrolling to the saved offset.
                            scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); }});
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_WAIT_FOR_TRACK_INFO:
            // No pending item means there is nothing to fetch, for example after a recreation once
            // the fetch has finished, so the wait dialog is removed.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams fetch a status page with MetadataFetchTask, unless isNewStatus
                // rejects the uri. In that case the info is shown at once with the empty status.
                if (item.source.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        pendingItem = item;
                        // A failing status page is recorded, so the same status is not fetched
                        // again next time.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio597741TrackDataListener(this, item));
                        // The task is stored so that cancelling the wait dialog or onDestroy can
                        // cancel it.
                        pendingInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        // Passing the empty sentinel makes showTrackInfo leave the stream-status
                        // section empty.
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener infoHandler = new Audio597741TrackInfoListener(this, item);
                    // Asset tracks are opened from the app's assets, prefixed by the list's
                    // folder. Other tracks are loaded by uri through AudioLoadTask.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoHandler);
                        pendingInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // No list yet when Android restores this dialog while the list loads.
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "F" and uri "a.mp3" give the asset path "F/a.mp3". A
                            // null or empty folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the wait dialog gives way to the track's
                            // own title and description so it does not spin forever.
                            pendingInfoTask = null;
                            // Clearing the pending state first means the posted runnable shows the
                            // item's own details and nothing else expects the fetch.
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio597741ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // The same info listener handles loaded audio and assets, so both end in
                        // the same dialog flow.
                        AudioLoadTask loadTask = new AudioLoadTask(infoHandler);
                        pendingInfoTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // The removal is posted rather than called directly, so it runs after the current
                // prepare pass has finished.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is still stored, the flow moves on to the storage permission. Otherwise the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionArg != -1) {
                    requestStoragePermission(permissionRequestCode, permissionArg);
                }
            } else {
                permissionRequestCode = -1;
                permissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager is counted as having telephony. Only a device that reports
        // PHONE_TYPE_NONE returns false.
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, that the list and item exist, that the
     * item is not a live stream, and that ringtones have telephony. It then asks
     * SetRingtoneService to set the file, passing the item, the folder and the type.
     */
    private void setRingtone(int delegateCode, int type) {
        // Check the SDCard status
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range position leaves item null, which leads to the could-not-get-item
                // toast below.
                if (playlist.isValidIndex(delegateCode)) item = playlist.getItem(delegateCode);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // Live streams cannot be used for any of the three sound types. The toast names the
            // type through getRingtoneTypeName.
            if (item.source.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The outcome is reported by the RINGTONE_SET and ERROR broadcasts that
            // SetRingtoneReceiver listens for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types have names. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Example: title "Song", album "A", year "1999" and no artist give "Song (A, 1999)", wrapped
     * in listening_to. An untitled item falls back to its uri, and a remote uri is appended only
     * to a titled item. An empty result is returned as "" without the listening_to wrapper.
     */
    private String describeTrack(AudioItem item) {
        String dialogTitle = "";
        if (item != null) {
            dialogTitle = item.title;
            if (dialogTitle == null || dialogTitle.length() == 0) {
                dialogTitle = "";
                if (item.uri != null && item.uri.length() > 0) {
                    dialogTitle = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present. The values are then joined with ", " in that fixed order.
                if (hasAlbum || hasArtist || hasYear) {
                    dialogTitle += " (";
                    if (hasAlbum) {
                        dialogTitle += album;
                        if (hasArtist) {
                            dialogTitle += ", " + artist;
                        }
                        if (hasYear) {
                            dialogTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        dialogTitle += artist;
                        if (hasYear) {
                            dialogTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        dialogTitle += year;
                    }
                    dialogTitle += ")";
                }
                if (item.isRemote()) {
                    if (dialogTitle.length() > 0) dialogTitle += " ";
                    dialogTitle += item.uri;
                }
            }
        }
        // The wrapper is skipped for an empty description, so callers can test the length to
        // choose their own fallback.
        return dialogTitle.length() > 0 ? getString(R.string.listening_to, dialogTitle) : dialogTitle;
    }

    /**
     * Handles the control bar. Play and pause go to the service. Previous and next go to the
     * service when it is playing this list, and otherwise move the list's own index. The
     * indicators cycle the modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play the current playlist
                if (audioService != null) {
                    // The list is pushed into the service before the play intent, so the service
                    // starts this list at its current index.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no list, index 0 is sent.
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When another list or none is playing, only the activity's index moves and the
                // rows are redrawn. No playback starts.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The current mode is read from preferences, so the toggle starts from the saved
                // value.
                ShuffleMode mode = getShuffleMode();
                // Shuffle toggles between sequential and shuffled order.
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // Each tap moves repeat through OFF, then ONE_TRACK, then ALL_TRACKS, and back to
                // OFF, each with its own toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * If the refresh item exists, the progress view is expanded now. Otherwise the request is
     * stored, and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared in either case, so a stopped refresh is not started later by
     * onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is enabled and tracks the service only while the service plays this list. In
     * that case the maximum is set to the duration, the times and title are filled, and
     * progressUpdater is scheduled while playing. Otherwise every control is reset and the rows
     * are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // With no track loaded, the seek bar stays enabled but is set to 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, no text is stored, or
                    // the stored text is the no_track placeholder. An error message set by the
                    // receiver is therefore kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // Both -1 checks show "0:00" in place of an unknown position or duration.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The fromUser check keeps setProgress calls made by the updater and receivers
                // from seeking the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                // updatePlayPauseButtons checks again that this list is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Resetting also stops the paused-time blink, so a stopped or foreign list never
                // shows a blinking time.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the JSON file with the given maximum age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.action.LOAD", null, this, Audio597741_PlaylistManager.class);
        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597741_playlist.json");
        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name. The list itself is handed over through the manager's
     * static slot, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.action.SAVE", null, this, Audio597741_PlaylistManager.class);
        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597741_playlist.json");
        Audio597741_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when this list is the one in
     * the service.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other non-shuffle mode reset the icon and use the inactive tint. SHUFFLE
     * keeps the current drawable and only applies the active tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint. ONE_TRACK swaps to the repeat-one
     * icon with the active tint. ALL_TRACKS uses the plain icon with the active tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored. Otherwise the one reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Views are looked up lazily and cached. onStop clears only titleView and seekBar, so the time
     * views are kept.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * The text is stored before the view check, so it is saved in instance state even when the
     * control bar is missing.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Stops the blinker and forces the time visible, but only when the time view has been found.
     * With no time view, the blinker keeps running.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                // resetBlink stops the blinker and makes the time visible. Only Paused starts it.
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Checks that a cached file exists for the given track uri
    private boolean hasCachedFile(String uri) {
        // A null or empty uri, or no bound cache service, counts as not cached. Otherwise the
        // cache service maps the uri to a path and the file's existence decides.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachePath(uri)).exists();
    }

    // Copies the service's player state into the new playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set playlist to the new list before calling, so the equality test compares the
        // service's list with the new list itself. If the lists are not equal and are not the same
        // list, the method returns early, and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            // First copy player state from server playlist to our playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // Check if our playlist is playing, and compare current track
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Example: the service is playing track 3, but the new list has moved that
                    // track to 5. The service's index no longer points at its current item, so the
                    // item, or failing that its uri, is searched for and index 5 is set.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Get current track using index
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Without a current item in the service, the index is -1, and the new
                        // list's own current index is left unchanged.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Get index in new playlist from the item
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            // If match not found, try again matching only uri
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Update index if we have a match
                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
                }
                // The player state is copied in every case that reaches this point, so the rows
                // can show whether the service is playing.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list replaces the service's list, and playback position resets to the start.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Both ringtone service results are recognised, and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Runs on a background thread and compares every list item that has a cache record with the
     * files on disk and with the player. When the result says something changed, onPostExecute
     * redraws the rows.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the list, services and cache
         * helpers through it.
         */
        Audio597741 activity;

        // Synchronizes cache item states with the playlist and player on a background thread.
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a list or a bound cache service the task changes nothing and returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a player, the current track is tracked as well. Without one, only the
                // downloaded flags and the DOWNLOADED status are checked.
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, every row is compared with the empty item, so
                    // no row counts as playing.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The cancel check runs on each item, so cancel(true) in onStop ends a long
                    // list early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            boolean isPlaying = isPlayingCurrentPlaylist && currentTrack;
                            // Only items that already have a cache record are checked against
                            // their files. Items without one can still receive a playing status
                            // below.
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded item loses its flag when caching is off or its file
                                // is missing.
                                if (cacheItem.downloaded) {
                                    boolean deleteCache = false;
                                    if (!cacheEnabled) {
                                        deleteCache = true;
                                    } else {
                                        if (!activity.hasCachedFile(uri)) deleteCache = true;
                                    }
                                    if (deleteCache) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean validFile = false;
                                    if (cacheEnabled) {
                                        if (activity.hasCachedFile(uri)) validFile = true;
                                    }
                                    if (validFile) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are downloaded only when auto-download is on, and
                                // only if they are downloadable and not live. Items still marked
                                // playing or streaming that are not the current track are set to
                                // STOPPED.
                                if (queueEnabled && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isPlaying) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused. A stopped player leaves its
                            // status alone.
                            if (isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // This branch runs when no player is bound. Only the downloaded flags and the
                    // DOWNLOADED status are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean deleteCache = false;
                                    if (!cacheEnabled) {
                                        deleteCache = true;
                                    } else {
                                        if (!activity.hasCachedFile(uri)) deleteCache = true;
                                    }
                                    if (deleteCache) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean validFile = false;
                                        if (cacheEnabled) {
                                            if (activity.hasCachedFile(uri)) validFile = true;
                                        }
                                        if (validFile) {
                                            activity.audioCacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        // Runs on the UI thread after doInBackground completes.
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the unboxing cast does not fail.
            boolean changed = (boolean)(Boolean)result;
            // A cancelled task does not touch the views.
            if (!isCancelled() && changed) {
                // Update Recycler
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }


    /**
     * Every broadcast is ignored unless the service is playing this list. The state changes update
     * the buttons, the time, the title and the blink, and then the rows are redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are dropped here, before the action is even checked.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.STATE_CHANGED".equals(action)) {
                // Audio service state changed
                String playerStateName = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.STATE");
                intent.getIntExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState constant name, because valueOf rejects
                // anything else.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
                switch (playerState) {
                // Preparing shows the pause button at once and resets the time while the track
                // loads.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets the time and the buttons, and blanks a real title but keeps the
                // no_track placeholder.
                case Stopped:
                    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing does a full updateControls, which also sets the seek bar maximum and
                // schedules progressUpdater.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;
                // Paused shows the play button and starts the blinking time. The blink ends when
                // resetBlink runs on the next state change.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) blinker.start();
                    break;
                default:
                    break;
                }
                // The rows are redrawn after every state change, so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.POSITION_CHANGED".equals(action)) {
                // Audio service position changed
                if (seekBar != null) {
                    // The position arrives as an extra and defaults to 0. It is applied only when
                    // a seek bar is cached.
                    int position = intent.getIntExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed
                String message = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the player is stopped, a real
                // title is replaced by "" instead of the new text. Example: stopped with
                // statusText "Song" and new text "Next" gives "".
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.ERROR".equals(action)) {
                // Error
                String message = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (message != null) setTrackTitle(message);
            }
        }

    }

    /**
     * Takes the manager's finished list. LOADED adopts it, applies the saved modes, matches it
     * with the service, saves it and restores the paused blink. EXPANDED does the same without
     * saving and always stops the refresh progress. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the activity's list is replaced. It is true only when a
                // service is bound and its list is either null or the same list as the old one.
                // When true, the service therefore exists for the setPlaylist call below.
                boolean playlistsAreSame = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read from preferences before the list is replaced, so the user's
                // saved choices override the values stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list comes from the manager's static slot. If it is null, nothing on screen
                // changes.
                Playlist newPlaylist = Audio597741_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Matching comes before refreshList, so the adapter shows the service's
                    // current index and player state.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Always save as we have already modified it
                    savePlaylist();

                    // Reset startIndex
                    if (playlistsAreSame) {
                        // Even when syncServicePlaylist returned early, the service is given the
                        // new list when the old lists matched.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // After the refresh, a paused service on this list starts the blinking time
                    // again.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        boolean isPaused = audioService.getState() == AudioService.PlayerState.Paused;
                        if (isPaused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated saved file leads to a full expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the list is replaced, in the same way as for the loaded case.
                boolean playlistsAreSame = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio597741_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The expanded list is not saved here. The expansion request asked the manager
                    // to save it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Reset startIndex
                    if (playlistsAreSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.Audio597741.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check reason for broadcast
                String statusName = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.STATUS");
                // A missing STATUS extra ends handling. Otherwise the name must match a
                // PlaylistStatus constant.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        // Only an expansion error stops the refresh progress. Save and load errors
                        // leave the screen unchanged.
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

}
