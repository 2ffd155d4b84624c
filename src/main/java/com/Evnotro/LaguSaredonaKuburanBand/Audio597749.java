/*
 * Shows a list of audio tracks with a control bar and plays them through a bound AudioService,
 * which it drives with intents and hears back from through local broadcasts handled by
 * AudioServiceReceiver. The list is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, it is loaded or expanded by Audio597749_PlaylistManager. That
 * service's broadcasts reach PlaylistManagerReceiver, which swaps the new list into the playlist
 * field, the adapter and the service. onStart binds the service and registers the receivers, and
 * onStop saves the list, unbinds and unregisters, so each visible period pairs one bind with one
 * unbind. A track's context menu can set it as a ringtone, notification or alarm sound after a
 * write-settings step and a storage permission step, share it, or open a track info dialog filled
 * by background tasks.
 */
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

/**
 * The activity is the click listener for the control buttons and also the item click and context
 * menu listener of its PlaylistAdapter, which is why refreshAdapter passes it to the adapter three
 * times.
 */
public class Audio597749 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it about this activity with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * The track* strings hold the texts for the track info dialog (id 2). onTrackInfoLoaded fills
     * them, onPrepareDialog shows each non-empty one, and onSaveInstanceState keeps them across
     * recreation.
     */
    String trackAlbum;
    String trackArtist;
    String trackDescription;
    /**
     * Non-null while track info is being fetched for this item. It is saved in instance state, and
     * when onCreate finds it again it asks for a playlist no older than 0 ms, and
     * onPrepareDialog(3) starts the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * The running track info task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by onTrackInfoLoaded and stopProgressWait.
     */
    TrackInfoTask trackInfoTask;
    String trackShoutcast;
    String trackTitle;
    String trackYear;
    /**
     * Cancelled and set to null in onStop, so a later run finds no task.
     */
    private CacheSyncTask cacheSyncTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Vertical scroll offset of the track info dialog. It is read from the dialog's scroll view
     * when state is saved and reapplied by onPrepareDialog; onTrackInfoLoaded and initTrackInfo
     * reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * isNewUrl refuses this URI, so a live stream with it goes straight to empty info instead of a
     * metadata fetch. It is saved under the key "LastBad7Html", and volatile makes a write from
     * another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The refresh menu item whose action view is expanded to show work in progress. It is null
     * before the menu exists and when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * True while the track info dialog is meant to be up. Both of the dialog's closing paths clear
     * it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Each use checks for null, because
     * commands can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * The list the adapter shows. After onServiceConnected it can be the very object the service
     * plays, so a change to one is seen by both.
     */
    private Playlist playlist;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private ItemLoader itemLoader;
    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    private SeekBar seekBar;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Looked up lazily by setCurrentTime. The blink timer and resetBlink act on it only once it is
     * set.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set, and onCreate then stores the value of AppThemeHelper.getThemeIndex.
     * The share text passes this value to AppThemeHelper.getAppName.
     */
    int defaultThemeColor = -1;
    private int swatchColor;
    /**
     * Tracks the cache service connection. While cacheService is null, downloads and deletions
     * fall back to intents for AudioCacheService, and cancelling a download does nothing.
     */
    private boolean cacheBound;
    /**
     * True when the track list must come from the playlist manager rather than straight from
     * resources. It gates the save in onStop, the reload in onRestart and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or service connection that finds both a list and a
     * service plays track 0. onCreate starts it at false.
     */
    private boolean autoPlayFirst;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance when the activity is replaced by a
     * configuration change, and set to false in onPause.
     */
    private boolean configChanging;
    /**
     * Remembers that the refresh progress should start once the menu exists. onCreateOptionsMenu
     * acts on it, and it is kept in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the menu. It is true for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists. refreshUi and the
     * service receiver compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;

    /**
     * The request type and track index of a sound request that waits on a permission step; -1 in
     * both means none. They carry the request across requestWriteSettings, the settings screen,
     * onActivityResult and onRequestPermissionsResult.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * One Toast, created on first use by showToast, so each message updates the same Toast instead
     * of creating a new one.
     */
    private Toast toast = null;

    /**
     * activeColor tints controls in their on state, and the buttons and time texts. inactiveColor
     * tints shuffle and repeat when they are off. applyColors replaces both values.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries. Each one is checked both when the menu is built and
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility that the next blink tick gives the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread. Task callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * The screen rotation recorded in onCreate, or -1 when no display was found.
     */
    private int lastRotation = -1;
    /**
     * The track index from the AutoPlayTrack intent extra, or -1 for none. It is played once both
     * a list and the service exist, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }



    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio597749_activity_title);
    }



    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }



    /**
     * The audio_main layout must contain a view with the id recycler, since onCreate uses it
     * without a null check. Every other control is looked up with a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and restores the dialog and title state, then gets the track list by
     * one of three routes. It builds the list from resources at once, asks the playlist manager to
     * load its saved file, or, while the manager is already busy, waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for onStart and onStop, which register and unregister the three receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio597749_activity_title);
        // The control bar sits in a ViewStub, which inflating replaces in the hierarchy. With
        // NO_ID the inflated root keeps the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because setPlayButtonVisible toggles them
        // often. The lookup runs only while a field is still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Fixed size tells the RecyclerView that adapter changes do not change its own size. The
        // layout manager is kept so that savePlaylistState and refreshAdapter can read and set the
        // scroll position.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultThemeColor == -1) {
            this.defaultThemeColor = AppThemeHelper.getThemeIndex(this);
        }
        boolean getTrackInfo = false;
        // Restores the values onSaveInstanceState wrote, so the keys must match exactly. A missing
        // key gives null, false or the given default.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means the info fetch was still running when the activity went away.
            // getTrackInfo records that for the playlist load below.
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                getTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes back into the title view at once, before the service
            // reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack picks a track to start once the list and service are ready; it is -1 when
        // the extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // While the playlist manager is loading or expanding, a list is already on its way through
        // PlaylistManagerReceiver, so no new request is made.
        if (!Audio597749_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the track type and file arrays. An expandable list needs
            // the manager, and any other list is built here.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio597749_track_types, R.array.Audio597749_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Loads the saved playlist file. The maximum age is one day,
                // unless track info is being shown or fetched; in that case it is 0, which forces
                // a fresh copy.
                loadPlaylist((this.showingTrackInfo || getTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A list that needs no expansion is built synchronously from the resource arrays
                // with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio597749/playlist_1037992_245788_597749";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio597749_track_files, R.array.Audio597749_track_titles, R.array.Audio597749_track_descriptions, R.array.Audio597749_track_types);
                tracksExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                // The id is the class name, the same id expandPlaylist gives its list, so both
                // routes produce lists with the same id.
                tracksExpander.id = getClass().getName();
                this.playlist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start both flags come from the resources; after recreation they keep
            // their saved values.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio597749_track_types, R.array.Audio597749_track_files);
            }
            // An expansion in progress shows the refresh progress, which waits for the menu if the
            // menu does not exist yet.
            if (Audio597749_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 tells applyColors to take the colours from the toolbar theme.
        applyColors(-1);
    }

    /**
     * With -1, activeColor becomes the toolbar theme's text colour, or keeps its earlier value if
     * no toolbar theme resolves; any other value is used as given. inactiveColor starts equal to
     * activeColor and becomes the theme's secondary text colour when a toolbar theme exists, so
     * without one both colours are the same.
     */
    private void applyColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveToolbarThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.activeColor = toolbarColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.resolveToolbarThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }
        // Play, pause, previous, next and the texts take activeColor. Shuffle and repeat take
        // inactiveColor here whatever their mode; updateShuffleIndicator and updateRepeatIndicator
        // set the tint for each mode when they run.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A palette value other than -1 paints the control bar background. The second value goes to
     * applyColors, where -1 again means theme colours. Example: with palette -1 and colour C, the
     * background is unchanged and the controls are tinted C.
     */
    @Override
    protected void onToolbarSwatchReady(int palette, int color) {
        if (palette != -1) {
            this.swatchColor = palette;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(color);
    }



    /**
     * Binds the audio service once per visible period and registers three receivers. Each receiver
     * is created only when it is null, and only onStop sets it to null, so repeated starts never
     * register one twice.
     */
    @Override
    protected void onStart() {
        super.onStart();


        // The player type is read again on every start, so a change made elsewhere takes effect on
        // return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE means the service is created if it is not
            // running. bindRequested stops a second bind while the first one is still pending.
            Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The service receiver listens for five actions: state, now-playing text, position, track
        // change and error.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.broadcast.STATE_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.POSITION_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.TRACK_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        // Replies from SetRingtoneService, which setRingtone starts, arrive through this receiver.
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // The playlist manager's results (loaded, not loaded, saved, expanded and error) come
        // through this receiver.
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // When audioService is still null, as on a first start, this shows the stopped state with
        // no track. onServiceConnected refreshes again once the service is there.
        refreshUi();
    }


    /**
     * On return from the stopped state, an expandable list is refreshed through the manager. An
     * EXPANDED status runs the expansion again, a SAVED status reloads the file with a one-day
     * limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio597749_PlaylistManager.getStatus(this);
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



    /**
     * Saves the scroll position and player state each time the activity leaves the foreground;
     * refreshAdapter reads the position back.
     */
    @Override
    protected void onPause() {

        super.onPause();
        savePlaylistState();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases what onStart took and saves the expandable list through the manager.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding. An expansion
        // started by expandPlaylist is asked to save afterwards anyway.
        if (this.playlistExpandable && !Audio597749_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistAsync();
        }
        // cancel(true) may interrupt the task's thread.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The unbind depends on bindRequested, not serviceBound, so a bind that has not connected
        // yet is released too. Both flags are cleared so the next onStart binds again.
        if (this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Each receiver is unregistered and set to null, so onStart registers a new one.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped. A null titleView makes the next
        // refreshUi take the title from the service.
        this.titleView = null;
        this.seekBar = null;
        // Collapses any refresh progress and clears the pending start flag.
        hideRefreshItem();

    }

    /**
     * Cancels the track info task and clears both track info fields. audioService is dropped
     * without an unbind here; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        // The paused time stops blinking with the screen.
        this.blinkTimer.stop();
        super.onDestroy();
    }


    /**
     * Marks that a configuration change is replacing the activity; the base class result is
     * returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when set, so when onCreate reads null, no fetch was pending.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise nothing is
        // written, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);


    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Starts a full rebuild of the list by the playlist manager service. A list carrying the
     * folder, load policy, saved modes and id is handed to the manager through setLoadedPlaylist
     * before the service starts. The service gets the ids of the four track arrays and the JSON
     * file name, and SAVE_AFTER_EXPANDING set to true. The result comes back as PLAYLIST_EXPANDED
     * or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio597749_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio597749/playlist_1037992_245788_597749";
        playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio597749_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597749_track_files);
        intent.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597749_track_titles);
        intent.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597749_track_descriptions);
        intent.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597749_track_types);
        intent.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597749_playlist.json");
        intent.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    /**
     * Points the list view at the current playlist, creating the adapter on first use, then
     * restores the saved scroll position and runs any pending auto-play. Both auto-play requests
     * are used up after one try whenever a list and a service exist, even if playback is left
     * alone; without a service they wait for onServiceConnected. Example: AutoPlayTrack 3 while
     * the service plays another list; the service is neither stopped nor paused, so nothing starts
     * and autoPlayTrack goes back to -1.
     */
    private void refreshAdapter() {
        // There is nothing to do before onCreate has found the recycler.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio597749));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The activity's private preferences are the file that savePlaylistState writes to.
        // listIndex is the first fully visible row, or 0 when none is visible.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback is taken over only when the service is stopped, or paused on a
                // different list. A service already playing this list is left alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayFirst = false;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * Negative indexes, such as the -1 a row without a position reports, are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Moves the local selection first. Only if the adapter has that row and the service is known
     * does it hand the list to the service and start it with the play action and the index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping titleView makes the next refreshUi fetch the title from the service.
            this.titleView = null;


            // Without a binding, the same intent is also bound, and onServiceConnected then
            // refreshes the UI; with a binding, the UI refreshes now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshUi();
            }
        }
    }

    /**
     * A named preference file that any code can open by this name. It is separate from
     * getPreferences, which keeps the scroll position in a file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.appdev.LaguSaredonaKuburanBand.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode everywhere it is held: in the service, the local list, the indicator and
     * the preferences, which getRepeatMode reads back. commit writes at once. Menu choices pass
     * null and stay silent, while button taps pass a toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The local list is reshuffled when shuffle turns on. The service's list gets the same mode
     * and is reshuffled only when hasSameOrder says it differs from the local list, or when there
     * is no local list. Turning shuffle off only changes the mode fields; no order is restored
     * here. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !audioPlaylist.hasSameOrder(this.playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Returns the stored mode, or OFF when none was stored. valueOf throws
     * IllegalArgumentException for a stored name that is no RepeatMode constant. The list and
     * service fallbacks apply only when getPrefs returns null, since otherwise mode is never null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            return this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Returns the stored mode, or SEQUENTIAL when none was stored. An unknown stored name makes
     * valueOf throw, and the list and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            return this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, plus the list's player state and current index when a
     * list exists. Example: with rows 4 to 9 fully visible, 4 is stored; with no row fully visible
     * the layout manager returns -1, which is stored as 0.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int currentItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentItem == -1) {
                currentItem = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When sharing is enabled, the share item is pinned to the app bar; otherwise it is removed.
     * The refresh item is kept only when needRefreshAction is set. Keeping a reference to it lets
     * showRefreshItem expand it later, and a progress request made before the menu existed is
     * carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes. Shuffle
     * maps SEQUENTIAL to off and any other mode to on. Repeat starts at off and the switch changes
     * it only for ONE_TRACK and ALL_TRACKS, so OFF needs no case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int shuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeSubMenuItem = shuffleModeSubMenu.findItem(shuffleModeId);
                if (shuffleModeSubMenuItem != null) {
                    shuffleModeSubMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeSubMenuItem = repeatModeSubMenu.findItem(repeatModeId);
                if (repeatModeSubMenuItem != null) {
                    repeatModeSubMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answered with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, then the list is rebuilt through the manager.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            // Repeat choices are taken only when a list exists; otherwise the item goes on to the
            // base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            // Builds the share text in this order: the service's now-playing text inside
            // listening_to, plus the URI when the current item is remote; otherwise describeItem
            // of the local current item; otherwise the app name. A now-playing text equal to
            // no_track is skipped. Example: the service plays a remote item with text T and URI U,
            // and the message is listening_to(T), a space, then U.
            case R.id.share:
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem share_item = this.audioService.getCurrentItem();
                    if (share_item != null && share_item.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + share_item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = describeItem(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppThemeHelper.getAppName(this, this.defaultThemeColor));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(sendIntent);
                handled = true;
                break;
            // Shuffle choices leave handled false, so the base class also gets the item and its
            // answer is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent only when the service is known, but it counts as handled either way.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service exists and plays the same list this screen shows. refreshUi, the play
     * button and the service receiver follow the service only in this case.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The group id picks the action and the item id is the track index, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * invalid index leaves the menu empty, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(selectedIndex)) {
            AudioItem item = this.playlist.getItem(selectedIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action; an id of -1 goes to the base
     * class. Sound choices first make sure the app may change system settings, then ask for the
     * storage permission, and only then set the sound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestTrackPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                handled = true;
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestTrackPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                handled = true;
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestTrackPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                handled = true;
                break;
            // The share text comes from describeItem, or the app name when that is empty. A
            // missing list or item gives an error toast instead of a send.
            case 4:
                if (this.shareEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String message = describeItem(trackItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppThemeHelper.getAppName(this, this.defaultThemeColor));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                handled = true;
                break;
            // Stores the item and opens the progress dialog. onPrepareDialog(3) starts the fetch
            // for it, and onTrackInfoLoaded replaces the progress dialog with the info dialog.
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        infoItem.source.isLiveStream();
                        this.trackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            // Download, then play. A play intent carrying the track index, list id, manager
            // prefix, title and a PendingIntent that reloads the saved playlist is wrapped in a
            // PendingIntent and handed to the downloader. PendingIntents with equal intents and
            // the same request code are one PendingIntent, so each gets its own code from
            // RequestCodes.next. Only downloadable items that are not live streams qualify.
            case 11:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                        int playCookie = RequestCodes.next();
                        Playlist listForPlayback = this.playlist;
                        String autoplayTitle = trackItem.title;
                        Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
                        if (listForPlayback != null) {
                            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_ID", listForPlayback.id);
                        }
                        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_MANAGER_PREFIX", Audio597749_PlaylistManager.getActionPrefix());
                        if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TITLE", autoplayTitle);
                        }
                        Intent loadPlaylistIntent = Audio597749_PlaylistManager.createLoadIntent(this, "Audio597749_playlist.json");
                        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent onCompleteIntent = PendingIntent.getService(this, playCookie, intent, 0);
                        if (onCompleteIntent != null) {
                            // A bound cache service queues the download directly. Otherwise a
                            // DOWNLOAD intent carrying the autoplay PendingIntent starts
                            // AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(trackItem.uri, false, true, onCompleteIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY_INTENT", onCompleteIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            // Downloads the item with no playback afterwards, through the bound service or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        this.cacheService.cancelDownload(trackItem.uri);
                    }
                }
                handled = true;
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrack(trackIndex);
                handled = true;
                break;
            case 15:
                playTrack(trackIndex);
                handled = true;
                break;
            // Pause applies only to the track the service is playing from this list; any other
            // track is left alone.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Resets the saved position to 0. A track the service is playing from this list is
            // also sought to 0; for any other track only the cache record changes, which needs the
            // cache service. The rows are redrawn when anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        changed = true;
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
                        }
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                handled = true;
                break;
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * contextType is also used as the permission request code: 1 ringtone, 2 notification, 3
     * alarm. onRequestPermissionsResult maps the same codes to the RingtoneManager types, so the
     * two switches must stay in step.
     */
    private void requestTrackPermission(final int contextType, final int trackIndex) {
        // The pair is stored before any dialog so that it lasts until the asynchronous answer in
        // onRequestPermissionsResult.
        this.pendingRequestType = contextType;
        this.pendingTrackIndex = trackIndex;
        // When the permission is already granted, the sound is set at once and the pending pair
        // is cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains first, and OK then
            // requests the permission with the stored type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio597749.this.pendingRequestType = -1;
                                Audio597749.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio597749.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio597749.this.pendingRequestType);
                                break;
                            default:
                                Audio597749.this.pendingRequestType = -1;
                                Audio597749.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio597749.this.pendingRequestType = -1;
                        Audio597749.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // contextType serves as the request code, which onRequestPermissionsResult reads
                // back.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, contextType);
            }
        } else {
            switch (contextType) {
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
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener gets OK and Cancel and tells them apart by the button value. The cancel
     * listener handles a dialog closed without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * An empty grantResults, which the system gives when the request is interrupted, counts as
     * denied. Other codes go to the base class. The pending pair is cleared on every path, so a
     * later result cannot act on an old track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks, through a dialog, to open the system screen where the user lets this package change
     * system settings, with request code 50. onActivityResult checks the right again and goes on
     * to requestTrackPermission with the stored pair. Any refusal in the dialog clears the pair.
     */
    private void requestWriteSettings(final int contextType, final int trackIndex) {
        this.pendingRequestType = contextType;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio597749.this.pendingRequestType = -1;
                        Audio597749.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + Audio597749.this.getPackageName()));
                        Audio597749.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio597749.this.pendingRequestType = -1;
                        Audio597749.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio597749.this.pendingRequestType = -1;
                Audio597749.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists only from API 23. Earlier versions have no such check, so
     * true is returned and the settings step is skipped.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the task fields at once and posts the dialog work to the handler, so that work runs
     * on the main thread whatever thread calls this. The info dialog gets the item's title and
     * description, while artist, album and year are emptied, so their sections hide.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamStatus info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio597749.this.removeDialog(3);

                    // With no stream data, the dialog gets only the item title and no stream
                    // section. Otherwise the stream's song title follows after a blank line, and
                    // the stream section lists, one per line, the status, the current and unique
                    // listeners, the peak, the maximum and the bitrate. Example: item title A and
                    // song title S give A, a blank line, then S.
                    if (info == null || info == StreamStatus.empty()) {
                        Audio597749.this.trackTitle = item.title;
                        Audio597749.this.trackShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio597749.this.trackTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio597749.this.trackTitle = item.title;
                        }
                        // A streamStatus of 0 selects the offline text; any other value selects
                        // online.
                        Audio597749.this.trackShoutcast = ((Audio597749.this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + separator) + Audio597749.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator + Audio597749.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + Audio597749.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator + Audio597749.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    Audio597749.this.trackArtist = "";
                    Audio597749.this.trackAlbum = "";
                    Audio597749.this.trackYear = "";
                    Audio597749.this.trackDescription = item.description;
                    Audio597749.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), or onPrepareDialog
                    // leaves the dialog unfilled.
                    Audio597749.this.showingTrackInfo = true;
                    Audio597749.this.showDialog(2);
                    Audio597749.this.isNewUrl(item.uri);
                }
            });
        }
    }

    // The wait for track info is over, so nothing is left for the progress dialog to cancel.
    void stopProgressWait() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    // A track info dialog opens scrolled to its top.
    void initTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    // The framework app bar needs no change while the track info dialog shows.
    void setUpActionBarForShowingTrackInfo() {
    }

    /**
     * False for a null URL and for the URI stored in lastBadHtml; any other URI counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Dialog 2 is the info dialog and dialog 3 the progress dialog shown during a fetch. The
     * system calls this once per id and calls onPrepareDialog before every showing, so the content
     * is set there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog and onSaveInstanceState need its views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog2, int which) {
                        // Both ways of closing clear showingTrackInfo, so onSaveInstanceState no
                        // longer records the dialog as shown.
                        Audio597749.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog2) {
                        Audio597749.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling while a task runs stops the task and removes the dialog, so a later
                // showDialog(3) builds a new one and prepares a new fetch. A cancel with no task
                // running does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog2) {
                        if (Audio597749.this.trackInfoTask != null) {
                            Audio597749.this.trackInfoTask.cancel(true);
                            Audio597749.this.trackInfoTask = null;
                            Audio597749.this.trackInfoItem = null;
                            Audio597749.this.removeDialog(3);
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
     * For dialog 2, each section's heading, divider and text show only when its value is
     * non-empty; otherwise all three are GONE. The title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                // Reached only when the description is shown, since every other branch above
                // returns first. The scroll is posted so it runs after the dialog has laid out its
                // content.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio597749.this.trackInfoScrollY);
                        }
                    });
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch each time it is prepared, including when a recreated
            // activity restores it with a saved trackInfoItem. Assets are read through the asset
            // manager, and items that are neither live streams nor assets go to AudioLoadTask with
            // their URI.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream URL that is not the recorded bad URL fetches stream metadata.
                    // A failed fetch records the bad URL and ends the wait with a message.
                    if (isNewUrl(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask.DataListener callback = new Audio597749TrackDataListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoLoaded(item, StreamStatus.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoListener callback = new Audio597749TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            // Example: folder F and URI a.mp3 open F/a.mp3; with no folder, the
                            // URI is used as it is.
                            String assetFile = item.uri;
                            // No list yet when Android restores this dialog while the list loads.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio597749ShowTrackInfoTask(this, item));
                                return;
                            }
                            return;
                        }
                    } else {
                        AudioLoadTask audioTask = new AudioLoadTask(callback);
                        this.trackInfoTask = audioTask;
                        audioTask.execute(new String[]{item.uri});
                        return;
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio597749UnableToGetInfoTask(this));
            }
        }
    }

    /**
     * Code 50 marks the return from the settings screen opened by requestWriteSettings. The
     * outcome comes from canWriteSettings rather than resultCode: a granted right goes on with the
     * stored pair, and a refusal clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    requestTrackPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, that a list exists, that the index is
     * valid with an item, that the item is no live stream, and, for ringtones, that there is
     * telephony. Each failure gives its own toast. The work is done by SetRingtoneService, which
     * gets the item, the folder and the type, and whose RINGTONE_SET and ERROR broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state with read and write
        // access.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                // Java matches cases by value, so the default written before the alarm case does
                // not stop TYPE_ALARM from reaching its own case.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * The format is "Title (artist, album, year) uri", and parts that are empty are left out.
     * With no title, only the URI is used. The result is wrapped in the listening_to string,
     * unless it is empty.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title T with no artist, album B and year Y gives "T (B, Y)"; artist R
                // alone gives "T (R)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items get a space and their URI after the title, for example "T (B, Y)
                // U".
                message = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the whole list to the service with the current index, or index 0 when
            // there is no list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next steer the service when it plays this list. Otherwise they only
                // move the local selection and redraw the rows, without playing anything.
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and names the new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, naming each
                // new mode in a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expanding the action view shows the refresh progress, and the pending flag is cleared
     * because the request has been carried out.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        // the menu is not created yet; start the progress once it is
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the progress if the item exists. The pending flag is cleared either way, so a menu
     * created later does not start it.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }


    /**
     * Rebuilds the control bar from the service. Without a service, or when the service plays
     * another list, the bar is reset: the seek bar is disabled, the times read 0:00, the title
     * reads no_track, the time label stops blinking and the rows are redrawn.
     */
    private void refreshUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistActive()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when the cached view is gone or the
                // shown text is missing or no_track; otherwise an error message or a blanked title
                // stays. Example: after onStop drops titleView, the next refresh always shows the
                // service's now-playing text.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                // -1 from the service means no position yet, shown as 0:00.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // While playing, progressUpdater runs a second later and keeps posting itself
                // again.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each refresh. Only moves made by the user
            // count: they seek only while this list plays, but they update the time label whenever
            // the service exists.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio597749.this.audioService != null) {
                        if (Audio597749.this.isPlaylistActive()) {
                            Audio597749.this.audioService.seekTo(progress);
                        }
                        Audio597749.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The play and pause buttons are set to match whether the service is playing.
            setPlayButtonVisible(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to read Audio597749_playlist.json within the given age. PLAYLIST_LOADED
     * brings the list, and PLAYLIST_NOT_LOADED makes the receiver start an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.action.LOAD", null, this, Audio597749_PlaylistManager.class);
        intent.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597749_playlist.json");
        intent.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list goes through the manager's static slot, set before the SAVE intent starts the
     * service, and is written to the same file that loadPlaylist reads.
     */
    private void savePlaylistAsync() {
        Intent intent = new Intent("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.action.SAVE", null, this, Audio597749_PlaylistManager.class);
        intent.putExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597749_playlist.json");
        Audio597749_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * visible means the pause button shows and the play button hides; it needs the service to be
     * playing and this list to be active. Example: playing is true but the service plays another
     * list, so play shows.
     */
    private void setPlayButtonVisible(boolean playing) {
        boolean visible = playing && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the button activeColor and keeps its image. Off, and any other value, set
     * the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off uses the repeat icon in inactiveColor. Single uses the repeat-one icon and all uses the
     * repeat icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            switch (repeatMode) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing. The Toast is created on first use and its text replaced
     * each time.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastString);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is kept for saving and comparisons
     * even when the control bar is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {

            this.titleView.setText(title);
        }
    }

    /**
     * Stops the timer and makes the label visible, since the timer may stop on an invisible tick.
     * Does nothing while the label has not been looked up.
     */
    private void resetBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Broadcasts are ignored while the service plays another list, so playback of something else
     * never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio597749.this.isPlaylistActive()) {
                return;
            }
            if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.STATE");
                intent.getIntExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        Audio597749.this.setPlayButtonVisible(false);
                        if (Audio597749.this.blinkTimer != null) {
                            Audio597749.this.blinkTimer.start();
                        }
                        break;
                    // Playing refreshes the whole bar, which also starts the once-a-second
                    // updater.
                    case Playing:
                        Audio597749.this.refreshUi();
                        Audio597749.this.setPlayButtonVisible(true);
                        Audio597749.this.resetBlink();
                        break;
                    // Stopped zeroes the position, shows the play button, stops the blinking and
                    // blanks the title unless it already reads no_track.
                    case Stopped:
                        if (Audio597749.this.seekBar == null) {
                            Audio597749.this.seekBar = (SeekBar) Audio597749.this.findViewById(R.id.seekbar);
                        }
                        if (Audio597749.this.seekBar != null) {
                            Audio597749.this.seekBar.setProgress(0);
                        }
                        Audio597749.this.setCurrentTime("0:00");
                        Audio597749.this.setPlayButtonVisible(false);
                        Audio597749.this.resetBlink();
                        if (Audio597749.this.statusText != null && !Audio597749.this.statusText.equals(Audio597749.this.getString(R.string.no_track))) {
                            Audio597749.this.setTrackTitle("");
                            break;
                        }
                        break;
                    // Preparing takes the new title from the service and shows the pause button at
                    // 0:00 while the track loads.
                    case Preparing:
                        if (Audio597749.this.audioService != null) {
                            Audio597749.this.setTrackTitle(Audio597749.this.audioService.getNowPlayingText());
                        }
                        Audio597749.this.setPlayButtonVisible(true);
                        Audio597749.this.resetBlink();
                        if (Audio597749.this.seekBar != null) {
                            Audio597749.this.seekBar.setProgress(0);
                        }
                        Audio597749.this.setCurrentTime("0:00");
                        break;
                }
                // The rows are redrawn after every state change so the list shows the new state of
                // its items.
                RecyclerView.Adapter adapter = Audio597749.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio597749.this.seekBar != null) {
                    int position = intent.getIntExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.SEEK_POSITION", 0);
                    Audio597749.this.seekBar.setProgress(position);
                    Audio597749.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                return;
            }
            if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a new text replaces a
                // shown title with an empty string instead, as the Stopped case does. Example:
                // stopped with A shown and B arriving gives an empty title; with no_track shown, B
                // appears.
                if (title == null || title.length() == 0) {
                    title = Audio597749.this.getString(R.string.no_track);
                } else if (Audio597749.this.audioService != null && Audio597749.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio597749.this.statusText != null && !Audio597749.this.statusText.equals(Audio597749.this.getString(R.string.no_track))) {
                    title = "";
                }
                Audio597749.this.setTrackTitle(title);
                return;
            }
            if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A service error message takes the title's place; a missing message changes nothing.
            if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Audio597749.this.setTrackTitle(errorMsg);
                    return;
                }
                return;
            }
        }
    }


    /**
     * A background pass over every track that brings the cache records in line with the files on
     * disk and with what the service plays. It returns true when any record changed, so
     * onPostExecute redraws the rows. It returns false at once without a list or cache service,
     * and stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio597749 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                return false;
            }
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
                AudioService playingService = this.activity.audioService;
                boolean playlistsMatch = this.activity.playlist.isSamePlaylist(playingService.getPlaylist());
                // When the service plays another list, playingItem is AudioItem.empty(), and
                // playing is only acted on together with playlistsMatch.
                AudioItem playingItem = playlistsMatch ? playingService.getCurrentItem() : AudioItem.empty();
                int numTracks = this.activity.playlist.size();
                int i = 0;
                while (i < numTracks && !isCancelled()) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean playing = item.isSameAs(playingItem);
                        if (this.activity.cacheService.hasCacheItem(uri)) {
                            CacheItem ci = this.activity.cacheService.getCacheItem(uri);
                            // A record marked as downloaded loses the flag when caching is off,
                            // when its file name is empty, or when no file exists at its cache
                            // path.
                            if (ci.downloaded) {
                                if (!(cacheEnabled && this.activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(uri)).exists())) {
                                    this.activity.cacheService.setDownloadedFlag(uri, false);
                                    changed = true;
                                }
                            } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheEnabled && this.activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(uri)).exists()) {
                                    this.activity.cacheService.setDownloadedFlag(uri, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = ci.status;
                            // With auto-download on, queued items are sent to the downloader again.
                            if (autoDownload && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    this.activity.cacheService.downloadFile(item.uri);
                                }
                            } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                if (!playlistsMatch || !playing) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The track the service plays is marked STREAMING or PLAYING, or PAUSED
                        // when paused; a stopped service marks nothing here.
                        if (playlistsMatch && playing) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                int numTracks = this.activity.playlist.size();
                for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (this.activity.cacheService.hasCacheItem(uri)) {
                            CacheItem ci = this.activity.cacheService.getCacheItem(uri);
                            if (ci.downloaded) {
                                if (!(cacheEnabled && this.activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(uri)).exists())) {
                                    this.activity.cacheService.setDownloadedFlag(uri, false);
                                    changed = true;
                                }
                            } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheEnabled && this.activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(uri)).exists()) {
                                    this.activity.cacheService.setDownloadedFlag(uri, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object object) {
            // doInBackground returns a Boolean on every path, so the cast holds. A cancelled task
            // or a missing recycler skips the redraw.
            boolean changed = ((Boolean) object).booleanValue();
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistsMatch is computed before the field is replaced, so it compares against
                // the old list. No service gives false, while a service with no list leaves it
                // true.
                boolean playlistsMatch = true;
                if (Audio597749.this.audioService == null || Audio597749.this.audioService.getPlaylist() != null && !Audio597749.this.audioService.getPlaylist().isSamePlaylist(Audio597749.this.playlist)) {
                    playlistsMatch = false;
                }
                // The modes are read before the swap and copied onto the new list, so it uses the
                // stored choices.
                Playlist.RepeatMode repeatMode = Audio597749.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio597749.this.getShuffleMode();
                Playlist newPlaylist = Audio597749_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio597749.this.playlist = newPlaylist;
                    Audio597749.this.playlist.repeatMode = repeatMode;
                    Audio597749.this.playlist.shuffleMode = shuffleMode;
                    // The field already holds the new list when mergeLoaded runs, so its isEqualTo
                    // compares the service's list with the new one.
                    mergeLoaded(Audio597749.this.playlist);
                    Audio597749.this.refreshAdapter();
                    Audio597749.this.updateShuffleIndicator(Audio597749.this.getShuffleMode());
                    Audio597749.this.updateRepeatIndicator(Audio597749.this.getRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    Audio597749.this.savePlaylistAsync();
                    if (playlistsMatch) {
                        Audio597749.this.audioService.setPlaylist(Audio597749.this.playlist);
                        Audio597749.this.audioService.startPosition = 0;
                    }
                    Audio597749.this.refreshUi();
                    // Blinking resumes when the service is paused on this list.
                    if (Audio597749.this.audioService != null && Audio597749.this.isPlaylistActive() && Audio597749.this.audioService.getState() == AudioService.PlayerState.Paused && Audio597749.this.blinkTimer != null) {
                        Audio597749.this.blinkTimer.start();
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt.
                Audio597749.this.expandPlaylist();
                return;
            }
            // Handled like a loaded list but without a save, since expandPlaylist asked the
            // manager to save after expanding. The progress hides even when no list came back.
            if ("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = true;
                if (Audio597749.this.audioService == null || Audio597749.this.audioService.getPlaylist() != null && !Audio597749.this.audioService.getPlaylist().isSamePlaylist(Audio597749.this.playlist)) {
                    playlistsMatch = false;
                }
                Playlist.RepeatMode repeatMode = Audio597749.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio597749.this.getShuffleMode();
                Playlist newPlaylist = Audio597749_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio597749.this.playlist = newPlaylist;
                    Audio597749.this.playlist.repeatMode = repeatMode;
                    Audio597749.this.playlist.shuffleMode = shuffleMode;
                    mergeLoaded(Audio597749.this.playlist);
                    Audio597749.this.refreshAdapter();
                    Audio597749.this.updateShuffleIndicator(Audio597749.this.getShuffleMode());
                    Audio597749.this.updateRepeatIndicator(Audio597749.this.getRepeatMode());
                    if (playlistsMatch) {
                        Audio597749.this.audioService.setPlaylist(Audio597749.this.playlist);
                        Audio597749.this.audioService.startPosition = 0;
                    }
                }
                Audio597749.this.hideRefreshItem();
                return;
            }
            if ("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.appdev.LaguSaredonaKuburanBand.Audio597749.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the progress; loading and saving errors change
                // nothing. valueOf throws for an unknown status name.
                String status = intent.getStringExtra("com.appdev.LaguSaredonaKuburanBand.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
                        case ERROR_EXPANDING:
                            Audio597749.this.hideRefreshItem();
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
        }

        // keeps the service's current track and state when it plays an older copy of the new playlist
        private void mergeLoaded(Playlist newPlaylist) {
            // Hands the new list to the service whenever a service exists, except when the
            // service's list is neither equal to the new one nor the same list, which returns
            // early. For the same list with a different state, the service's current track is
            // carried over: its index in the service's list if that still points at the track,
            // else the track's place in the new list, found by item and then by URI. Example: no
            // current index, track X at index 5 in the new list, so index 5 is set.
            if (Audio597749.this.audioService != null && newPlaylist != null) {
                Playlist audioPlaylist = Audio597749.this.audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.prepareComparison();
                    if (!audioPlaylist.isEqualTo(Audio597749.this.playlist)) {
                        if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        int index = audioPlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(index), Audio597749.this.audioService.getCurrentItem())) {
                            AudioItem track = Audio597749.this.audioService.getCurrentItem();
                            if (track != null) {
                                index = newPlaylist.indexOf(track);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(track.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    newPlaylist.playerState = Audio597749.this.audioService.getState();
                }
                Audio597749.this.audioService.setPlaylist(newPlaylist);
                Audio597749.this.audioService.startPosition = 0;
            }
        }
    }

    /**
     * The service is taken from the binder's serviceReference. After the UI refresh the two lists
     * are reconciled: a service with no list or an empty one takes this one, and a service already
     * playing the same list wins. In that case this activity and its adapter switch to the
     * service's object, so both share its current index and state. Then a pending AutoPlayTrack or
     * autoPlayFirst is played once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio597749.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio597749.this.serviceBound = true;
            Audio597749.this.refreshUi();
            if (Audio597749.this.audioService != null && Audio597749.this.isPlaylistActive() && Audio597749.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio597749.this.blinkTimer != null) {
                    Audio597749.this.blinkTimer.start();
                }
            }
            if (Audio597749.this.playlist != null && Audio597749.this.audioService != null) {
                Playlist audioServicePlaylist = Audio597749.this.audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Audio597749.this.audioService.setPlaylist(Audio597749.this.playlist);
                    Audio597749.this.audioService.startPosition = 0;
                    Audio597749.this.audioService.setAutoPlay(false);
                } else if (Audio597749.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                    Audio597749.this.playlist = audioServicePlaylist;
                    Audio597749.this.audioService.startPosition = 0;
                    Audio597749.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio597749.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                if (Audio597749.this.autoPlayTrack >= 0) {
                    Audio597749.this.playTrack(Audio597749.this.autoPlayTrack);
                    Audio597749.this.autoPlayTrack = -1;
                    Audio597749.this.autoPlayFirst = false;
                } else if (Audio597749.this.autoPlayFirst) {
                    Audio597749.this.playTrack(0);
                    Audio597749.this.autoPlayFirst = false;
                }
            }
            Audio597749.this.updateShuffleIndicator(Audio597749.this.getShuffleMode());
            Audio597749.this.updateRepeatIndicator(Audio597749.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops. audioService keeps the old object until onDestroy, and
            // bindRequested stays set so onStop still unbinds.
            Audio597749.this.serviceBound = false;
        }
    };

    /**
     * On each connection, cacheBound turns true, audio_cache.dat is selected and then
     * Audio597749_cache.dat is merged, in that order. On a disconnect, cacheBound turns false and
     * itemLoader is dropped, while cacheService keeps its last value.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio597749.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio597749.this.cacheBound = true;
            Audio597749.this.cacheService.selectFile("audio_cache.dat");
            Audio597749.this.cacheService.loadAndMerge("Audio597749_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio597749.this.cacheBound = false;
            Audio597749.this.itemLoader = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible; ticks before the label
     * is known do nothing. The timer starts for a paused player and is stopped by resetBlink and
     * onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio597749.this.currentTimeView != null) {
                if (Audio597749.this.blinkVisible) {
                    Audio597749.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio597749.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio597749.this.blinkVisible = !Audio597749.this.blinkVisible;
            }
        }
    });


    /**
     * Moves the seek bar and time label to the service's position and posts itself again every
     * 1000 ms while the service plays, so it ends by itself once playback stops. A position of -1
     * goes to setProgress, which ProgressBar clamps to its minimum, and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio597749.this.audioService != null && Audio597749.this.seekBar != null) {
                int position = Audio597749.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio597749.this.seekBar.setProgress(position);
                    Audio597749.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio597749.this.seekBar.setProgress(position);
                    Audio597749.this.setCurrentTime("0:00");
                }
                if (Audio597749.this.audioService.isPlaying()) {
                    Audio597749.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

}
