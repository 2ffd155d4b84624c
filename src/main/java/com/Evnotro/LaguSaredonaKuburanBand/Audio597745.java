/*
 * Runs an audio playlist screen: it builds or loads a track list, shows it in a RecyclerView, and
 * turns play, pause, skip, seek, shuffle and repeat taps into action intents sent to a bound
 * AudioService. The service reports back through local broadcasts. AudioServiceReceiver updates
 * the title, seek bar, times and play/pause buttons. PlaylistManagerReceiver swaps in playlists
 * that Audio597745_PlaylistManager has loaded or expanded. Receivers are registered in onStart and
 * unregistered in onStop, so broadcast updates reach the screen only between those calls.
 * Long-pressing a track offers a track info lookup or setting the track as ringtone, notification
 * or alarm sound once the needed permissions are granted.
 */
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
import android.text.format.DateUtils;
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

public class Audio597745 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppThemeHelper.getThemeIndex, and the
     * share actions pass it to getAppName when there is no track text to share.
     */
    int accentColor = -1;
    /**
     * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) that outlives the permission
     * dialogs, the settings screen and the permission callback; -1 means no request is waiting,
     * and every exit path resets it.
     */
    private int pendingRequestType = -1;
    /**
     * Track position paired with pendingRequestType so the same track can be set once a permission
     * arrives; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every control
     * path checks it for null before sending an intent to the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set by cacheConnection. When cacheService is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with explicit intents.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ItemLoader cacheListener;

    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, held only while needRefresh keeps it in the menu; while it is null,
     * showRefreshing can only set startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * can start it later; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and saved
     * in instance state.
     */
    private boolean needRefresh;

    /**
     * The list this screen shows. It is replaced by playlists the manager loads or expands, and by
     * the service's own object when onServiceConnected finds both are the same playlist.
     */
    private Playlist playlist;

    /**
     * One toast reused by showToast, so a quick series of shuffle or repeat messages replaces the
     * text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting tint until applyThemeColors resolves the toolbar text color; used for the play,
     * pause, skip and time views and for active mode icons.
     */
    private int themeColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat icons, derived from themeColor in applyThemeColors.
     */
    private int themeAltColor = -536870913;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack rebinds when
     * it is false.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService was called and not yet undone; onStart will not bind again while it
     * is set, and onStop unbinds only when it is set.
     */
    private boolean serviceBinding = false;
    /**
     * Content view of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text, saved and restored so a recreated dialog reopens at
     * the same spot.
     */
    int trackInfoScrollY;
    /**
     * Track info strings shown in the info dialog, set by showTrackInfo and saved in instance
     * state; an empty or null value hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being looked up; non-null means a lookup is pending, and after
     * recreation it makes onCreate treat track info as in progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for the info dialog, cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask loaderTask;
    /**
     * Compared by isNewStatus and saved under the "LastBad7Html" key; volatile because it can be
     * read from code running on more than one thread.
     */
    volatile String lastHtml;
    /**
     * Display rotation captured in onCreate; -1 when no display could be read.
     */
    private int rotation = -1;
    /**
     * Set when the activity is retained across a configuration change and cleared in the next
     * onPause.
     */
    private boolean configChanging;

    /**
     * Gates for the long-press menu entries; each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * True when the track resources need expansion by the playlist manager instead of being built
     * directly in onCreate; saved in instance state.
     */
    private boolean playlistExpandable;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether to overwrite or clear the title.
     */
    private String statusText;

    /**
     * Current phase of the paused-time blink; flipped on every blinker tick.
     */
    private boolean blinkOn = false;

    /**
     * Handler bound to the thread that creates the activity, used to move dialog work from lookup
     * callbacks onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * When set, the first track is played as soon as both the service and a playlist are
     * available; each consumer clears it after use.
     */
    private boolean playFirstPending;

    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means no automatic start, and it is
     * reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;

    // background tinting
    private int swatchColor;

    /**
     * Once the service connects, the screen and the service must agree on one playlist: a matching
     * service playlist is adopted, an empty one receives ours. Any pending auto-play request is
     * then served.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; the null checks below also
            // cover a reference that yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();

            // Resuming onto a paused track of this playlist starts the blinking time right away
            // instead of waiting for the next state broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                blinkPausedTime();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist wins when it is the same playlist. The screen then
                // shows the very object the service plays, including its current index and
                // shuffled order.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter may not exist yet if no playlist was built before the
                        // connection arrived.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it gets this screen's playlist. Auto-play is
                    // turned off so handing the list over does not start playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent takes precedence over playing the
                // first track; both flags are consumed here so the later refreshAdapter call does
                // not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Icons are refreshed after the playlist question is settled, so they reflect the
            // modes of whichever playlist won.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared "audio_cache.dat" file
     * first and only then merges this activity's own cache file into it; the order matters,
     * because the merge works on the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio597745_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clearing the listener stops cache callbacks from reaching a service that is gone.
            cacheListener = null;
        }
    };

    // toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Before updateControls or setCurrentTime has looked the view up, the tick does
            // nothing and blinkOn keeps its phase.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio597745_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio597745_activity_title);

        // The stub is optional in the layout; without it the button lookups below simply find
        // nothing.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the ids from the music_controls layout, so the
            // findViewById calls below can reach the buttons.
            controls.setInflatedId(View.NO_ID);
            View inflatedView = controls.inflate();

            // If inflation yields no view, the stub is hidden so no empty bar remains.
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The fields start out null, so this lookup runs on first creation; updatePlayButtons
        // reuses the stored references later.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat buttons are looked up once here and not kept in fields;
        // onClick tells them apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not resize the view itself,
        // which saves layout passes on notifyDataSetChanged.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppThemeHelper.getThemeIndex(this);
        }

        // Becomes true when restored state shows the info dialog was open or a lookup was still
        // pending; either case forces a fresh playlist load below.
        boolean gettingTrackInfo = false;

        // The keys read here mirror those written in onSaveInstanceState; missing keys come back
        // as null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Re-shows the last title text immediately, before the service reconnects and updates
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Defaults to -1 when the extra is absent, which means no automatic start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // load or build the playlist unless the playlist manager is already busy with it
        if (!Audio597745_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio597745_track_types,
                    R.array.Audio597745_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // A stored playlist may be up to one day old. With track info showing or loading,
                // a max age of 0 is passed instead.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0l : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable tracks are turned into a playlist directly from the parallel
                // resource arrays of files, titles, descriptions and types, with the saved shuffle
                // and repeat modes applied.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio597745/playlist_1037992_245788_597745";
                builder = builder.addTracks(
                        this,
                        R.array.Audio597745_track_files,
                        R.array.Audio597745_track_titles,
                        R.array.Audio597745_track_descriptions,
                        R.array.Audio597745_track_types
                );
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, so every instance of this activity
                // builds its playlist with the same id.
                builder.id = getClass().getName();
                playlist = builder.build();

                // Creating or updating the adapter here also restores the saved scroll position.
                refreshAdapter();
            }
        } else {
            // A fresh start must work out whether the playlist is expandable; a restored instance
            // already read both flags from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needRefresh = Playlist.isExpandable(this,
                        R.array.Audio597745_track_types,
                        R.array.Audio597745_track_files);
            }

            // Only an expansion in progress shows the spinner; a plain load does not.
            if (Audio597745_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to read the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means "resolve from the toolbar theme"; any other value is used as the primary
     * tint. The alternate tint starts as the primary and is replaced by the theme's secondary text
     * color when a toolbar theme exists. SRC_IN tints only the icon's opaque pixels, keeping its
     * shape.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveToolbarThemeRes(this,
                    R.attr.toolbar_theme);

            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = color;
        }

        // Seeding the alternate color here means it still has a value when no toolbar theme
        // resolves below.
        themeAltColor = themeColor;

        int themeId = ThemeUtils.resolveToolbarThemeRes(this,
                R.attr.toolbar_theme);

        if (themeId != 0) {
            themeAltColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);

        if (view != null) {
            view.setTextColor(themeColor);
        }

        view = (TextView) findViewById(R.id.time_current);

        if (view != null) {
            view.setTextColor(themeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);

        if (icon != null) {
            icon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);

        if (icon != null) {
            icon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            // Shuffle and repeat start in the alternate tint; updateShuffleIcon and
            // updateRepeatIcon switch them to themeColor when a mode is active.
            icon.setColorFilter(themeAltColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            icon.setColorFilter(themeAltColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (TextView) findViewById(R.id.time_total);

        if (view != null) {
            view.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);

            if (bottomBar != null) {
                bottomBar.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    private static String getEventKey() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bind to Service to keep it from being destroyed
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent i = new Intent("com.Evnotro.LaguSaredonaKuburanBand.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is the value this activity sends with every play request.
            i.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering, so every receiver is registered at most once per start.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist: a finished expansion is loaded, and a saved file is
        // reloaded if at most a day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            // Expand or load playlist if needed
            PlaylistStatus status = Audio597745_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlayerState();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is saving or expanding, so two writes do not
        // overlap.
        if (playlistExpandable && !Audio597745_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding stays set after the connection succeeds, so it marks every live binding
        // that still needs unbindService.
        if (serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null titleView makes updateControls rewrite the title from the service after restart;
        // a null seekBar ends the progressRunnable loop, which stops when it finds no seek bar.
        titleView = null;
        seekBar = null;
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }

        pendingItem = null;
        audioService = null;
        // The paused time stops blinking with the screen.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the playlist manager with an empty playlist that carries this activity's folder, modes
     * and id. It then asks the manager to expand the track resources into it and save the result
     * to "Audio597745_playlist.json". The answer arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent getIntent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio597745_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio597745/playlist_1037992_245788_597745";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The seed playlist is stored in the manager before the EXPAND request is sent.
        Audio597745_PlaylistManager.setLoadedPlaylist(builder.build());

        getIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio597745_track_files);
        getIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio597745_track_titles);
        getIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio597745_track_descriptions);
        getIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio597745_track_types);
        getIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME",
                "Audio597745_playlist.json");
        getIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(getIntent);

        // The spinner runs until PlaylistManagerReceiver gets the expanded or error broadcast and
        // calls hideRefreshing.
        showRefreshing();
    }

    /**
     * Creates the adapter if necessary and assigns the playlist model.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }

        // A new adapter is needed only the first time; afterwards swapping the model keeps the
        // existing adapter and its view holders.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio597745));
        } else {
            // model assignment is enough for an existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // Auto-play only happens when both the list and the service exist. It starts when the
        // service is stopped, or when it is paused on another playlist, because && binds tighter
        // than ||. For example, a service paused on this same playlist keeps its position and
        // nothing new starts.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && differentPlaylist) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed whether or not it was played, so it is never
                // replayed on a later refresh.
                autoPlayTrack = -1;
            } else if (!playFirstPending) {
                return;
            } else {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && differentPlaylist) {
                    playTrack(0);
                }
            }

            playFirstPending = false;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
    }

    /**
     * Query the adapter for the item, sets it as the playlist's current item,
     * then queue the item to the AudioService using an intent. If the service
     * is not bound, bind to it. If it is, simply update the controls.
     */
    private void playTrack(int position) {
        // The current index is set even when no service is available, so the list highlights the
        // chosen track and a later play tap starts from it.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, so the track index in the
                // intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", position);
                startService(intent);
                // Nulling the title view makes the next updateControls rewrite the title with the
                // new track.
                titleView = null;

                // When the connection was lost, the play intent doubles as the bind intent;
                // otherwise the controls are refreshed directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Gets the preferences for the mode and order
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat choices live in this named preference file, apart from
        // getPreferences, which holds the list position and player state.
        return getSharedPreferences("com.Evnotro.LaguSaredonaKuburanBand.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Updates the repeat mode of the service and the playlist, stores it and
     * shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String suppressMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (suppressMsg != null && suppressMsg.length() > 0) {
            showToast(suppressMsg);
        }
    }

    /**
     * Updates the shuffle mode of the playlist and the service's playlist,
     * stores it and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String suppressMsg) {
        // Shuffling reorders the local playlist immediately; choosing SEQUENTIAL only changes the
        // mode flag.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist ordered = null;

        if (audioService != null) {
            ordered = audioService.getPlaylist();
        }

        if (ordered != null) {
            ordered.shuffleMode = shuffleMode;

            // The service's list is reshuffled only when there is no local playlist or
            // hasSameOrder reports an order different from the local one, so a list already
            // shuffled above is not shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !ordered.hasSameOrder(playlist) : true)) {
                ordered.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (suppressMsg != null && suppressMsg.length() > 0) {
            showToast(suppressMsg);
        }
    }

    /**
     * Gets the repeat mode from any source
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Because the stored lookup defaults to OFF and valueOf throws instead of returning null,
        // the fallback chain below is reached only when getPrefs returns null. An unknown stored
        // name makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            // no stored preference: prefer the playlist, then the service
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Gets the shuffle mode from any source
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Mirrors getRepeatMode: the stored value defaults to SEQUENTIAL, and the playlist or
        // service is consulted only when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            // no stored preference: prefer the playlist, then the service
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Save the current playlist state for the activity
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (savedIndex == RecyclerView.NO_POSITION) {
                savedIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", savedIndex);

                    if (playlist != null) {
                        // The player state name and current index are stored next to the list
                        // position.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem gotoCurrentItem = menu.findItem(R.id.share);

            if (gotoCurrentItem != null) {
                gotoCurrentItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (gotoCurrentItem != null) {
                    gotoCurrentItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    gotoCurrentItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // showRefreshing now finds refreshItem set, so it expands it and clears
            // startProgressWhenReady.
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                MenuItem subItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                MenuItem subItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                int idResource = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        idResource = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idResource = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                subItem = sub.findItem(idResource);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // to it when the new playlist arrives.
                savePlayerState();
                expandPlaylist();
                getEventKey();

                handled = true;

                break;
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:

                // Repeat changes need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.stop:

                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass())
                    );
                }

                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when it has a track,
                // otherwise from the playlist's current item through describeTrack, and as a last
                // resort names the app. For example, now-playing "Song" with a remote item at uri
                // U gives the listening_to text for "Song" followed by " U".
                String status = "";
                String description = "";

                if (audioService != null && audioService.hasTrack()) {
                    status = audioService.getNowPlayingText();
                    // An empty text or the no_track placeholder is not worth sharing and leaves
                    // status empty.
                    if (status == null
                            || status.length() <= 0
                            || status.equals(getString(R.string.no_track))) {
                        status = "";
                    } else {
                        status = getString(R.string.listening_to, status);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    // For remote tracks the address is appended so the recipient can open it.
                    if (item2 != null && item2.isRemote()) {
                        description = item2.uri;
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += description;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();

                    // An index of -1 means no current item, and status stays empty.
                    if (trackIndex != -1) {
                        status = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to,
                            AppThemeHelper.getAppName(this, accentColor)
                    );
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);

                handled = true;
                break;
        }

        // Unhandled items go to the base class.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same playlist as this screen, whether or not it is
        // playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                              int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that report a phone type.
            if (contextRingtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (contextNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (contextAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 means no track and
        // goes to the base class.
        int position = item.getItemId();

        if (position != -1) {
            // The group id picks the action. Group 6 opens track info; every other group is
            // handled in the nested switch.
            int groupId = item.getGroupId();

            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // Storing the item and opening dialog 3 starts the lookup from
                            // onPrepareDialog.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                default:
                    switch (groupId) {
                        case 3:

                            // Each of these entries sets a system sound, which needs permission to
                            // write system settings first; without it the request goes through the
                            // settings screen and resumes in onActivityResult.
                            if (contextAlarmEnabled) {
                                if (canWriteSettings()) {
                                    requestSetRingtone(3, position);
                                } else {
                                    requestWritePermission(3, position);
                                }
                            }

                            break;
                        case 2:

                            if (contextNotificationEnabled) {
                                if (canWriteSettings()) {
                                    requestSetRingtone(2, position);
                                } else {
                                    requestWritePermission(2, position);
                                }
                            }

                            break;
                        case 1:

                            if (contextRingtoneEnabled) {
                                if (canWriteSettings()) {
                                    requestSetRingtone(1, position);
                                } else {
                                    requestWritePermission(1, position);
                                }
                            }

                            break;
                        case 4:

                            if (contextShareEnabled) {
                                Intent intent = null;

                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);

                                    if (audioItem != null) {
                                        // An empty description, from a track with no title and no
                                        // uri, is replaced by the app-name text.
                                        String status = describeTrack(audioItem);

                                        if (status.length() == 0) {
                                            status = getString(R.string.listening_to,
                                                    AppThemeHelper.getAppName(this, accentColor)
                                            );
                                        }

                                        intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, status);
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
                        case 11:
                            // Downloads the track into the cache and plays it when the download
                            // completes. The PLAY intent carries the track index, playlist id,
                            // manager prefix and title, and a PendingIntent that reloads the saved
                            // playlist. It is wrapped in another PendingIntent with a new request
                            // code so each queued track gets its own intent.
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(position);

                                if (item2 != null) {
                                    // Do not queue up a live stream
                                    if (item2.isDownloadable()) {
                                        boolean liveStream =
                                                item2.source.isLiveStream();

                                        if (!liveStream) {
                                            int requestCode = RequestCodes.next();
                                            Playlist queue = playlist;
                                            String title = item2.title;

                                            Intent audioIntent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.audio.action.PLAY", null,
                                                    this, AudioService.class);

                                            audioIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX",
                                                    position
                                            );
                                            audioIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE",
                                                    0);

                                            if (queue != null) {
                                                audioIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_ID",
                                                        queue.id);
                                            }

                                            audioIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio597745_PlaylistManager.getActionPrefix());

                                            if (title != null && !title.isEmpty()) {
                                                audioIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TITLE", title);
                                            }

                                            Intent loadPlaylistIntent = Audio597745_PlaylistManager.createLoadIntent(
                                                    this,
                                                    "Audio597745_playlist.json"
                                            );

                                            audioIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this,
                                                            RequestCodes.next(),
                                                            loadPlaylistIntent, 0)
                                            );

                                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                                    requestCode, audioIntent, 0);

                                            if (pendingIntent != null) {
                                                // A bound cache service queues the download
                                                // directly; otherwise AudioCacheService is started
                                                // with an explicit DOWNLOAD intent carrying the uri
                                                // and the autoplay intent.
                                                if (cacheService != null) {
                                                    cacheService.enqueueDownload(item2.uri, false, true, pendingIntent);
                                                } else {
                                                    Intent cacheIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD", null,
                                                            getApplicationContext(), AudioCacheService.class);
                                                    cacheIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", item2.uri);
                                                    cacheIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", true);
                                                    cacheIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY_INTENT", pendingIntent);
                                                    startService(cacheIntent);
                                                }

                                                getEventKey();
                                            } else {
                                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }

                            break;
                        case 12:
                            // Same download checks as the previous group, without autoplay.
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(position);

                                if (item2 != null) {
                                    // Do not queue up a live stream
                                    if (item2.isDownloadable()) {
                                        boolean liveStream =
                                                item2.source.isLiveStream();

                                        if (!liveStream) {
                                            if (cacheService != null) {
                                                cacheService.downloadFile(item2.uri);
                                            } else {
                                                Intent cacheIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                                cacheIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", item2.uri);
                                                cacheIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", false);
                                                startService(cacheIntent);
                                            }
                                        }
                                    }
                                }
                            }

                            break;
                        case 13:
                            // Cancelling needs a bound cache service; without one the entry does
                            // nothing.
                            if (playlist != null) {
                                if (cacheService != null) {
                                    AudioItem item2 = playlist.getItem(position);

                                    if (item2 != null) {
                                        cacheService.cancelDownload(item2.uri);
                                    }
                                }
                            }

                            break;
                        case 14:
                            playTrack(position);

                            getEventKey();

                            break;
                        case 15:
                            playTrack(position);

                            getEventKey();

                            break;
                        case 16:
                            // Pause and stop are sent only when the service is on this playlist
                            // and the long-pressed row is its current track; any other row is
                            // ignored.
                            if (audioService != null && playlist != null) {
                                boolean playListsEqual = playlist.isSamePlaylist(audioService.getPlaylist());

                                if (playListsEqual && playlist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    startService(
                                            new Intent(audioService.getPauseAction(),
                                                    null, this, audioService.getClass()
                                            )
                                    );
                                }
                            }

                            break;
                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean playListsEqual = playlist.isSamePlaylist(audioService.getPlaylist());

                                if (playListsEqual && playlist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    startService(
                                            new Intent(audioService.getStopAction(),
                                                    null, this, audioService.getClass()
                                            )
                                    );
                                }
                            }

                            break;
                        case 18:
                            // Restarts a track from the beginning. For the current track of the
                            // service's playlist, the player seeks to 0 and the saved cache
                            // progress is cleared. For any other track, only the cache progress is
                            // cleared, and only when the cache service is bound. The list is
                            // redrawn only when something was reset.
                            if (audioService != null && playlist != null) {
                                boolean playListsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean playListItemSelected = false;

                                if (playListsEqual && playlist.isCurrentIndex(position)) {
                                    playListItemSelected = true;
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);

                                    if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getItemUri(position),
                                                0
                                        );
                                    }
                                } else if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemUri(position),
                                            0
                                    );

                                    playListItemSelected = true;
                                }

                                if (playListItemSelected) {
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            break;
                        case 19:
                            // Deletes the cached copy, directly through the bound service or by a
                            // DELETE intent to AudioCacheService.
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(position);

                                if (item2 != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteCachedFile(item2.uri);
                                    } else {
                                        Intent cacheIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", item2.uri);
                                        startService(cacheIntent);
                                    }
                                }
                            }

                            break;
                        // Unknown groups go to the base class before the final return true.
                        default:
                            return super.onContextItemSelected(
                                    item);
                    }

                    break;
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets the track as a ringtone, notification or alarm sound, asking for
     * the storage permission first if it is not granted yet.
     */
    private void requestSetRingtone(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the explanation first and request the permission once it is confirmed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio597745.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling forgets the request, so a later
                                        // grant cannot set the wrong track.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can ask for the permission.
                ActivityCompat.requestPermissions(Audio597745.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType
                );
            }
        } else {
            // With storage permission already granted, the track is set at once and the pending
            // request is cleared.
            switch (requestType) {
                case 1:

                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;
                case 2:

                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:

                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // YES NO dialog
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestSetRingtone. An empty result array, as on an interrupted
        // request, counts as denial. The pending request is cleared whatever the outcome,
        // including codes handed to the base class.
        switch (requestCode) {
            case 1:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear the pending request
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWritePermission(int requestType, int trackIndex) {
        // Sends the user to the system screen for changing settings for this package under request
        // code 50; onActivityResult checks the outcome and resumes the stored request.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Ask the user to allow changing the system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before Android M write access is granted at install time, so this reports true without
        // asking.
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Marks the track info lookup as finished.
     */
    void stopProgressWait() {
        loaderTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog opens scrolled to the top.
     */
    void initTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The app bar keeps its items while the track info dialog shows.
     */
    void setUpActionBarForShowingTrackInfo() {
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to handler so it runs on the
     * activity's thread whichever thread delivers the result. It closes the progress dialog, fills
     * the track fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item,
                       final StreamStatus info) {
        loaderTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            // Stream details are added only when info is present and is not the
                            // object StreamStatus.empty() returns; the comparison is by reference.
                            if (info != null && info != StreamStatus.empty()) {
                                String crlf = System.getProperty("line.separator");

                                if (info.getSongTitle().length() > 0) {
                                    // The stream's song title goes after a blank line; for
                                    // example, title "Radio" and song "Tune" give "Radio", an
                                    // empty line, then "Tune".
                                    trackTitle = item.title + crlf + crlf + info.getSongTitle();
                                } else {
                                    trackTitle = item.title;
                                }

                                // Builds a five-line stream summary: online or offline (any
                                // nonzero streamStatus counts as online), current and unique
                                // listeners, peak listeners, maximum listeners and bitrate.
                                trackShoutcast = getString(info.streamStatus != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + crlf +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                trackTitle = item.title;
                                trackShoutcast = "";
                            }

                            // Empty strings make onPrepareDialog hide the artist, album and year
                            // sections.
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(2);
                            isNewStatus(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Compares a HTML variable with the previous HTML content, if any.
     *
     * @param currentHtml The HTML to compare
     * @return              True if the versions are different (this includes the case
     *                      where the previous version is non-existent)
     */
    private boolean isNewStatus(String currentHtml) {
        // True for any non-null value that differs from lastHtml; with lastHtml null, every
        // non-null value counts as new.
        return currentHtml != null && !currentHtml.equals(lastHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog mpd = new ProgressDialog(this);
                dialog = mpd;

                mpd.setMessage(getString(R.string.getting_track_info));
                mpd.setIndeterminate(true);
                mpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog
                        // so it is built fresh next time.
                        if (Audio597745.this.loaderTask != null) {
                            Audio597745.this.loaderTask.cancel(true);
                            Audio597745.this.loaderTask = null;
                            Audio597745.this.pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView view;

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                view = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (view != null) {
                    // An empty title falls back to the track_has_no_title text rather than a blank
                    // line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        view.setText(trackTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    TextView descView = view;

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descView != null) {
                        descView.setText(trackDescription);
                        descView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Deferred with post so the saved scroll offset is applied after the
                            // text just set, which changes the content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the lookup by track kind. A live stream with a new status gets a
            // MetadataFetchTask, otherwise empty info is shown at once. A bundled asset gets an
            // AssetMetadataTask fed a file descriptor. Any other track gets an AudioLoadTask on
            // its uri.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        pendingItem = item;

                        MetadataFetchTask.DataListener listener =
                                new Audio597745TrackDataListener(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.loaderTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener =
                            new Audio597745TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.loaderTask = assetTask;

                        try {
                            String path = item.uri;
                            // No list yet when Android restores this dialog while the list loads.
                            String folder = playlist != null ? playlist.folder : null;
                            String filename;

                            // The asset path is the playlist folder joined to the item uri; for
                            // example folder "music" and uri "a.mp3" open "music/a.mp3", while an
                            // empty or null folder opens the uri alone.
                            if (folder != null &&
                                    !"".equals(folder)) {
                                filename = folder +
                                        "/" + path;
                            } else {
                                filename = path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.loaderTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio597745ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        AudioLoadTask loadTask = new AudioLoadTask(listener);
                        this.loaderTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the settings screen opened by requestWritePermission. With access
        // granted, the stored request resumes through requestSetRingtone, which still checks
        // storage permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSetRingtone(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // Reports telephony when the phone type is anything other than PHONE_TYPE_NONE;
        // onCreateTrackContextMenu and setRingtone use it to gate ringtone actions.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        int simState =
                telMgr == null ? TelephonyManager.SIM_STATE_ABSENT :
                        telMgr.getPhoneType();

        return simState != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Saves an AudioItem to a ringtone and sets it in the system.
     *
     * @param trackIndex the track index
     * @param ringtoneType the RingTone type
     */
    private void setRingtone(int trackIndex,
                             int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone for the ringtone type; each failure shows its own toast. Notification and
        // alarm sounds are allowed without telephony.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    boolean isTelephone =
                            hasTelephony();

                    if (!isTelephone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Let the service save the file and set it
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.AUDIO_ITEM", audioItem);

                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets a string label representing the RingtoneManager.TYPE_xxx
     *
     * @param ringtoneType  either RingtoneManager.TYPE_RINGTONE,
     *                      RingtoneManager.TYPE_NOTIFICATION, or
     *                      RingtoneManager.TYPE_ALARM
     * @return              the label
     */
    private String ringtoneLabel(int ringtoneType) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException,
        // so callers may pass only those.
        String label;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * Creates a descriptive string from the track info.
     *
     * @param item the AudioItem
     * @return              the label
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out empty parts and their commas, then
        // appends the uri for remote items, and wraps the result in the listening_to text. For
        // example title "Song", album "A", no artist, year "1999" on a local file gives "Song (A,
        // 1999)". A title-less item falls back to its uri, and a null item returns an empty string
        // unwrapped.
        String status = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                status = title;
                String track = null;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    status += " (";

                    if (hasAlbum) {
                        status += album;

                        if (hasArtist) {
                            status += ", " + artist;
                        }

                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else if (hasArtist) {
                        status += artist;

                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else if (hasYear) {
                        status += year;
                    }

                    status += ")";
                }

                if (item.isRemote()) {
                    track = item.uri;

                    if (status.length() > 0) {
                        status += " ";
                    }

                    status += track;
                }
            } else {
                String track = item.uri;

                if (track != null && track.length() > 0) {
                    status = item.uri;
                }
            }
        }

        return status.length() > 0 ? getString(R.string.listening_to, status) : status;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over first, so the TRACK_INDEX below refers to it;
                    // without a playlist the index falls back to 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );

                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE",
                            0);

                    startService(intent);

                    getEventKey();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // With no service on this playlist, prev only moves the local highlight;
                    // nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    private void showRefreshing() {
        // Before the menu exists there is no item to expand, so the request is remembered for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Clears any deferred request as well, so a later menu creation does not restart the
        // spinner.
        startProgressWhenReady = false;
    }

    private void updateControls() {
        // Looks the seek bar up on every call, because onStop nulls it. When the service is
        // missing or on another playlist, every control is reset to idle values. Otherwise the
        // bar, times, title and buttons are set from the service and the one-second progress loop
        // starts if it is playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The service duration sets the seek bar range, so progress values are in the
                    // same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view was dropped, no text was ever set,
                    // or it still shows the placeholder, so a newer broadcast title is not
                    // overwritten.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();

                    // A position of -1 is shown as "0:00" with the bar at the start.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the refresh loop in progressRunnable one second from now.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only user drags seek, and only when the service is on this
                                // playlist; the time label follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }
                );

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Handler for the timer that advances the playlist progress indicator.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the stored playlist.
     *
     * @param maxAgeMillis the maximum age of the stored playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no fresh enough
        // file exists; a max age of 0 is passed when track info is showing or loading.
        Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.action.LOAD",
                null, this, Audio597745_PlaylistManager.class);

        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME",
                "Audio597745_playlist.json");
        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the playlist to storage.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.action.SAVE",
                null, this, Audio597745_PlaylistManager.class);

        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME",
                "Audio597745_playlist.json");
        // The playlist is placed in the manager before the SAVE request is sent.
        Audio597745_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows/Hides the play and pause buttons
     */
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this playlist; for example, music
        // playing from another playlist still shows the play button here.
        boolean localPlaylistPlaying =
                isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (localPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (localPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential mode resets the drawable and uses the alternate tint; shuffle keeps the current
     * drawable and switches to the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:

                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp)
                    );
                    button.setColorFilter(themeAltColor,
                            android.graphics.PorterDuff.Mode.SRC_IN
                    );

                    break;
                case SHUFFLE:

                    button.setColorFilter(themeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN
                    );

                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp)
                    );
                    button.setColorFilter(themeAltColor,
                            android.graphics.PorterDuff.Mode.SRC_IN
                    );
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
        // drawable and differ only in tint.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter
                            (ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN
                    );

                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatIndicator.setColorFilter(themeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN
                    );

                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp)
                    );
                repeatIndicator.setColorFilter(themeAltColor,
                        android.graphics.PorterDuff.Mode.SRC_IN
                );
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, so callers can pass null to stay silent.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // Views are looked up lazily and cached; the time and title setters all follow this
        // pattern.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text survives into
        // instance state.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startBlink() {
        // Stops the blinker and leaves the current time visible; it does nothing until the time
        // view has been looked up.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkPausedTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIcons() {
        // Icons follow the stored preferences, not the playlist fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the track that
     * the service is currently on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist differs from the screen's old one, the new list is handed
        // over only if it is the same playlist. In that case its current index is moved to the
        // track the service is on. For example, a track the service plays at index 4 that sits at
        // index 2 in the new list becomes index 2. A list from another playlist makes the method
        // return without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist ordered = audioService.getPlaylist();

            if (ordered != null) {
                Playlist.prepareComparison();

                if (!ordered.isEqualTo(playlist)) {
                    if (!ordered.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = ordered.getCurrentIndex();

                    // The service index is trusted only if it points at the item the service is
                    // actually on; otherwise the item is searched in the new list, first by
                    // identity and then by uri.
                    if (index == -1 || !AudioItem.isSameTrack(
                            ordered.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, from a track missing in the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's player state, so the rows show the right
                // play or pause marks.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback state on a
     * background thread; owner must be set before execution. It returns true when any record
     * changed, and only then does onPostExecute redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio597745 owner;

        @Override
        @SuppressWarnings(value = {"unchecked"})
        protected Object doInBackground(Object[] Object) {
            boolean result = false;

            if (owner.playlist != null &&
                    owner.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean localPlaylistPlaying =
                            owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // When another playlist is playing, AudioItem.empty() stands in as current
                    // item, so no row of this list matches it.
                    AudioItem currentItem = localPlaylistPlaying ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    // Checking isCancelled on each pass lets onStop end a long scan early.
                    for (int i = 0;
                         i < size && !isCancelled();
                         ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean currentlyInPlaylist = item.isSameAs(currentItem);

                            if (owner.cacheService.hasCacheItem(uri)) {
                                boolean cacheFileExists;
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                // A record flagged downloaded whose file is gone, or whose caching
                                // is off, loses the flag. A record whose status says DOWNLOADED
                                // but whose flag is unset gets the flag when the file exists, and
                                // is reset to NONE otherwise; that branch always reports a change.
                                if (cacheItem.downloaded) {
                                    cacheFileExists = cachingEnabled &&
                                            owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(
                                                    owner.cacheService.getCachePath(uri))
                                            ).exists();

                                    if (!cacheFileExists) {
                                        owner.cacheService.setDownloadedFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    cacheFileExists = cachingEnabled &&
                                            owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(
                                                    owner.cacheService.getCachePath(uri))
                                            ).exists();

                                    if (cacheFileExists) {
                                        owner.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto-download enabled, queued records start downloading
                                // unless the item is not downloadable or is a live stream.
                                boolean enqueuing = autoDownload &&
                                        status == CacheItem.Status.QUEUED;

                                if (enqueuing) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // A row still marked playing or streaming is marked STOPPED
                                    // unless it is the service's current track on this playlist.
                                    if ((status == CacheItem.Status.PLAYING ||
                                            status == CacheItem.Status.STREAMING) &&
                                            (!localPlaylistPlaying || !currentlyInPlaylist)) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, otherwise unchanged.
                            if (localPlaylistPlaying && currentlyInPlaylist) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }

                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // no service, so only the downloaded flags and cache files are checked
                    int size = owner.playlist.size();

                    for (int i = 0;
                         i < size && !isCancelled();
                         ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.hasCacheItem(uri)) {
                                boolean cacheFileExists;
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    cacheFileExists = cachingEnabled &&
                                            owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(
                                                    owner.cacheService.getCachePath(uri))
                                            ).exists();

                                    if (!cacheFileExists) {
                                        owner.cacheService.setDownloadedFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    cacheFileExists = cachingEnabled &&
                                            owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(
                                                    owner.cacheService.getCachePath(uri))
                                            ).exists();

                                    if (cacheFileExists) {
                                        owner.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean cacheStatusChanged = (Boolean) result;

            if (!isCancelled() && cacheStatusChanged) {
                if (owner.playlistView != null) {
                    // redraw so that the changed cache states are visible
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is on this playlist, so music from another
         * list never changes this screen. State changes update the buttons, bar and blinker;
         * position changes move the bar; text changes set the title; errors show their message as
         * the title.
         */
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            // only react to the service while it is playing this activity's playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.Evnotro.LaguSaredonaKuburanBand.extra.STATE");

                intent.getIntExtra(
                        "com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE",
                        0
                );

                AudioService.PlayerState playerState =
                        AudioService.PlayerState.valueOf(state);

                // Preparing and Playing show the pause button and keep the time steady. Paused
                // shows the play button and starts the blinking time. Stopped resets the bar and
                // time to zero and clears the title.
                switch (playerState) {
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        startBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlink();

                        // The title is cleared only when it holds real text; null or the no_track
                        // placeholder stays as it is.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:

                        updateControls();
                        updatePlayButtons(true);
                        startBlink();

                        break;
                    case Paused:

                        updatePlayButtons(false);
                        blinkPausedTime();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their play and pause marks follow the
                // player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.POSITION_CHANGED".equals(action)) {
                // Broadcasts that arrive before the seek bar has been looked up are dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.Evnotro.LaguSaredonaKuburanBand.extra.SEEK_POSITION", 0
                    );

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(
                            seekPosition)
                    );
                }
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String textNowPlaying = intent.getStringExtra(
                        "com.Evnotro.LaguSaredonaKuburanBand.extra.NOW_PLAYING_TEXT"
                );

                // A stopped player clears the text unless it already shows "no track"
                if (textNowPlaying != null && textNowPlaying.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        textNowPlaying = "";
                    }
                } else {
                    textNowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(textNowPlaying);
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.ERROR_MESSAGE");

                if (message != null) {
                    // A null error message leaves the current title in place.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // Do nothing
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if (!"com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist with the stored
         * shuffle and repeat modes. The loaded one is also saved back and refreshes the controls,
         * while the expanded one hides the spinner. PLAYLIST_NOT_LOADED starts an expansion, and
         * an ERROR_EXPANDING status hides the spinner.
         */
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            String playlistStatus = null;

            boolean needPlaylistRefresh = "com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);

            if (needPlaylistRefresh) {
                // Worked out before playlist is replaced: true when the service's playlist matches
                // the old one or the service has none, false without a service.
                boolean playlistPlaying = audioService == null ? false :
                        (audioService.getPlaylist() != null ?
                                audioService.getPlaylist().isSamePlaylist(playlist) : true);
                Playlist.RepeatMode repeatMode = Audio597745.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio597745.this.getShuffleMode();

                Playlist loaded = Audio597745_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    // The stored modes override whatever the loaded file carried, so the screen
                    // keeps the user's last shuffle and repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();
                    // Saving right after a load rewrites the file with the mode changes just
                    // applied.
                    savePlaylist();

                    // If the service was on the old list, it switches to the new object so both
                    // share one playlist again.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        blinkPausedTime();
                    }
                }
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored playlist exists, so the tracks are expanded from resources,
                // which also saves the result.
                expandPlaylist();
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = audioService == null ? false :
                        (audioService.getPlaylist() != null ?
                                audioService.getPlaylist().isSamePlaylist(playlist) : true);

                Playlist.RepeatMode repeatMode = Audio597745.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio597745.this.getShuffleMode();
                Playlist loaded = Audio597745_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshing();
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.Audio597745.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get playlist status
                playlistStatus = intent.getStringExtra(
                        "com.Evnotro.LaguSaredonaKuburanBand.PlaylistManager.extra.STATUS"
                );

                if (playlistStatus != null) {
                    // The status name must match a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING changes the screen, by ending the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:

                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
