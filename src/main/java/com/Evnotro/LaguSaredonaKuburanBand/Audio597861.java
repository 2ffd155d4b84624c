/*
 * Runs a single audio playlist screen. It builds, loads or expands a playlist, shows it in a
 * RecyclerView list, and drives playback through a bound AudioService by sending it play, pause,
 * stop, next and previous intents. Playback changes come back as local broadcasts that
 * AudioServiceReceiver turns into seek bar, time, button and title updates, while
 * PlaylistManagerReceiver swaps in playlists that Audio597861_PlaylistManager loaded or expanded
 * in the background. When the activity and the service hold the same list they share one Playlist
 * object, and shuffle and repeat choices are stored in preferences and pushed to both. Long-press
 * menus set a track as a phone sound after permission checks, share it, or fetch its metadata into
 * a track-info dialog, and binding and receivers exist only between onStart and onStop.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Implements the click listener for the transport and mode buttons and the PlaylistAdapter
 * callbacks for row taps and long-press menus, so the buttons and list rows all route back into
 * this one class. Most playback commands are sent to AudioService as startService intents built
 * from the service's own action getters, while reads of position, state and the current item go
 * straight to the bound instance.
 */
public class Audio597861 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * Obtained in onCreate before any receiver exists. onStart registers the three receivers on it
     * and onStop unregisters them, so these in-process broadcasts reach this screen only while it
     * is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Last swatch color from onToolbarSwatchReady; it becomes the background of the inflated music
     * controls row.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio597861_activity_title);
    }

    /**
     * Static, so all instances of this screen share it; isParentReachable asks it whether the
     * "material" parent can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks an index not yet looked up. onCreate fills it from AppThemeHelper, and both share
     * actions pass it on to get the app name used as fallback text.
     */
    int themeIndex = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors whatever setTrackTitle last showed, even when the title view is missing. It survives
     * rotation through the "StatusText" key, and several places compare it with the no_track
     * string to tell a placeholder from a real title before overwriting it.
     */
    private String statusText;

    /**
     * Builds the screen in a fixed order: inflate the controls and wire the buttons, set up the
     * list, restore saved state, read the auto-play request, then either build the playlist from
     * resources, ask the playlist manager to load it, or wait for a load already running. Saved
     * state has to be restored before that decision, because showingTrackInfo and pendingTrackItem
     * change how old a saved playlist may be.
     */
    @SuppressLint("CutPasteId")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Becomes true when the restored state had the track-info dialog open or a metadata fetch
        // waiting, and then forces a load with maxAge 0 below.
        boolean trackInfoPending = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio597861_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the music_controls layout. With View.NO_ID as the inflated
            // id, the inflated root keeps whatever id its own layout gives it instead of taking
            // the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // These fields are looked up lazily here and again in updatePlayPauseButtons, so either
        // caller can be the first to find the buttons.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Buttons missing from the inflated layout are skipped rather than failing; onClick
        // dispatches by view id, so one listener serves all six.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Unlike the buttons, the list is not null-checked; refreshAdapter, playTrack, onClick and
        // the receivers all assume audio_main contains it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // One LinearLayoutManager is kept in a field because savePlaybackState reads the first
        // fully visible row through it and refreshAdapter scrolls back with it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = AppThemeHelper.getThemeIndex(this);
        }

        // The keys here must match those written in onSaveInstanceState. getString and
        // getParcelable return null for absent keys, and getBoolean returns false.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a metadata fetch was running when the state was saved; the
            // restored PROGRESS_DIALOG starts a new fetch for it in onPrepareDialog.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the scroll value is written only when the track-info dialog
            // was showing and its scroll view existed.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the old title back at once, so the bar does not show the placeholder while
                // the service reconnects.
                setTrackTitle(statusText);
            }

            // These flags keep the refresh item and its spinner consistent across rotation:
            // refreshNeeded decides whether the item stays in the menu, and progressPending
            // whether it spins once the menu exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A non-negative AutoPlayTrack extra is a list index to start once both a playlist and
            // the service are available. refreshAdapter or the service connection consumes it and
            // resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, this screen decides how to get its playlist. When the manager
        // is busy loading or expanding, nothing is built here and the result arrives later as a
        // PlaylistManagerReceiver broadcast.
        if (!Audio597861_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio597861_track_types, R.array.Audio597861_track_files);
            if (!playlistExpandable)
            {
                // The playlist has no expandables, so build it locally
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio597861/playlist_1037992_245788_597861";
                // The four resource arrays are read in step, so entry i of files, titles,
                // descriptions and types describes the same track.
                builder = builder.addTracks(this, R.array.Audio597861_track_files, R.array.Audio597861_track_titles, R.array.Audio597861_track_descriptions, R.array.Audio597861_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                // Modes come from the stored preferences, so a locally built list starts with the
                // shuffle and repeat choices the user made last time.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, the same value expandPlaylist sets, so a
                // list built here and one expanded by the manager carry the same id.
                builder.id = getClass().getName();
                playlist = builder.build();
                // With a ready playlist the adapter is created now, and an AutoPlayTrack request
                // is served at once if the service is already connected.
                refreshAdapter();
            }
            else
            {
                // Keeps the refresh item in the options menu, since only an expandable playlist
                // can be expanded again.
                refreshNeeded = true;
                // A restored track info dialog only accepts the saved playlist
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoPending)
                {
                    maxAge = 0;
                }
                // The load runs in the manager service; its PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast is handled once onStart has registered the receiver.
                loadPlaylist(maxAge);
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed from resources; after a rotation
            // the restored flags are kept as they were.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio597861_track_types, R.array.Audio597861_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio597861_PlaylistManager.isExpanding(this))
            {
                // Starts the spinner or, since the menu may not exist this early, records
                // progressPending so onCreateOptionsMenu starts it.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front,
        // whether or not audio is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // View.NO_ID asks applyToolbarColors to take the tint from the toolbar theme, because no
        // swatch is known yet.
        applyToolbarColors(View.NO_ID);
    }

    /**
     * Tints the controls: primaryColor goes to the transport buttons, the title and both time
     * labels, and secondaryColor to the shuffle and repeat indicators. A swatchColor of View.NO_ID
     * (-1) selects the theme's text color and any other value is used directly, so an opaque white
     * value, which is also -1 as an int, follows the theme path too. When no toolbar theme
     * resolves (style id 0), primaryColor keeps its previous value and secondaryColor equals it.
     */
    private void applyToolbarColors(int swatchColor)
    {
        if (swatchColor == View.NO_ID)
        {
            int toolbarStyleId = ThemeUtils.resolveToolbarThemeRes(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
            }
        }
        else
        {
            primaryColor = swatchColor;
        }

        secondaryColor = primaryColor;
        // The secondary color is derived from the final primary color, so this lookup has to come
        // after primaryColor is chosen in both branches.
        int toolbarStyleId = ThemeUtils.resolveToolbarThemeRes(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // These tints are only defaults; updateShuffleIndicator and updateRepeatIndicator later
        // switch an active mode to primaryColor.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Called by the base activity when a toolbar palette swatch is known. The swatch paints the
     * controls row, and the text color is passed on to retint the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != View.NO_ID)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // textColor is passed on even when swatchColor is View.NO_ID, so a missing swatch can
        // still supply a text color; a textColor of View.NO_ID falls back to the theme.
        applyToolbarColors(textColor);
    }

    private ItemLoader itemLoader;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private boolean playlistExpandable, autoPlayPending;
    private boolean configChanging;

    /**
     * Together these remember which sound type (MG_RINGTONE, MG_NOTIFICATION or MG_ALARM) and
     * which list position wait for a permission. They must outlive the trip to the Settings app
     * and the system permission dialog. -1 in either means nothing is pending, and every cancel or
     * result path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionValue = -1;

    /**
     * Binds the service and registers the receivers on each start, mirroring onStop, then
     * refreshes the controls from whatever service state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted keeps a second bindService from being issued while one is outstanding;
        // onStop clears both flags after unbinding, so the next start binds again.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;

            // BIND_AUTO_CREATE creates the service if needed; the service reference arrives in
            // audioServiceConnection.onServiceConnected.
            Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so each receiver is registered once per start.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.broadcast.STATE_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.POSITION_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.TRACK_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist manager announces load, save, expansion and errors with these actions;
        // PlaylistManagerReceiver tells them apart by action string.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection callback; without a service reference the controls show the
        // idle state, and onServiceConnected calls this again once connected.
        updateServiceState();
    }

    /**
     * Runs only when coming back from the stopped state. For an expandable playlist it asks the
     * manager's status: EXPANDED triggers a new expansion and SAVED a load of the saved file no
     * older than a day, while other statuses leave the current list in place.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio597861_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the list scroll position and the playlist's player state and index each time the
     * screen loses focus, so refreshAdapter can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Undoes onStart: saves an expandable playlist, unbinds the service, unregisters the receivers
     * and drops cached views. The service keeps running if it was also started with startService,
     * as playTrack does.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this save does not run alongside
        // the manager's own write of the same file.
        if (playlistExpandable && !Audio597861_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceStarted)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling trackTitleView makes the next updateServiceState refresh the title, and with
        // seekBar null, progressUpdater stops reposting itself.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears progressPending, so a restarted screen does
        // not spin unless a running load or expansion is found again.
        stopRefreshAnimation();
    }

    /**
     * Cancels a metadata fetch still in flight and drops the service reference; the blink timer is
     * stopped so its callback no longer toggles the time label.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // The paused time stops blinking with the screen.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Called by the framework when the activity is being recreated for a configuration change; it
     * marks configChanging and returns the base class's retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate restores. The scroll offset is read from the live dialog
     * view only while the track-info dialog is showing; otherwise it is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, because onCreate treats the presence of this item
        // as a waiting track-info request.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request code for the Settings screen that grants write-settings access; onActivityResult
     * matches it to continue a pending sound change.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Handles the binding to AudioService. On connect it adopts the service, refreshes the
     * controls and reconciles playlists: a service with no list or an empty one gets this screen's
     * list, while a service holding the same list has its instance adopted so both sides share one
     * object and its current index. It then plays an AutoPlayTrack request once and refreshes the
     * mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes a reference to the service object; get() may yield null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateServiceState();
            isDebugEnabled();

            // A paused track of this playlist makes the current time blink, matching what the
            // Paused broadcast does while the screen runs.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // Keep the activity and the service on the same playlist
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    // No playlist in the service, so hand it the activity's one
                    audioService.setPlaylist(playlist);
                    // setAutoPlay receives isCacheEnabled(), which returns false, so handing over
                    // the playlist does not start playback by itself.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                else if (playlist.isSamePlaylist(svcPlaylist))
                {
                    // Same playlist in both, so use the service's instance
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                    isCacheEnabled();

                    // The adapter is rebound to the shared instance, so row highlighting follows
                    // the service's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                isCacheEnabled();

                // Start playing a track if requested
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        // Only the bound flag changes; audioService keeps pointing at the old instance until
        // onDestroy or the next connection replaces it.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio597861_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            itemLoader = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick shows or hides the current-time label and flips blinkVisible, so consecutive ticks
     * alternate between visible and invisible; tick timing belongs to BlinkTimer. startBlinking
     * and stopBlinking start and stop it, and stopBlinking forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service while it plays and moves the seek bar and time label. A position of -1
     * shows "0:00", and ProgressBar clamps the -1 progress to its minimum. The loop ends by itself
     * when playback stops or when onStop has nulled seekBar, because it reposts only from inside
     * those checks.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar runs the next update on the UI thread about 1000
                        // ms later.
                        seekBar.postDelayed(Audio597861.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * Starts a fresh expansion in the playlist manager. The builder adds no tracks: it only
     * carries the folder, load policy, modes and id and is handed over through setCurrentPlaylist,
     * while the intent names the four resource arrays the manager expands from.
     * SAVE_AFTER_EXPANDING also writes the result to Audio597861_playlist.json, and the new list
     * comes back in the PLAYLIST_EXPANDED broadcast, which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio597861_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio597861/playlist_1037992_245788_597861";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio597861_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.appmaker.LaguSaredonaKuburanBand.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597861_track_files);
        intent.putExtra("com.appmaker.LaguSaredonaKuburanBand.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597861_track_titles);
        intent.putExtra("com.appmaker.LaguSaredonaKuburanBand.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597861_track_descriptions);
        intent.putExtra("com.appmaker.LaguSaredonaKuburanBand.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597861_track_types);
        intent.putExtra("com.appmaker.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597861_playlist.json");
        intent.putExtra("com.appmaker.LaguSaredonaKuburanBand.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls back to the row saved by savePlaybackState (0 if none).
     * When a service is known, it also serves a pending AutoPlayTrack request.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio597861));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // "listIndex" lives in this activity's own getPreferences file, which is separate from
            // the file that getPrefs uses for shuffle and repeat.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isActivityPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !isActivityPlaylist): the request plays
                // when the service is idle or paused on a different list, but never interrupts a
                // track that is playing or paused on this same list.
                if (audioService.isStopped() || audioService.isPaused() && !isActivityPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isActivityPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActivityPlaylist)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public final void onTrackClick(final int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
    }

    /**
     * Marks position as current; then, if the adapter has an item there and the service is known,
     * gives the service this playlist and sends the play action with TRACK_INDEX. startService
     * keeps the service alive regardless of the binding. Without a service reference, only the
     * current index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audio = adapter != null ? adapter.getItem(position) : null;

        if (audio != null && audioService != null)
        {
            // The service is pointed at this playlist before the play intent is sent, so the index
            // in the intent is read against the right list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Forces updateServiceState to replace the title with the new now-playing text instead
            // of keeping the previous track's title.
            trackTitleView = null;
            // When the service is not yet bound, the same intent is used to bind, and the
            // connection callback then refreshes the controls.
            if (!serviceBound)
            {
                // The service isn't bound yet, so bind it here
                serviceStarted = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateServiceState();
            }
        }
    }

    /**
     * File name and keys for the stored modes. Values are enum names, so renaming an enum constant
     * makes stored values throw in valueOf.
     */
    private static final String BYO_PREFS_NAME = "com.appmaker.LaguSaredonaKuburanBand.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(BYO_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the activity playlist, the indicator
     * icon and the preferences file, then shows the optional toast. commit writes synchronously,
     * so getRepeatMode reads the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and the service's playlist, updates the
     * indicator, stores the choice and shows the optional toast. Turning shuffle on reorders the
     * activity list first; the service list is shuffled as well only when there is no activity
     * list or hasSameOrder reports that its order differs.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !svcPlaylist.hasSameOrder(playlist) : true))
            {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. valueOf never returns
     * null, since it throws for an unknown name, so the fallbacks to the playlist, then the
     * service, then OFF apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String s = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with SEQUENTIAL as the default: the stored name first, then the
     * playlist, the service and SEQUENTIAL when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String s = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, the playlist's player state and its current index.
     * NO_POSITION (-1), which occurs when no row is fully visible, is stored as 0. Nothing is
     * saved when the layout manager is missing, so the previous values stay.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString(PlaylistStateTag, playlist.playerState.name());
                        editor.putInt(CurrentTrackTag, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, pins share to the bar, and keeps the refresh item only when the
     * playlist can be refreshed. refreshMenuItem is cached here for the spinner helpers, and a
     * spinner start requested before the menu existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item matching the current modes each time the menu opens, so changes made
     * through the indicator buttons show up here. SEQUENTIAL checks the off item and any other
     * shuffle mode the on item; repeat modes other than ONE_TRACK and ALL_TRACKS map to the off
     * item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleMode = shuffleMenu.getSubMenu();
            if (shuffleMode != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMode.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatMode = repeatMenu.getSubMenu();
            if (repeatMode != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem modeItem = repeatMode.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches options items. Repeat items act only when a playlist exists. The shuffle items
     * call setShuffleMode but leave handled false, so they are also passed to the superclass, as
     * is any item not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Only a toast is shown for this item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // The scroll position is saved before expanding, so refreshAdapter can restore it when
            // the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            // Builds share text in three tiers. It uses the service's now-playing text when the
            // service has a track, skipping the no_track placeholder and appending the item's uri
            // for remote items; otherwise the playlist's current item; otherwise the app name.
            // Example: now-playing "Song" on a remote item with uri U gives the listening_to text
            // for "Song", a space, then U.
            case R.id.share:
            {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audio = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(audio);
                }

                // Both paths can yield empty text, for example for a track with neither title nor
                // uri; the app name then fills in.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
            }
            break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Most UI updates check this first, so broadcasts about a different list playing in the shared
     * service do not change this screen.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Preference keys written by savePlaybackState; public so other code can read the same
     * entries.
     */
    public static final String PlaylistStateTag = "playerState";
    public static final String CurrentTrackTag = "currentTrack";

    /**
     * Switches for the context-menu actions. onCreateTrackContextMenu and onContextItemSelected
     * both check them, so turning one off both hides its action and ignores it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id one of the MG_ constants, which is how onContextItemSelected recovers both. The
     * ringtone entry is offered only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audio = playlist.getItem(position);
            if (audio != null)
            {
                menu.setHeaderTitle(audio.title);
                // Track info needs the item itself, so it is offered only when the playlist
                // returns one; the other entries still appear under a generic header.
                menu.add(MG_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MG_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MG_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MG_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MG_SHARE_AUDIO, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the item id as a list position and the group id as the action. Items with View.NO_ID
     * did not come from onCreateTrackContextMenu and go to the superclass, as do unknown groups.
     * Every handled group returns true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == View.NO_ID)
        {
            return super.onContextItemSelected(item);
        }

        int mg = item.getGroupId();
        boolean handled = false;
        switch (mg)
        {
            case MG_RINGTONE:
            case MG_NOTIFICATION:
            case MG_ALARM:
                // A disabled action is consumed with true and does nothing.
                if (mg == MG_RINGTONE && !ringtoneEnabled)
                {
                    return true;
                }
                if (mg == MG_NOTIFICATION && !notificationEnabled)
                {
                    return true;
                }
                if (mg == MG_ALARM && !alarmEnabled)
                {
                    return true;
                }

                // Setting a sound needs the write settings permission first
                if (canWriteSettings())
                {
                    // Settings are already writable, so the storage permission is the next gate.
                    requestStoragePermissionAndSet(mg, position);
                }
                else
                {
                    // Otherwise the Settings app is opened first, and onActivityResult resumes
                    // with the storage step once access is granted.
                    requestWriteSettingsPermission(mg, position);
                }
                break;

            case MG_SHARE_AUDIO:
                if (!shareEnabled)
                {
                    return true;
                }
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null)
                    {
                        String nowPlaying = formatNowPlaying(audio);
                        if (nowPlaying.length() == 0)
                        {
                            nowPlaying = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeIndex));
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        startActivity(intent);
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
                break;

            // The fetch does not start here: showDialog(PROGRESS_DIALOG) leads to onPrepareDialog,
            // which reads pendingTrackItem and picks the metadata task.
            case MG_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null)
                    {
                        audio.source.isLiveStream();
                        pendingTrackItem = audio;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case MG_PLAY_NOW:
            case MG_PLAY:
                playTrack(position);
                break;

            case MG_PAUSE:
                // Pause acts only on the row that is the current track of the list the service is
                // playing; for any other row nothing happens.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case MG_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Restart rewinds in two places. A row that is the service's current track is sought
            // to 0 and its cached progress cleared; any other row only has its cached progress
            // cleared, and only while the cache service is bound. The list is redrawn only when
            // one of these happened.
            case MG_RESTART:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Queues a download that starts playback when done. The PendingIntent carries a PLAY
            // intent for AudioService with the track index, playlist id, manager prefix and title,
            // plus a second PendingIntent that reloads Audio597861_playlist.json. Live streams and
            // items that are not downloadable are skipped.
            case MG_ENQUEUE_CACHE:
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null && audio.isDownloadable() && !audio.source.isLiveStream())
                    {
                        // Fresh request codes keep PendingIntents for different tracks apart:
                        // extras are not part of PendingIntent matching, so an equal request code
                        // and intent would reuse the earlier one.
                        int cacheId = RequestCodes.next();

                        Playlist enqueuedPlaylist = playlist;
                        String title = audio.title;

                        Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", position);
                        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
                        if (enqueuedPlaylist != null)
                        {
                            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_ID", enqueuedPlaylist.id);
                        }
                        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_MANAGER_PREFIX", Audio597861_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio597861_PlaylistManager.createLoadIntent(this, "Audio597861_playlist.json");
                        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, cacheId, intent, 0);
                        if (pending != null)
                        {
                            // With the cache service bound, the download is queued directly;
                            // otherwise a DOWNLOAD intent carrying AUTOPLAY true and the
                            // PendingIntent starts the cache service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audio.uri, false, true, pending);
                            }
                            else
                            {
                                intent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", true);
                                intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Like MG_ENQUEUE_CACHE, but with AUTOPLAY false and no play intent, so the file is
            // only downloaded.
            case MG_CACHE_ONLY:
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null && audio.isDownloadable() && !audio.source.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audio.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", audio.uri);
                            intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this item does nothing.
            case MG_CANCEL_CACHE:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null)
                    {
                        audioCacheService.cancelDownload(audio.uri);
                    }
                }
                break;

            // Deletes the cached copy, directly through the bound service or through a DELETE
            // intent when the service is not bound.
            case MG_REMOVE_FROM_CACHE:
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audio.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", audio.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Second gate of a sound change. It records the request; if storage write access is missing,
     * it either shows a rationale dialog or asks the system directly, and the answer returns to
     * onRequestPermissionsResult. If access is already granted, the sound is set at once and the
     * pending values are cleared.
     */
    private void requestStoragePermissionAndSet(int mg, int position)
    {
        pendingPermissionType = mg;
        pendingPermissionValue = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The user clicked yes. Request the permission
                                ActivityCompat
                                        .requestPermissions(Audio597861.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The user clicked no, so cancel the set
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionValue = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                // The group id doubles as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mg);
            }
        }
        else
        {
            // pendingPermissionValue was set to position above, so it holds this call's row.
            switch (mg)
            {
                case MG_RINGTONE:
                    setRingtoneFromItem(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MG_NOTIFICATION:
                    setRingtoneFromItem(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MG_ALARM:
                    setRingtoneFromItem(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the storage permission answer. Request codes 1 to 3 are the MG_RINGTONE,
     * MG_NOTIFICATION and MG_ALARM group ids, and a grant sets the matching sound for the pending
     * row; any other code goes to the superclass. The pending values are cleared after every
     * outcome, so a later grant cannot act on an old row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MG_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case MG_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case MG_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    /**
     * First gate of a sound change. It records the request and asks for confirmation. OK opens the
     * system's write-settings screen for this package, and the answer comes back in
     * onActivityResult under REQ_WRITE_SETTINGS; cancel or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int mg, int position)
    {
        pendingPermissionType = mg;
        pendingPermissionValue = position;

        // Use a dialog listener to launch the Settings app to give us the manage write settings permission
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The user clicked yes. Display the Settings app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" data URI limits the Settings screen to this app's own
                        // toggle.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // The user clicked no, so cancel the set
                        pendingPermissionType = -1;
                        pendingPermissionValue = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The runtime check Settings.System.canWrite exists only from API 23 (Android 6.0); on older
     * versions this reports true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Finishes a metadata request: it clears the task and the pending item, then on the UI thread
     * replaces the progress dialog with the track-info dialog filled from item and metadata.
     * Posting through uiHandler lets it be called from a background thread. The dialog opens at
     * scroll 0, and showingTrackInfo marks it for saving across rotation.
     */
    void onTrackInfoReady(final AudioItem item, final StreamStatus metadata)
    {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isUntriedUrl(item.uri);
                }
            });
        }
    }

    // The wait for track info is over, so nothing is left for the wait dialog to cancel.
    void stopProgressWait()
    {
        metadataTask = null;
        pendingTrackItem = null;
    }

    // A track info dialog opens scrolled to its top.
    void initTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    // The framework app bar needs no change while the track info dialog shows.
    void setUpActionBarForShowingTrackInfo()
    {
    }

    /**
     * A URL equal to lastBadHtml is not fetched again; onPrepareDialog shows an empty stream
     * status for it instead. A null URL counts as already tried.
     */
    private boolean isUntriedUrl(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs. The track-info view is inflated once per creation and kept
     * in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its child views. OK
     * and cancel clear showingTrackInfo so the dialog is not restored after rotation. Cancelling
     * the progress dialog stops the running fetch and removes the dialog, so the next request
     * creates it afresh; with no recorded task the cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_DIALOG:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills a dialog just before it shows. For track info, each optional section (artist, album,
     * year, stream status, description) shows its heading, line and text only when its string is
     * non-empty, and the title falls back to track_has_no_title. For the progress dialog it starts
     * the fetch for pendingTrackItem, choosing the task by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            // The fields apply only while showingTrackInfo is set; otherwise the dialog keeps the
            // texts from its previous preparation.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == PROGRESS_DIALOG)
        {
            // Chooses the fetch path: a live stream queries the stream's status, or gets an empty
            // status at once when its URL equals lastBadHtml; an app asset is read from the asset
            // folder; anything else is loaded by URI. With no pending item, the dialog is removed.
            final AudioItem item = this.pendingTrackItem;
            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    if (isUntriedUrl(item.uri))
                    {
                        this.pendingTrackItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio597861TrackDataListener(this, item));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // An already-failed stream skips the network and shows the track with an empty
                    // stream status.
                    onTrackInfoReady(item, StreamStatus.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoListener tagListener = new Audio597861TrackInfoListener(this, item);
                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    metadataTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        // No list yet when Android restores this dialog while the list loads.
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are stored under the playlist's folder, so folder
                        // "Audio597861/playlist_1037992_245788_597861" and uri "x.mp3" open
                        // "Audio597861/playlist_1037992_245788_597861/x.mp3"; a null or empty
                        // folder opens the uri as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException for an asset stored compressed, which leads
                        // to the fallback below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingTrackItem = null;
                        if (uiHandler != null)
                        {
                            // Fall back to the playlist's own details for the track
                            uiHandler.post(new Audio597861ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                AudioLoadTask urlTask = new AudioLoadTask(tagListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Nothing to fetch, as with a progress dialog restored without its item; the removal
            // is posted so it runs after showDialog finishes.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Continues a sound change after the Settings screen closes. The result code is not used;
     * canWriteSettings is checked again instead, and only a grant with both pending values set
     * moves on to the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQ_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionValue != -1)
                {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionValue);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on
     * Wi-Fi-only tablets; a missing manager counts as telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Last step of a sound change. It requires mounted external storage, a playlist, a valid row
     * and a track that is not a live stream, and refuses the ringtone type on devices without
     * telephony; each refusal is a toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audio;
                if (playlist.isValidIndex(position))
                {
                    audio = playlist.getItem(position);
                }
                else
                {
                    audio = null;
                }
                if (audio != null)
                {
                    if (audio.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Names a RingtoneManager type for toasts. Only TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM are accepted, and any other value throws IllegalArgumentException; the callers
     * here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Builds share text from an item. With a title, any details present are added in parentheses
     * in artist, album, year order: title "T", artist "A", no album and year "Y" give "T (A, Y)".
     * A remote item then gets a space and its uri, and without a title the uri alone is used. If
     * neither exists, the empty string is returned unwrapped so callers can detect it and fall
     * back to the app name.
     */
    private String formatNowPlaying(AudioItem audio)
    {
        String text = "";
        if (audio != null)
        {
            String title = audio.title;
            if (title != null && title.length() > 0)
            {
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = audio.isRemote() ? (title.length() > 0 ? title + " " : title) + audio.uri : title;
            }
            else
            {
                String uri = audio.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = audio.uri;
                }
            }
        }
        // The listening_to wrapper is applied only here, so callers use the result as finished
        // text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Routes the control buttons. Play, pause and stop become service intents. Previous and next
     * go through the service only when it plays this playlist; otherwise they move the playlist's
     * current index locally and redraw, or show a toast when there is no playlist. The shuffle
     * button toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands over this playlist first and then asks for its current index, so
                    // pressing play after choosing a row with prev and next starts that row; with
                    // no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop go to the service whatever list it plays, and are skipped before
                // a service reference exists.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggling reads the stored mode, so the button flips between SEQUENTIAL and
                // SHUFFLE based on the last saved choice.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
            return;
        }
        // The menu isn't ready yet, so start once it is created
        progressPending = true;
    }

    /**
     * Clears progressPending even without a menu, so a later onCreateOptionsMenu does not start a
     * stale spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Redraws the controls from the service, looking the seek bar up again each time because
     * onStop nulls it. While the service plays this playlist, the bar is enabled, sized to the
     * duration, set to the position and given a seek listener. The title is replaced only when it
     * is unknown or shows the no_track placeholder. In every other case the controls reset to an
     * idle state without blinking.
     */
    private void updateServiceState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title set by a broadcast, such as an error message, rather than
                    // overwriting it with the now-playing text on every refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop only for active playback.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Each call attaches a new listener in place of the old one. Only user drags seek,
                // and only while the service plays this list; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so its rows no longer show a playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum accepted age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.action.LOAD", null, this,
                Audio597861_PlaylistManager.class);
        intent.putExtra("com.appmaker.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597861_playlist.json");
        intent.putExtra("com.appmaker.LaguSaredonaKuburanBand.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saves the current playlist to Audio597861_playlist.json. The playlist object is handed over
     * through the manager's static setCurrentPlaylist slot, and the intent only names the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.action.SAVE", null, this,
                Audio597861_PlaylistManager.class);
        intent.putExtra("com.appmaker.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597861_playlist.json");
        Audio597861_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause when both exist: pause only while the service plays this
     * screen's playlist, play otherwise, even when the service plays another list.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the shuffle button by mode: secondaryColor when sequential, primaryColor when
     * shuffling. The shuffle icon is set for SEQUENTIAL and any other mode, while the SHUFFLE case
     * keeps the current icon.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat mode: OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the
     * repeat-one icon in primaryColor, and ALL_TRACKS the plain icon in primaryColor. The icon
     * tells one track from all tracks, and the tint tells on from off.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Reuse one toast so repeated taps replace the message
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * These setters look up their views lazily and cache them, so they work however early they are
     * called; when a view is missing the text is dropped.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Forcing the label visible keeps it from being left hidden by a blink tick. Nothing happens
     * before setCurrentTime has cached the label.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for uri; a
     * null or empty uri counts as not cached.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachePath(uri)).exists();
    }

    /**
     * Fills the fields the track-info dialog shows. Stream metadata adds the current song below
     * the track title after a blank line, so title "Radio" and song "Song" give "Radio", an empty
     * line, then "Song". It also builds five status lines: online or offline, listeners, peak,
     * maximum and bitrate. Artist, album and year are always cleared, so those sections stay
     * hidden.
     */
    private void fillTrackInfo(AudioItem audio, StreamStatus metadata)
    {
        // Compared by reference with StreamStatus.empty(), so only that very object counts as
        // having no metadata.
        if (metadata != null && metadata != StreamStatus.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = audio.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = audio.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = audio.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audio.description;
    }

    /**
     * Used when playback stops: it zeroes the bar and shows "0:00", looking the bar up again if
     * onStop nulled it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Gives newPlaylist to the service while keeping its place. If the service already holds a
     * list for which isEqualTo fails, it continues only when that list isSamePlaylist as
     * newPlaylist. The current index then carries over, preferring the service list's own index
     * when its item isSameTrack as the service's current item, otherwise searching newPlaylist by
     * item and then by uri. The service's player state is copied onto newPlaylist before handover,
     * and a service with no list simply gets newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.prepareComparison();
                if (!svcPlaylist.isEqualTo(playlist))
                {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                    {
                        // A service playing a different list keeps it untouched, while the screen
                        // still uses newPlaylist.
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Example: the service was on index 4 of the old list and the new list holds
                    // that track at 6; indexOf finds 6 and it becomes current. If neither search
                    // finds it, index stays -1 and is applied only when isValidIndex accepts it.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both indicators from the stored modes, not from the playlist fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isPlaybackUpdateEnabled()
    {
        return true;
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingUpdateEnabled()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Context-menu group ids. The first three also serve as permission request codes, so they must
     * stay distinct from other request codes this activity uses, such as REQ_WRITE_SETTINGS (50).
     */
    private static final int MG_RINGTONE = 1;
    private static final int MG_NOTIFICATION = 2;
    private static final int MG_ALARM = 3;
    private static final int MG_SHARE_AUDIO = 4;
    private static final int MG_TRACK_INFO = 6;
    private static final int MG_ENQUEUE_CACHE = 11;
    private static final int MG_CACHE_ONLY = 12;
    private static final int MG_CANCEL_CACHE = 13;
    private static final int MG_PLAY_NOW = 14;
    private static final int MG_PLAY = 15;
    private static final int MG_PAUSE = 16;
    private static final int MG_STOP = 17;
    private static final int MG_RESTART = 18;
    private static final int MG_REMOVE_FROM_CACHE = 19;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * View of the track-info dialog, set when the dialog is created; the fields below hold its
     * texts and are saved across rotation.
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
     * Item whose metadata is being fetched; non-null from the menu choice until onTrackInfoReady,
     * stopProgressWait or a cancel clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL whose stream metadata is not fetched again (see isUntriedUrl); volatile makes a value
     * written on another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    private Audio597861.AudioCacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached in onCreateOptionsMenu, and null when the menu has no refresh item;
     * startRefreshAnimation then only records progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending means a spinner is wanted but the menu is not ready; refreshNeeded means the
     * refresh item belongs in the menu.
     */
    private boolean progressPending, refreshNeeded;
    /**
     * True while the track-info dialog is open; saved so onCreate can recognise a restored dialog
     * and limit the playlist load to the saved file.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; after onServiceConnected or PlaylistManagerReceiver it may be
     * the same object as the service's playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints, replaced once applyToolbarColors runs in onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between the connection callbacks; serviceStarted is true from
     * bindService until onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it touch views on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 when there is none; consumed once.
     */
    private int autoPlayTrack = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces this screen's playlist,
     * takes the stored modes, is synced into the service and bound to the list. A list that could
     * not be loaded triggers a fresh expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // Hand the new playlist to the service only if it isn't playing another one
            boolean attachToService = true;
            // The attach decision is made before playlist is replaced, comparing the service's
            // list with the old playlist. A null service always gives false, which also keeps the
            // setPlaylist call below from running without a service.
            if (loaded)
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio597861_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A loaded list is saved back through the manager right away.
                    savePlaylist();
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isPlaybackUpdateEnabled();
                    updateServiceState();
                    isDebugEnabled();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                expandPlaylist();
                return;
            }
            // Unlike a load, an expansion is not saved here, since expandPlaylist asked the
            // manager to save after expanding; this branch also stops the spinner.
            if ("com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio597861_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // The combined test reduces to the ERROR action, since an action equal to ERROR cannot
            // equal PLAYLIST_SAVED; PLAYLIST_SAVED gets no handling. The STATUS extra holds a
            // PlaylistStatus name, and valueOf throws for any other text.
            if (!"com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.appmaker.LaguSaredonaKuburanBand.Audio597861.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String status = intent.getStringExtra("com.appmaker.LaguSaredonaKuburanBand.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * screen's playlist. STATE_CHANGED switches buttons, blinking and progress by state and
     * redraws the list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED updates the
     * title; ERROR shows its message as the title. TRACK_CHANGED has no effect here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.STATE");
                intent.getIntExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing uses a full updateServiceState, so the duration, position and
                    // progress loop are set for the track that just started.
                    case Playing:
                        isPlaybackUpdateEnabled();
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking current time, which the Preparing, Stopped and
                    // Playing cases all stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                isDebugEnabled();
                return;
            }
            if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingUpdateEnabled();
                String nowPlaying = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; after a stop the service's text is
                // replaced with an empty title, keeping the blank title from the Stopped case.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.Evnotro.LaguSaredonaKuburanBand.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Evnotro.LaguSaredonaKuburanBand.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache records for every playlist item. onPostExecute
     * redraws the list on the UI thread when doInBackground reports a change and the task was not
     * cancelled. isCancelled is checked before each item, so cancel(true) in onStop ends the loop
     * between items.
     */
    final class AudioCacheSyncTask extends AsyncTask
    {
        Audio597861 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast holds; the value is false when
            // there was no playlist or cache service.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache entries in line with the files on disk and the player state
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run, so a change made during the loop applies
                // from the next run.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isActivityPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list, a placeholder from AudioItem.empty() stands in for the
                    // current item, and the isActivityPlaylist checks below keep any row from
                    // being marked as playing.
                    AudioItem current = isActivityPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null)
                        {
                            String uri = audio.uri;
                            boolean isCurrent = audio.isSameAs(current);
                            if (activity.audioCacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as downloaded loses the flag when caching is
                                // off or the file is gone. A record whose status says DOWNLOADED
                                // without the flag gets the flag if the file exists, or is reset
                                // to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(uri)))
                                    {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri))
                                    {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued item starts downloading only when automatic downloads
                                // are allowed; an item left in PLAYING or STREAMING that is not
                                // the service's current track is set to STOPPED.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED)
                                {
                                    if (audio.isDownloadable() && !audio.source.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audio.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isActivityPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while it plays and
                            // PAUSED while paused; a stopped current track is skipped without
                            // counting as a change.
                            if (isActivityPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flag and the DOWNLOADED status are
                    // reconciled; player-related statuses are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null)
                        {
                            String uri = audio.uri;
                            if (activity.audioCacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(uri))
                                    {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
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
        protected final void onCancelled()
        {
        }
    }
}
