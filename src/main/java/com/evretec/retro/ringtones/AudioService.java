/*
 * Turns action intents into playback of one playlist, one MediaPlayer per sound. A PLAY for a
 * playlist the service does not hold records a pending id and track and fires the caller's load
 * intent; the static running set lets deliver hand the loaded playlist to each waiting service.
 * play prepares a new player asynchronously, the player callbacks continue from there, and every
 * state change goes out through setState.
 */
package com.evretec.retro.ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays the sounds of one playlist with a MediaPlayer. Clients bind it to hand it a playlist and
 * start it with its actions (PLAY with TRACK_INDEX, PAUSE, STOP, PREV, NEXT); it reports through
 * local broadcasts: STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String EXTRA = "com.evretec.retro.ringtones.extra.";
    private static final String BROADCAST = "com.evretec.retro.ringtones.broadcast.";

    enum State {
        STOPPED, PREPARING, PLAYING, PAUSED
    }

    /**
     * The services that are running, told of each playlist the playlist manager delivers.
     */
    private static final Set<AudioService> running = new HashSet<>();

    /**
     * Taken from the last PLAY that carried PLAYER_TYPE, kept otherwise, and sent with every
     * STATE_CHANGED broadcast.
     */
    int playerType;
    private Playlist playlist;
    /**
     * Set by a PLAY that must wait for its playlist; a client can clear it with setAutoStart so
     * the delivered playlist is held but not played.
     */
    private boolean autoStart;
    /**
     * Null while nothing is awaited; deliver clears it once the matching playlist arrives.
     */
    private String pendingPlaylistId;
    /**
     * May be -1 when the PLAY carried no TRACK_INDEX; play then falls back to the current or first
     * sound.
     */
    private int pendingTrack;
    private MediaPlayer player;
    private State state = State.STOPPED;
    private AudioItem currentItem;
    private LocalBroadcastManager broadcastManager;

    /**
     * All five action names derive from this prefix, so a subclass that overrides it answers to
     * its own set of actions.
     */
    protected String getActionPrefix() {
        return "com.evretec.retro.ringtones.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPrevAction() {
        return getActionPrefix() + "PREV";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called on the playlist manager's thread; a service that waits for this playlist takes it on
     * the main thread, and plays the waiting track unless a client turned auto start off since.
     */
    private static void deliver(final Playlist playlist) {
        // Posting to the main looper keeps reads of running and of each service's fields on the
        // thread where onCreate, onDestroy and onStartCommand also touch them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : running) {
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = playlist;
                        if (service.autoStart) {
                            service.play(service.pendingTrack);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered so deliver can reach this service; onDestroy removes it before reset.
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        reset();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action; START_NOT_STICKY below keeps the system from
        // recreating the service after it is killed.
        String action = (intent != null ? intent.getAction() : null);
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Started for a playlist this service does not hold: have it loaded, then play.
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                autoStart = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    // If the load intent was cancelled, the error names the TITLE extra, and the
                    // pending id stays set.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(getString(R.string.error_unable_to_play, intent.getStringExtra(EXTRA + "TITLE")));
                }
            } else if (state == State.PAUSED && playlist != null && playlist.isCurrent(index)) {
                // Resuming reuses the paused player instead of preparing the sound again; PAUSED
                // is only set from PLAYING, so a player exists here.
                player.start();
                setState(State.PLAYING);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause while PREPARING or STOPPED is ignored.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            reset();
        } else if (getPrevAction().equals(action)) {
            // PREV and NEXT replay only when the playlist reports that it moved.
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's sound at index; an index that is not in the playlist plays its current
     * sound, or the first one when none is current.
     */
    private void play(int index) {
        // With no playlist or an empty one nothing happens and the state is left as it was.
        if (playlist == null || playlist.getCount() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 3 plays 3; a negative current index is raised
            // to 0, the first sound.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The old player is released first, so its callbacks cannot fire for the new sound and
        // only one player holds a file.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Both broadcasts go out before preparing, so listeners see the new item while the state
        // still shows the previous one.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // With folder "tones" and uri "ring.mp3" the asset path is "tones/ring.mp3"; a
                // null or empty folder leaves the uri alone.
                String path = (folder != null && !folder.isEmpty() ? folder + "/" : "") + currentItem.uri;
                // The descriptor may be closed once setDataSource returns, so try-with-resources
                // closes it before preparing.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
            setState(State.PREPARING);
        } catch (IOException | RuntimeException e) {
            // A missing asset, an unreadable source or a player in the wrong state all end in
            // fail, which reports the sound's title.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.PLAYING);
    }

    /**
     * At the end of a sound, ONE_TRACK plays it again, ALL_TRACKS plays the next and wraps at the
     * end, and OFF stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Whether a next sound exists is left to the playlist's repeat rule; when it declines,
        // playback stops.
        if (playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            reset();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before reset clears currentItem; a missing title falls back to the
        // uri.
        String title = currentItem.title != null ? currentItem.title : currentItem.uri;
        reset();
        broadcastError(getString(R.string.error_unable_to_play, title));
    }

    /**
     * Stops playback and lets go of the player and its file.
     */
    void reset() {
        releasePlayer();
        currentItem = null;
        setState(State.STOPPED);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The position in the current sound in milliseconds, or -1 when there is none.
     */
    public int getCurrentPosition() {
        // The player is queried only when started or paused; while PREPARING or STOPPED the answer
        // is -1.
        return (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    public int getPlaybackPosition() {
        return Math.max(getCurrentPosition(), 0);
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        // A paused or preparing remote sound does not count as streaming.
        return isPlaying() && currentItem.isRemote();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
        // changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }
}
