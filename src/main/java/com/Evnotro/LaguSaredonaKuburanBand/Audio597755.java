/*
 * An Android screen that plays one fixed playlist: a track list plus a control bar (play/pause,
 * previous/next, shuffle, repeat, seek bar, times and title) that drives a bound AudioService
 * through start intents. When the track list is expandable, Audio597755_PlaylistManager loads or
 * expands it in a service and reports back through local broadcasts, and those receivers swap in
 * the new playlist; otherwise the list is built at once from resource arrays. Shuffle and repeat
 * modes live in shared preferences and are pushed to both the local playlist and the service's
 * copy. Receivers are registered in onStart and removed in onStop, and most control-bar redraws go
 * through refreshPlaybackState. A per-track context menu leads to a track info dialog, sharing, or
 * a permission chain that ends in setting a ringtone, notification or alarm sound.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so the same playlist and audioService fields
 * serve list taps and bar buttons alike.
 */
public class Audio597755 extends AndromoActivity
    implements
     View.OnClickListener,
     PlaylistAdapter.ItemClickListener,
     PlaylistAdapter.ContextMenuListener {

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is delegated to the single static ParentChecker, with "material" as the key
        // it checks against.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource, so the parent list can change without
        // touching this code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * The body is empty, so leaving through the Home key runs no superclass hook here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource that onCreate puts in the toolbar.
        return getString(R.string.Audio597755_activity_title);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the recycler, the music_controls stub and
        // contentAdLayout that onCreate looks up by ID.
        setContentView( R.layout.audio_main );
    }

    /**
     * Static, so a single checker instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onCreate and needed by onStart and onStop, which register and unregister the three
     * receivers on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null while registered; onStart creates it only when it is null and onStop nulls it
     * again, so it is never registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered for the RINGTONE_SET and ERROR actions from SetRingtoneService; both branches
     * leave the screen unchanged, so a ringtone request gives no visible result here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Follows the same null-means-unregistered rule as setRingtoneReceiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Turns the playlist manager's replies into screen state: a loaded or expanded playlist
     * replaces the local one and is synced to the service, a missing one triggers expansion, and
     * an expansion error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service should keep playing what it has unless it holds this same playlist
                // or none; this test runs before the playlist field is replaced, so it compares
                // against the old local list.
                boolean newTrackNeedsPlay = true;

                // Worked cases: no bound service gives false; a service with no playlist gives
                // true; a service playing another playlist gives false; a service playing this one
                // gives true.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    newTrackNeedsPlay = false;
                }

                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's current modes instead of whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands back its result through a static current playlist, not through
                // the broadcast extras.
                Playlist loadedPlaylist = Audio597755_PlaylistManager.getCurrentPlaylist();
                if ((loadedPlaylist != null)){
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync must come before updateList, so the service's current track index
                    // is carried into the new list before the rows are drawn.
                    syncServicePlaylist(playlist);
                    updateList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved right away so the stored copy holds the modes just applied.
                    savePlaylist();

                    // A true value here implies audioService was non-null at the test above, so
                    // the dereference below relies on that check.
                    if (newTrackNeedsPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the bar for the new playlist; if this playlist is paused in the
                    // service, the current time starts blinking as it does on a Paused broadcast.
                    refreshPlaybackState();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist was found, so one is rebuilt by expansion, which in
                // turn shows the refresh spinner.
                expandPlaylist();
            }
            else if ("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision and swap as PLAYLIST_LOADED, but with no savePlaylist call,
                // because expandPlaylist asks the manager to save after expanding.
                boolean newTrackNeedsPlay = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    newTrackNeedsPlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio597755_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (newTrackNeedsPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no expanded playlist came back, so the spinner that
                // expandPlaylist started always stops on this broadcast.
                stopRefresh();
            }
            else if ("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws IllegalArgumentException if the status name matches no
                // PlaylistStatus constant, so the manager must send an exact constant name.
                final String statusString = intent.getStringExtra("com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Only the expansion failure stops the spinner, since only expansion
                            // starts it.
                            stopRefresh();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Mirrors AudioService broadcasts into the control bar, but only while the service plays this
     * screen's playlist, so playback started from another playlist never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.STATE");
                intent.getIntExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown name, so each STATE_CHANGED broadcast must
                // carry a PlayerState constant name.
                final AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);

                switch (newState)
                {
                // A new track is loading: the title switches to the service's now-playing text,
                // the pause button shows, blinking stops and the time resets to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // onStop nulls seekBar, so it may need looking up again when a Stopped
                    // broadcast arrives after a restart.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // The title is blanked unless it already shows the no-track text, so that
                    // message stays on screen.
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        setTitle("");
                    }
                    break;
                case Playing:
                    refreshPlaybackState();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // Paused shows the play button and starts the blink timer, whose runnable toggles
                // the current-time view on and off.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }

                // Rows redraw so their per-track state follows the new player state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar's maximum, which
                    // refreshPlaybackState sets from getDuration.
                    final int seekPos = intent.getIntExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                return;
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                final String newTrack = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.NOW_PLAYING_TEXT");
                String newTitle = "";
                // Worked case: a null or empty extra shows the no_track string; "Song A" shows
                // "Song A", unless the service is stopped and the title isn't no_track, in which
                // case the title is blanked, as in the Stopped case.
                if (newTrack == null || newTrack.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    newTitle = newTrack;
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        newTitle = "";
                    }
                }
                setTitle(newTitle);
                return;
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.Evnotro.LaguSaredonaKuburanBand.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title, so it stays until the next title change.
                final String message = intent.getStringExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitle(message);
                }
            }
        }
    }

    /**
     * Bound in onStart and playTrack; on connect it takes the service from the binder's reference
     * and reconciles the service's playlist with the local one before any pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            // serviceBinding stays true after the connection, and onStop keys its unbind on it.
            serviceBound = true;

            // Redraws now that audioService is set; before this point refreshPlaybackState could
            // only show the no-track state.
            refreshPlaybackState();
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused))
            {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // When the service already holds this playlist with at least one track, the local
            // field adopts the service's own instance so both share one current index; when the
            // service holds nothing, it gets the local list with autoplay off; a service busy with
            // a different non-empty playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is used
                // up here, being reset to -1; pendingPlay otherwise starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                } else if ( pendingPlay ){
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            // The icons follow the stored modes, not the service's, so the bar matches the
            // preferences after a connect.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * True from the connection callback until disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call, so onStop also unbinds a binding that has not yet
     * connected.
     */
    private boolean serviceBinding = false;

    /**
     * Null until onServiceConnected runs and again after onDestroy; every use checks it first.
     */
    private AudioService audioService = null;

    /**
     * These four flags gate both the context-menu entries and their handlers; all start true and
     * nothing shown here sets them false.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true the share item stays in the toolbar as an always-shown action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * A single Toast is reused, so fast taps on shuffle or repeat replace its text instead of
     * queuing new toasts.
     */
    private Toast toast = null;

    /**
     * The last text passed to setTitle; it is saved in instance state and compared with the
     * no_track string to decide whether a title may be replaced.
     */
    private String statusText;

    /**
     * audioCacheService and cacheServiceBound are set only by cacheConnection below; every use of
     * the service checks it for null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service through its serviceReference field, the same way as for
            // the player connection.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected before this screen's own cache file is merged into
            // it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio597755_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // itemLoader goes with the cache service, so it is cleared on disconnect.
            itemLoader = null;
        }
    };

    /**
     * Flips on each timer tick, so the current time alternates visible and invisible; stopBlink
     * forces it back to visible.
     */
    private boolean blinkOn = false;
    /**
     * The runnable does nothing until currentTimeView has been found, since it needs a view to
     * toggle.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created with the no-argument constructor while the activity is built, so posts run on that
     * thread's looper; showTrackInfo relies on it to get back to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second and keeps rescheduling itself only while isPlaying is true,
     * so a pause ends the loop and refreshPlaybackState starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the progress call
                    // then gets -1, which the seek bar clamps to 0, and the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static boolean firstRun = true;

    /**
     * -1 means not yet resolved; onCreate fills it from AppThemeHelper, and the share fallbacks
     * pass it to getAppName.
     */
    int themeColor = -1;

    /**
     * Set from the toolbar swatch and used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * The refresh menu item, or null while the menu doesn't exist or refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
     * later; saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item is kept in the menu; true for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * The playlist this screen shows; it may be replaced by a loaded, expanded or service-held
     * instance.
     */
    private Playlist playlist;

    /**
     * Asks for track 0 to start once the service connects or the list updates; cleared when
     * consumed.
     */
    private boolean pendingPlay;

    /**
     * Decided from the track types and files arrays; controls loading, saving and the restart
     * checks.
     */
    private boolean playlistExpandable;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;

    private ItemLoader itemLoader;

    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * REQUEST_WRITE_SETTINGS identifies the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three serve both as runtime-permission request codes and as the pending action held in
     * permissionRequestCode.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Managed dialog IDs, handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Both start as white with alpha 0xDF (223 of 255) until applyTheme resolves the toolbar's
     * text colors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The track info fields hold the dialog's content between the background fetch and
     * onPrepareDialog, and they are saved and restored so a recreated activity can show the same
     * dialog again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running fetch, kept so the wait dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; it is saved as a parcelable, and its presence on
     * restore means a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Compared with a track URI in isNewHtml to decide whether stream metadata must be fetched;
     * volatile because background tasks may touch it.
     */
    volatile String lastHtml;

    /**
     * Both hold -1 when no ringtone request is pending; they carry the action and track across
     * permission dialogs, the settings screen and the permission callback.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private getPreferences file that stores the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.Exampledev.LaguSaredonaKuburanBand.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to the local playlist, to the icon and to preferences, in
     * that order; commit writes synchronously, so the next getRepeatMode reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and show no toast; the repeat button passes a message.
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Preferences are the source of truth, with OFF as their default; the fallbacks to the
     * playlist, then the service, then OFF apply only when the preference lookup yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when
     * SHUFFLE is chosen, then updates the icon, preferences and an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        Playlist servicePlaylist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Choosing SEQUENTIAL only changes the mode field; no reordering is done here.
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When both references are one object, as after onServiceConnected adopts the
                // service's list, the local shuffle has already reordered it; the order check
                // keeps that list from being shuffled a second time.
                boolean sameOrder = (playlist != null) && servicePlaylist.hasSameOrder(playlist);
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The shuffle mode is stored under the key PLAYLIST_MODE.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Same lookup as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the default and
     * the final fallback; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row so updateList can scroll back to it, along with the
     * playlist's player state and current index.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and it is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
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
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets up the control bar and the list, restores saved state, takes any autoplay request from
     * the intent, then either starts a background load of an expandable playlist or builds a fixed
     * one at once, and finally applies the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers on this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio597755_activity_title);
        // The controls stub is inflated with no ID override, so the inflated layout keeps its
        // own view IDs that later lookups rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflating with NO_ID keeps the inflated layout's own root ID instead of the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility( View.GONE);
            }
        }
        // The fields start null, so these lookups run here and cache the buttons for
        // updatePlayPauseButtons.
        if(this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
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
        // The layout must contain this recycler; it is used without a null check.
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1)
        {
            this.themeColor = AppThemeHelper.getThemeIndex(this);
        }
        // These locals shadow the field of the same name; the track-info flags decide whether a
        // saved playlist may be reused below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
                // Each key read here matches one written in onSaveInstanceState.
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                this.showingTrackInfo = showingTrackInfo;

                this.lastHtml = savedInstanceState.getString("LastBad7Html");
                this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (this.trackInfoItem != null) {
                    gettingTrackInfo = true;
                }
                this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                this.statusText = savedInstanceState.getString("StatusText");
                if (this.statusText != null) {
                    // Puts the previous title back on screen right away, before the service
                    // reconnects.
                    setTitle(this.statusText);
                }
                // A refresh spinner that was pending or running is requested again once the menu
                // exists.
                this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a value of 0 or more is played once the service and
            // list are ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlay = false;

        // While the manager is already loading or expanding, no new load is started; the result
        // arrives later through PlaylistManagerReceiver.
        boolean isLoadingOrExpanding = Audio597755_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding )
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio597755_track_types, R.array.Audio597755_track_files);
            if (this.playlistExpandable)
            {
                this.needRefresh = true;
                // A saved playlist up to a day old is acceptable normally; when a track info
                // dialog was showing or being fetched, 0 is passed instead.
                long maxPlaylistAge = (!this.showingTrackInfo) && (!showingTrackInfo) && (!gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxPlaylistAge);
            } else
            {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // the same folder, load policy, modes and class-name id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio597755/playlist_1037992_245788_597755";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio597755_track_files, R.array.Audio597755_track_titles, R.array.Audio597755_track_descriptions, R.array.Audio597755_track_types);
                tracksExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                updateList();
            }
        } else {
                // With no saved state the flags cannot be restored, so they are worked out again
                // from the arrays.
                if (savedInstanceState == null) {
                    this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio597755_track_types, R.array.Audio597755_track_files);
                    this.needRefresh = this.playlistExpandable;
                }
                boolean isExpanding = Audio597755_PlaylistManager.isExpanding(this);
                // An expansion already under way gets its spinner back.
                if (isExpanding ) {
                    startRefresh();
                }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to resolve the colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * savedColor -1 means resolve the accent from the toolbar theme's text color; any other value
     * is taken as the accent; -1 is also the int for opaque white, so that color takes the theme
     * path.
     */
    private void applyTheme(int savedColor) {

        if (savedColor == -1) {
            int toolbarTheme = ThemeUtils.resolveToolbarThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

            }
        } else {
            accentColor = savedColor;
        }
        // The inactive color starts as the accent and becomes the theme's secondary text color
        // when a toolbar theme is found.
        inactiveColor = accentColor;
        int toolbarThemeForInactive = ThemeUtils.resolveToolbarThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeForInactive != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeForInactive), accentColor);
        }
        // Play, pause, previous, next, the title and both times use the accent; the shuffle and
        // repeat indicators start inactive until their update methods recolor them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)  findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        // Now set the prev & next button colors
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }



    /**
     * A swatch of -1 means no color was found, so the controls keep their background; the text
     * color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    /**
     * Binds the player service if no bind is active or pending, and registers the three local
     * receivers, each guarded by a null check so a repeated onStart cannot register one twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.serviceBinding))
        {
            this.serviceBinding = true;
            // The START action with player type 0 is the intent used to bind; BIND_AUTO_CREATE
            // creates the service if it isn't running.
            Intent intent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.broadcast.STATE_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.POSITION_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.TRACK_CHANGED");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // On a first start audioService is still null here, so this shows the no-track state;
        // onServiceConnected redraws once the service is bound.
        refreshPlaybackState();
    }

    /**
     * For an expandable playlist, returning to the screen re-checks the manager: an EXPANDED
     * status triggers a fresh expansion and a SAVED status a load of a file up to a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if ( this.playlistExpandable ) {
            AdHelper.refresh();
            PlaylistStatus status = Audio597755_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxPlaylistAge);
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
        // The list position is saved on every pause, so updateList can restore it after
        // recreation.
        savePosition();

        // Cleared here so the flag is true only from onRetainCustomNonConfigurationInstance until
        // the next pause.
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is not saved while the manager is saving or expanding, so two writes of the
        // same file don't overlap.
        if ((this.playlistExpandable) && (!Audio597755_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }
        if (this.cacheSyncTask != null)
        {
            // Cancelling stops the sync loop at its next check and keeps onPostExecute from
            // redrawing rows.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Keyed on serviceBinding rather than serviceBound, so a binding that has not yet
        // connected is also released.
        if (this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Nulling these views makes setTitle and refreshPlaybackState look them up again after a
        // restart.
        this.titleView = null;
        this.seekBar = null;

        // Any refresh spinner is collapsed when the screen stops.
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so it cannot post into a destroyed activity.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change as in progress until the next onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the title and the refresh flags under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is captured from its live scroll view only while the dialog
        // is showing; otherwise the last stored value goes into the bundle.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with an empty playlist carrying the folder, modes and id, then starts the
     * manager's EXPAND action with the resource IDs of the track arrays and the JSON file name;
     * the manager replies with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio597755_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio597755/playlist_1037992_245788_597755";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The seed must be in place before startService, because the manager reads its static
        // current playlist.
        Audio597755_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597755_track_files);
        intent.putExtra("com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597755_track_titles);
        intent.putExtra("com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597755_track_descriptions);
        intent.putExtra("com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597755_track_types);
        intent.putExtra("com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597755_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        intent.putExtra("com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefresh();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, scrolls back to the saved
     * row, then starts any requested autoplay.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            // The activity passes itself for both the click and context-menu listener arguments.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio597755));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The index comes from savePosition; with nothing saved the list starts at row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A new track may start when the service is stopped, or when it is paused on another
            // playlist; a service playing anything, or paused on this list, is not interrupted.
            boolean newTrackNeedsPlay = (audioService.isStopped()) || ((audioService.isPaused() && (!playlist.isSamePlaylist(audioService.getPlaylist()))));

            // Worked case: autoPlayTrack 3 with a stopped service plays track 3; with the service
            // playing, nothing starts; in both cases the request is cleared to -1.
            if (this.autoPlayTrack >= 0) {
                if (newTrackNeedsPlay) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if ( pendingPlay ){
                if (newTrackNeedsPlay)
                {
                    playTrack(0);
                }
            } else {
                // With no request pending, the method returns here and leaves pendingPlay as it
                // is.
                return;
            }
            pendingPlay = false;
        }
    }

    /**
     * -1 means no pending autoplay request.
     */
    private int autoPlayTrack = -1;
    /**
     * Holds the display rotation read in onCreate.
     */
    private int displayRotation = -1;

    @Override
    public final void onTrackClick(int position) {
        // Negative positions such as NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Moves the local current index first, then, when the row exists and the service is bound,
     * gives the service this playlist and starts the PLAY action for that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // With no item or no service, nothing is sent, though the local index has already moved.
        if (item == null) {
        } else if (audioService == null) {
        } else {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next setTitle look the view up again.
            titleView = null;
            if( !serviceBound )
            {
                serviceBinding = true;
                // The play intent doubles as the bind intent; the connection callback then redraws
                // the bar.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Shows share as an always-visible action when enabled, keeps refresh only for expandable
     * playlists, and starts a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // startRefresh now finds refreshItem set, so it expands the action view and clears
            // refreshPending.
            if (this.refreshPending) {
                startRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument superclass overload is called with false, passing the inflater and
        // menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat sub-menu entries from the stored modes every time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // OFF and any other value keep the default repeat_mode_off check.
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; items it returns false for are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry shows the no-current-track toast whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The list position is saved before the list is rebuilt by expansion.
                    savePosition();
                    expandPlaylist();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                // Repeat choices apply only when a playlist exists; otherwise the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // Worked case: the service plays "Song A" from a remote item, so the text is
                    // listening_to formatted with "Song A", then a space and the item's URI; with
                    // no service track, the local current item is described instead; with nothing
                    // at all, the app name fills listening_to.
                    String listeningText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (listeningText.length() > 0) {
                                listeningText = listeningText + " ";
                            }
                            listeningText = listeningText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningText = describeItem(playlist.getCurrentItem());
                    }
                    String shareText = listeningText.length() == 0
                            ? getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor)) : listeningText;
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(sendIntent);
                    handled = true;
                    break;
                }
            // After the mode is applied, handled stays false, so the superclass also receives the
            // item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as a start intent with the service's stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when a bound service holds a playlist that isSamePlaylist matches with the local one;
     * it does not check whether that service is actually playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ( (audioService != null) && (playlist != null ) && ( playlist.isSamePlaylist(audioService.getPlaylist())) );
    }

    /**
     * Every entry uses the track position as its item ID and the action as its group ID, which
     * onContextItemSelected relies on; invalid positions get no menu.
     */
    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int position )
    {
        if( (playlist == null) || !playlist.isValidIndex(position) ) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a voice service, matching the check in
        // setRingtone.
        if ((this.ringtoneEnabled) && (hasVoiceService())) {
            menu.add(MENU_ITEM_SET_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(MENU_ITEM_SET_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(MENU_ITEM_SET_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled) {
            menu.add(MENU_ITEM_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group IDs that onContextItemSelected dispatches on; the item ID is kept free for the track
     * position.
     */
    private static final int MENU_CONTEXT_GROUP_DOWNLOAD_PLAY = 11;
    private static final int MENU_CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_GROUP_CLEAR_CACHE = 13;
    private static final int MENU_CONTEXT_GROUP_PLAY = 14;
    private static final int MENU_CONTEXT_GROUP_PLAY_NOTOPEN = 15;
    private static final int MENU_CONTEXT_GROUP_PAUSE = 16;
    private static final int MENU_CONTEXT_GROUP_STOP = 17;
    private static final int MENU_CONTEXT_GROUP_RESTART = 18;
    private static final int MENU_CONTEXT_GROUP_DELETE = 19;

    private static final int MENU_CONTEXT_GROUP_INFO = 6;

    private static final int MENU_ITEM_SET_RINGTONE_GROUP = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION_GROUP = 2;
    private static final int MENU_ITEM_SET_ALARM_GROUP = 3;

    private static final int MENU_ITEM_SHARE_GROUP = 4;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context item's ID is the track position set in onCreateTrackContextMenu.
        int position = item.getItemId();
        // NO_POSITION (-1) is passed straight to the superclass.
        if( position != RecyclerView.NO_POSITION )
        {
            switch( item.getGroupId() )
            {
                // Shares a description of the chosen track, or the app name when that description
                // is empty; a missing playlist or item shows a toast instead.
                case MENU_ITEM_SHARE_GROUP:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String listeningText = describeItem(selectedItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor) );
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
                    break;
                // The ringtone, notification and alarm entries follow one chain: if system
                // settings can be written, go on to the storage permission; otherwise send the
                // user to the system settings screen first, and onActivityResult resumes the
                // chain.
                case MENU_ITEM_SET_RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_ITEM_SET_NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_ITEM_SET_ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                case MENU_CONTEXT_GROUP_PLAY:
                    playTrack(position);
                    break;
                case MENU_CONTEXT_GROUP_PLAY_NOTOPEN:
                    playTrack(position);
                    break;
                case MENU_CONTEXT_GROUP_PAUSE:
                    // Pause is sent only when the chosen row is the service's current track of
                    // this same playlist.
                    if (audioService != null)
                    {
                        boolean isCurrent = false;
                        if (playlist != null) {
                            isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                        }

                        if (isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case MENU_CONTEXT_GROUP_STOP:
                    if (audioService != null)
                    {
                        boolean isCurrent = false;
                        if (playlist != null) {
                            isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                        }
                        if (isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // For the current track the playback seeks to 0 and its stored progress is reset;
                // for another track only the cache progress is reset, and rows are redrawn when
                // anything changed.
                case MENU_CONTEXT_GROUP_RESTART:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads the track and plays it when done: a PendingIntent for AudioService's
                // PLAY action on this index is handed to the cache service, or sent to it by
                // intent when it is not bound.
                case MENU_CONTEXT_GROUP_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.source.isLiveStream()))
                        {
                            // Each PendingIntent takes a fresh code from RequestCodes, because
                            // pending intents with equal intents and the same code would be reused
                            // by the platform.
                            int pendingIntentId = RequestCodes.next();

                            Playlist traceList = playlist;
                            String title = selectedItem.title;

                            Intent startActivityIntent = new Intent("com.Evnotro.LaguSaredonaKuburanBand.audio.action.PLAY", null, this, AudioService.class);
                            startActivityIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", position);
                            startActivityIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
                            if (traceList != null) {
                                startActivityIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_ID", traceList.id);
                            }

                            startActivityIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_MANAGER_PREFIX", Audio597755_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty()))
                            {
                                startActivityIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TITLE", title);
                            }

                            // The play intent carries a second pending intent that loads the saved
                            // playlist file, so playback can start with the list even if this
                            // screen is gone.
                            Intent loadIntent = Audio597755_PlaylistManager.createLoadIntent(this, "Audio597755_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            startActivityIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent startActivityPendingIntent = PendingIntent.getService(this, pendingIntentId, startActivityIntent, 0);
                            if (startActivityPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.uri, false, true, startActivityPendingIntent);
                                } else {
                                    Intent sendIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    sendIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", selectedItem.uri);
                                    sendIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", true);
                                    sendIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY_INTENT", startActivityPendingIntent);
                                    startService(sendIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloadable, non-stream tracks are queued through the bound cache service, or
                // through an intent with autoplay off.
                case MENU_CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.source.isLiveStream()))
                        {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent sendIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", selectedItem.uri);
                                sendIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.AUTOPLAY", false);
                                startService(sendIntent);
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the track, through the bound service or by intent.
                case MENU_CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent sendIntent = new Intent("com.demostudio.LaguSaredonaKuburanBand.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.demostudio.LaguSaredonaKuburanBand.extra.FROM_URI", selectedItem.uri);
                                startService(sendIntent);
                            }
                        }
                    }
                    break;
                // Needs the bound cache service; with no service nothing happens.
                case MENU_CONTEXT_GROUP_CLEAR_CACHE:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Records the item and opens the wait dialog; the actual fetch starts in
                // onPrepareDialog.
                case MENU_CONTEXT_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            boolean loadedMetadata = selectedItem.source.isLiveStream();
                            this.trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the action and track, then asks for external-storage write access; if it is already
     * granted the sound is set at once and the pending state is cleared, otherwise the result
     * comes back in onRequestPermissionsResult.
     */
    private void requestWritePermission(final int requestCode, final int trackIndex)
    {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform advises a rationale, the explanation dialog comes first; OK
            // requests the permission and cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field here, as the
                                        // dialog's callback runs after this method has returned.
                                        ActivityCompat.requestPermissions(Audio597755.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio597755.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio597755.this.permissionRequestCode = -1;
                                        Audio597755.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                Audio597755.this.permissionRequestCode = -1;
                                Audio597755.this.permissionTrackIndex = -1;
                            }
                        });
            }
            else  {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch( requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Only the first grant result is checked, as a single permission is requested; the pending
     * action is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_SET_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_SET_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the return
     * lands in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));

                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio597755.this.permissionRequestCode = -1;
                                Audio597755.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        Audio597755.this.permissionRequestCode = -1;
                        Audio597755.this.permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Called when a fetch finishes; it builds the dialog text and posts to the UI handler, since
     * the caller may be on a background thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio597755.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty result is matched by reference with StreamStatus.empty(); a null
                    // or empty result gives the plain title and no stream-status text.
                    if ((result == null) || (result == StreamStatus.empty()))
                    {
                        Audio597755.this.trackInfoTitle = item.title;
                        Audio597755.this.trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // Worked case: a title "Radio X" and song "Tune" give "Radio X", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio X".
                        if (result.getSongTitle().length() > 0) {
                            Audio597755.this.trackInfoTitle = (item.title + newLine + newLine + result.getSongTitle());
                        } else {
                            Audio597755.this.trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Five lines follow: online or offline from a nonzero streamStatus,
                        // current and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        sb.append(Audio597755.this.getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
                        sb.append(Audio597755.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)})).append(newLine);
                        sb.append(Audio597755.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})).append(newLine);
                        sb.append(Audio597755.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})).append(newLine);
                        sb.append(Audio597755.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)}));
                        Audio597755.this.trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are cleared on this path, so those sections are
                    // hidden and only title, stream status and description can show.
                    Audio597755.this.trackInfoArtist = "";
                    Audio597755.this.trackInfoAlbum = "";
                    Audio597755.this.trackInfoYear = "";
                    Audio597755.this.trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top.
                    Audio597755.this.trackInfoScrollY = 0;
                    Audio597755.this.showingTrackInfo = true;
                    Audio597755.this.showDialog(DIALOG_TRACK_INFO);
                    Audio597755.this.isNewHtml(item.uri);
                }
            });
        }
    }

    // The wait for track info is over, so the wait dialog has no fetch left to cancel.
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
     * True when a non-null URI differs from lastHtml; a null URI gives false. Worked case:
     * lastHtml null and URI "x" give true; both "x" give false.
     */
    private boolean isNewHtml(String uri)
    {
        boolean newHtml = false;
        if (uri != null)
        {
            newHtml = uri.equals(this.lastHtml);
            newHtml = !newHtml;
        }
        return newHtml;
    }

    /**
     * Builds the managed wait and info dialogs once per id; removeDialog discards a cached
     * instance, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the wait cancels the running fetch and discards the dialog; with no
                // task running the dialog just closes.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity won't reopen the dialog.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog, including when the platform restores managed dialogs, so it refills
     * the info view and starts the fetch for the wait dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its string is non-empty, and hides all
                // three otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                tv.setText(trackInfoTitle);
                            } else {
                                // An empty title falls back to the track_has_no_title string.
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, when the text
                                    // has a height to scroll over; it is restored only when a
                                    // description is shown.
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
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Starts the fetch that matches the item: stream metadata for live streams, asset
            // metadata for bundled files, or a load by URI for the rest; each listener ends in
            // showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.source.isLiveStream()) {
                        // For a stream whose URI matches lastHtml, no fetch starts and the dialog
                        // shows the empty status.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio597755TrackDataListener(this, item));
                            this.trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new Audio597755TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            this.trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                // No list yet when Android restores this dialog while the list loads.
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    // Worked case: a URI "a.mp3" with the folder used here opens
                                    // "Audio597755/playlist_1037992_245788_597755/a.mp3" from
                                    // assets.
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the state is cleared and the
                                // info is shown from the item alone via a posted task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio597755ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            AudioLoadTask loadTask = new AudioLoadTask(listener);
                            this.trackInfoTask = loadTask;
                            loadTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to describe, for instance when restored without one, a posted
                    // task reports that no info could be got.
                    handler.post(new Audio597755UnableToGetInfoTask(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * After the write-settings screen, a still-pending request moves on to the storage permission
     * if writing is now allowed; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((this.permissionRequestCode != -1) && ( this.permissionTrackIndex != -1)) {
                    requestWritePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when there is no TelephonyManager; false when the phone type is PHONE_TYPE_NONE, as on
     * devices without a voice radio.
     */
    private boolean hasVoiceService() {
        boolean voiceService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            voiceService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return voiceService;
    }

    /**
     * Checks mounted external storage, the index, that the track isn't a live stream and, for
     * ringtones, a voice service, then hands the item, folder and type to SetRingtoneService; each
     * failed check shows a toast instead.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        String extState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null)
                {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasVoiceService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm; the
     * callers here pass only those three.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String typeLabel = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Builds share text: "" for a null item; for an untitled item its URI; otherwise the title
     * plus any album, artist and year in brackets, then the URI for remote items; a non-empty
     * result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item == null) {
        }
        else {
            title = item.title;
            if ((title == null) || (title.length() <= 0)) {
                title = "";
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    title = item.uri;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String duration = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasDuration = (duration != null) && (duration.length() > 0);

                // Worked case: title "Song", album "A", artist "B" and an empty year give "Song
                // (A, B)"; with no album it would be "Song (B)".
                if ((hasAlbum) || (hasArtist) || (hasDuration)) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDuration) {
                            title += ", " + duration;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDuration) {
                            title += ", " + duration;
                        }
                    } else if (hasDuration) {
                        title += duration;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * Control bar dispatch: play, pause and stop go to the service; previous and next go to the
     * service when it plays this playlist and otherwise only move the local cursor; shuffle
     * toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if( view != null ) {
            final int id = view.getId();
            if( id == R.id.play ) {
                if( audioService != null ) {
                    // The local playlist is handed over first, so play always targets this
                    // screen's list.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play request names track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.TRACK_INDEX", trackIndex );
                    serviceIntent.putExtra("com.Evnotro.LaguSaredonaKuburanBand.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.pause) {
                if( audioService != null ) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if( id == R.id.stop ) {
                if( audioService != null ) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if( id == R.id.prev ) {
                if( isPlayingThisPlaylist() )
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null ) {
                        // Not playing this list, so only the highlighted track moves and rows
                        // redraw; nothing starts playing.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if( id == R.id.next ) {
                if( isPlayingThisPlaylist() )
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null ) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if( id == R.id.indicator_shuffle ) {
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if( id == R.id.indicator_repeat ) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch( repeat ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * refreshPending so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears any pending request, so a later menu
     * creation won't start it.
     */
    private void stopRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Re-finds the seek bar and redraws the whole bar: live values and seeking when the service
     * plays this playlist, or a reset no-track state otherwise.
     */
    private void refreshPlaybackState()
    {
        this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                this.seekBar.setEnabled(true);

                // 取得目前已播放的時間及總歌曲長度
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Worked case: with titleView found and statusText "Song A", the title is
                    // kept; when statusText is the no_track string or titleView is null, the
                    // service's now-playing text replaces it.
                    if ((titleView != null) && (statusText != null) && ( (!statusText.equals(getString(R.string.no_track))) ) ) {
                        // do nothing
                    } else {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration) );
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater loop starts after one second only while the service is
                        // playing.
                        this.seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on each refresh and seeks only for user drags while
                // this playlist is still the service's.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if ((fromUser) && (audioService != null))
                        {
                            if ( isPlayingThisPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            // The time text follows the finger even when the seek itself was not
                            // sent.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // 如果正在播放的音訊符合此播放清單，則將 暫停 圖示切換到正常位置
                boolean isPlayingOrPreparing = audioService.isPlaying();
                updatePlayPauseButtons(isPlayingOrPreparing);
            }
            else
            {
                // With no matching playback the bar is disabled and reset, the no_track title is
                // shown and blinking stops.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis; the
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.action.LOAD", null, this, Audio597755_PlaylistManager.class);
        intent.putExtra("com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597755_playlist.json");
        intent.putExtra("com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves its static current playlist, so the local one is put there before the
     * service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Exampledev.LaguSaredonaKuburanBand.Audio597755.PlaylistManager.action.SAVE", null, this, Audio597755_PlaylistManager.class);
        intent.putExtra("com.Exampledev.LaguSaredonaKuburanBand.PlaylistManager.extra.FILENAME", "Audio597755_playlist.json");
        Audio597755_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause while this playlist is playing and play otherwise; playback of another playlist
     * counts as not playing, so the play button shows.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        playing = playing && isPlayingThisPlaylist();
        if(this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if( playing ) {
                this.playButton.setVisibility( View.GONE );
            } else {
                this.playButton.setVisibility( View.VISIBLE );
            }
        }

        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if( playing ) {
                this.pauseButton.setVisibility(View.VISIBLE );
            } else {
                this.pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the accent color; other modes set the
     * shuffle icon in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        Drawable drawable = null;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch( shuffleMode )
            {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter( inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter( inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the accent color, ALL_TRACKS the repeat icon in the
     * accent color, and OFF or anything else the repeat icon in the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        Drawable drawable = null;
        int color = -1;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat );
        if (repeatIndicator != null) {
            switch( repeatMode )
            {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter( inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter( inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Null or empty messages are skipped; the single toast is created on first use and retexted
     * after that.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this. toast.setText(message);
                this. toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached, so calls made before the controls exist are
     * ignored.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view is found, so saved state and the no_track
     * checks still see the latest text.
     */
    private void setTitle(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Needs a found time view; stopping the timer and forcing the view visible keeps the time from
     * being left hidden mid-blink.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null) ) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where it matches.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // At both call sites the playlist field already holds newPlaylist, so the equality check
        // below compares the service's list with the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null)
            {
                Playlist.prepareComparison();
                if (!currentServicePlaylist.isEqualTo(playlist))
                {
                    // A service playing a different playlist is left untouched and keeps its own
                    // list.
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item being
                    // played; otherwise the item is looked up in the new list by equality, then by
                    // URI. Worked case: the service plays "b.mp3" at index 1 and the expanded list
                    // has it at 4, so the new current index is 4.
                    int currentTrack = currentServicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || (!AudioItem.isSameTrack(currentServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied whenever the service has a playlist, so the rows show
                // the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reconciles cache records with files on disk and with playback state on a background thread,
     * returning a Boolean that says whether anything changed so onPostExecute can redraw the rows;
     * activity is dereferenced without checks and must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio597755 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean synched = false;

            // Both a playlist and a bound cache service are needed; otherwise false is returned
            // and nothing changes.
            if ( (activity.playlist != null) && (activity.audioCacheService != null) ) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    synched = false;

                    AudioItem currentItem;
                    if (isPlaylistPlaying)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, items are compared with an empty item,
                        // so none of them counts as currently playing.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // The loop checks for cancellation on each pass, so onStop's cancel ends it
                    // part way.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentlyPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheItem(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A downloaded flag is cleared when caching is off or the cache
                                // file name or file is missing; a DOWNLOADED status without the
                                // flag sets the flag if the file exists and resets the status to
                                // NONE if it doesn't.
                                if (cacheItem.downloaded)
                                {
                                    boolean cacheInvalid = (!cacheEnabled) || (activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!new File(activity.audioCacheService.getCachePath(itemUri)).exists());
                                    if (cacheInvalid)
                                    {
                                        activity.audioCacheService.setDownloadedFlag(itemUri, false);
                                        synched = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean cacheValid = (cacheEnabled) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(itemUri)).exists());
                                    if (cacheValid) {
                                        activity.audioCacheService.setDownloadedFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                    }
                                    synched = true;
                                }
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams are downloaded now.
                                if ((autoDownload) && (cacheStatus == CacheItem.Status.QUEUED))
                                {
                                    if ((item.isDownloadable()) && (!item.source.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheStatus == CacheItem.Status.PLAYING) || (cacheStatus == CacheItem.Status.STREAMING)) && (
                                        (!isPlaylistPlaying) || (!isCurrentlyPlaying))) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
                                    synched = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if ((isPlaylistPlaying) && (isCurrentlyPlaying) && (
                                    (activity.audioService.isPlaying()) || (activity.audioService.isPaused())))
                            {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PLAYING);
                                    }
                                    synched = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PAUSED);
                                    synched = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no bound player, only the on-disk checks run and playback statuses are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasCacheItem(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded)
                                {
                                    boolean cacheInvalid = (!cacheEnabled) || (activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!new File(activity.audioCacheService.getCachePath(itemUri)).exists());
                                    if (cacheInvalid)
                                    {
                                        activity.audioCacheService.setDownloadedFlag(itemUri, false);
                                        synched = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean cacheValid = (cacheEnabled) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(itemUri)).exists());
                                    if (cacheValid) {
                                        activity.audioCacheService.setDownloadedFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                    }
                                    synched = true;
                                }
                            }
                        }
                    }
                }
            }
            return synched;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean on every path, so this unboxing cannot fail on
            // type.
            boolean synched = ((Boolean)result).booleanValue();
            // Rows are redrawn only when something changed and the task was not cancelled.
            if ((!isCancelled()) && (synched) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * The running sync task, if any; onStop cancels it and clears the field.
     */
    private Audio597755.CacheSyncTask cacheSyncTask;
}
