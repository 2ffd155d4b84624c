/*
 * Plays a playlist's tracks in a service. onStartCommand turns PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS intents into calls to play, pause, stop and prepare. prepare builds a new MediaPlayer
 * for each track, from an app asset or from a uri, and prepares it asynchronously; onPrepared
 * starts it, onCompletion moves on or stops, and onError hands off to fail. Every state change
 * goes through setState, which copies the state to the playlist, moves the notification in or out
 * of the foreground and broadcasts the change. A PLAY for a playlist the service does not hold is
 * stored in the pending fields, and the static hooks finish it later through the static instance.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.Evnotro.LaguSaredonaKuburanBand.Playlist.AdvanceReason;
import com.Evnotro.LaguSaredonaKuburanBand.Playlist.RepeatMode;
import com.Evnotro.LaguSaredonaKuburanBand.Playlist.ShuffleMode;

/**
 * Plays the current playlist's tracks with a MediaPlayer. The screens bind to it (START) and send
 * it the actions of its get*Action methods; it answers with local broadcasts and keeps a
 * foreground notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time from prepareAsync to onPrepared; every call to setState(Stopped)
     * comes right after releasePlayer, so Stopped means there is no player.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    /**
     * Every action, extra and broadcast name is built on this prefix, so senders and receivers
     * have to use the same strings; the get*Action methods return the actions for that reason.
     */
    private static final String P = "com.Evnotro.LaguSaredonaKuburanBand.";
    private static final String ACTION_START = P + "audio.action.START";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";

    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = P + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = P + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = P + "broadcast.ERROR";

    /**
     * A fixed id means each startForeground replaces the one playback notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 597700;

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Where the next prepared track starts, in milliseconds; used once. */
    public int startPosition;

    /**
     * onPlay sets this when it stores a PLAY. Both static hooks act only while it is true, and
     * onPlaylistLoaded clears it before it plays.
     */
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * This is the item last given to prepare, and it is kept after a stop: play compares it to
     * find a track to resume, and fail names its title.
     */
    private AudioItem currentItem;
    /**
     * A new player is made for each prepare and set to null on release; the callbacks compare
     * their MediaPlayer with this one and ignore any older player.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    /** A PLAY for a playlist the service does not hold waits here until a manager loads that playlist. */
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track, following play's rule.
     */
    private int pendingTrackIndex = -1;
    /**
     * This is the intent from the PLAY's PLAYLIST_LOAD_INTENT extra that asks a manager to load
     * the playlist. onPlaylistExpanded sends it once more and then sets it to null.
     */
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hooks reach the service only through this field; onDestroy clears it only if
        // it still points to this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // prepare runs only when next or previous returns true; otherwise nothing is prepared.
            if (playlist.next(AdvanceReason.MANUAL)) prepare(playlist.getCurrentItem());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist.previous()) prepare(playlist.getCurrentItem());
        }
        // START_NOT_STICKY means the system does not restart the service by itself if the process
        // is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: a PLAY naming playlist X while the service holds Y, or holds no playlist, is
        // stored; a PLAY with no playlist id plays from whatever playlist is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Sent when a download ends: the playlist it names is loaded first, then played.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The title is shown right away, while the playlist is still loading.
            if (title != null) setNowPlayingText(title);
            sendLoadIntent();
            return;
        }
        play(index);
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent == null) return;
        try {
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /** Plays the track at index, or the current one when index is -1; a paused track resumes. */
    private void play(int index) {
        if (playlist == null) return;
        // Example: index -1 with current index 3 plays track 3; with current index -1 it plays
        // track 0.
        if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
        // An index outside the playlist is ignored without any broadcast.
        if (!playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        // The current index is set before the checks below, so a resume or an ignored repeat still
        // updates it.
        playlist.setCurrentIndex(index);
        // For the same item with a live player, Paused resumes without preparing again, and
        // Playing or Preparing does nothing, so a repeated PLAY does not restart the track.
        if (item.isSameAs(currentItem) && player != null) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
                return;
            }
            if (state == PlayerState.Playing || state == PlayerState.Preparing) return;
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // The old player is released first so two tracks never sound at once; its late callbacks
        // then fail the mp != player checks.
        releasePlayer();
        currentItem = item;
        // When the item has no title, the text shown is its uri.
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        // TRACK_CHANGED goes out before the data source is set, so listeners hear of the track
        // even if it then fails.
        sendLocal(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; an empty
                // folder opens "a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed as soon as setDataSource returns, because
                    // MediaPlayer takes its own reference.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // The state becomes Preparing before prepareAsync, so a seekTo made during preparation
            // is stored in startPosition.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        // Example: seekTo(30000) during Preparing starts the track at 30 s; the reset to 0 makes
        // the next track start from its beginning.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // The playlist decides, with reason TRACK_ENDED, whether there is another track; false
        // stops playback and removes the notification.
        if (playlist != null && playlist.next(AdvanceReason.TRACK_ENDED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        return true;
    }

    private void fail() {
        releasePlayer();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, currentItem.title));
        sendLocal(error);
        setState(PlayerState.Stopped);
    }

    private void pause() {
        // Only a Playing player pauses; in Preparing, Paused or Stopped this does nothing.
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist gets a copy of the state, so code holding the playlist can read it without
        // the service.
        if (playlist != null) playlist.playerState = newState;
        if (newState == PlayerState.Playing) {
            // The notification is rebuilt on every change to Playing, so it shows the current
            // now-playing text.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Paused and Preparing leave the foreground but keep the notification; only Stopped
            // removes it.
            stopForeground(newState == PlayerState.Stopped);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // PLAYER_TYPE is always STREAM's ordinal.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        sendLocal(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocal(intent);
    }

    private void sendLocal(Intent intent) {
        // A receiver's filter has to list every category on the intent to match it, so receivers
        // must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private android.app.Notification buildNotification() {
        String channelId = getString(R.string.audio_manager_notification_channel);
        // The channel is created on every build from Android O on; creating an id that already
        // exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        if (playlist != null) {
            // The playlist id is the class name of the screen that owns it.
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        return builder.build();
    }

    /** A playlist manager loaded a playlist: a PLAY waiting for it now plays. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The hook can be called from any thread; posting to the main looper runs it on the thread
        // where onStartCommand and the player callbacks touch the same fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // It plays only when a service exists, a PLAY is still waiting and the loaded
                // playlist's id is the one it waits for.
                if (service != null && service.autoPlay && loaded != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    service.autoPlay = false;
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // A stored index of -1 plays the loaded playlist's current track.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist (the one it started from); it saves the result next,
     * so a PLAY waiting for that playlist asks for the load once more.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.autoPlay && service.pendingPlaylistId.equals(expanded.id)) {
                    service.sendLoadIntent();
                    // The load intent is cleared after this one resend, so later expansions do not
                    // send it again.
                    service.pendingLoadIntent = null;
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** False keeps a PLAY that waits for its playlist from starting when the playlist arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public RepeatMode getRepeatMode() {
        // With no playlist, the getters report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean hasTrack() {
        // Preparing counts as having a track, since the player already exists.
        return player != null && state != PlayerState.Stopped;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** A live stream is loaded. */
    public boolean isStreaming() {
        return hasTrack() && currentItem != null && currentItem.source.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, or -1 when no track is ready. */
    public int getCurrentPosition() {
        // Position and duration come from the player only in Playing or Paused; every other state
        // reports -1.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when unknown (not ready, or a live stream). */
    public int getDuration() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getDuration() : -1;
    }

    /** Seeks the loaded track; while it prepares, it starts there. */
    public void seekTo(int position) {
        // A seek on a loaded track also broadcasts POSITION_CHANGED; in Stopped the request is
        // dropped.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendLocal(intent);
        } else if (state == PlayerState.Preparing) {
            startPosition = position;
        }
    }
}
