/*
 * Player screens bind to this service for its instance and also send it PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS intents through onStartCommand. A command moves the shared Playlist's current
 * index, and prepare builds a fresh MediaPlayer for that item and prepares it asynchronously;
 * onPrepared starts playback, onCompletion advances or stops, and onError stops with an error
 * broadcast. Every state change after construction goes through setState, which mirrors the state
 * into the playlist and broadcasts it, alongside track, position and now-playing text broadcasts
 * that screens listen for.
 */
package com.fennorex.anachidhamasiya;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player service that every player screen binds and commands. It plays the current item of
 * the playlist a screen hands it with a MediaPlayer and reports its state with broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepare until onPrepared; isPrepared treats only Playing and Paused as
     * having a usable player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.fennorex.anachidhamasiya.audio.action.";
    private static final String BROADCAST = "com.fennorex.anachidhamasiya.broadcast.";
    private static final String EXTRA = "com.fennorex.anachidhamasiya.extra.";

    /** Where the next track starts, in milliseconds; reset to 0 once it is used. */
    public int startOffset;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The item the player was set up with; it can differ from the playlist's current item once the
     * playlist moves, which is why play compares both before resuming.
     */
    private AudioItem playingItem;
    /**
     * Applies to a single PLAY: play sets it back to true afterwards, so setResumePlayback(false)
     * affects only the next PLAY.
     */
    private boolean resumePlayback = true;
    /**
     * Taken from the last intent that carried it and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX, PLAY uses the current index, so PLAY on a paused current track
            // resumes it.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // next returns false when the playlist cannot advance, and then nothing changes here.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepare();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                prepare();
            }
        }
        // With START_NOT_STICKY the system does not recreate the service to replay a command after
        // killing the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** When true, PLAY of the paused current track resumes it; when false it starts again. */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The player holds a prepared track, so its duration and position are known. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track plays from the network rather than from the app or the device. */
    public boolean isStreaming() {
        return playingItem != null && playingItem.isWebUri();
    }

    /** The track's length in milliseconds, -1 when unknown (not prepared, or a live stream). */
    public int getDuration() {
        return isPrepared() && !playingItem.trackType.isLiveStream() ? player.getDuration() : -1;
    }

    /** The position in milliseconds, -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public String getNowPlayingText() {
        return playingItem != null && state != PlaybackState.Stopped ? playingItem.title : "";
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resume only when paused on the same index and the player still holds that item: paused
        // on index 2, PLAY 2 continues from the paused position, while PLAY 3, or a different item
        // now at index 2, prepares from the start.
        boolean resume = resumePlayback && state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playingItem, playlist.getItem(index));
        resumePlayback = true;
        if (resume) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playlist.setCurrentIndex(index);
            prepare();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        playingItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlaying();
        stopSelf();
    }

    /** Starts preparing the playlist's current item: an asset, a local file or a web address. */
    private void prepare() {
        AudioItem item = getCurrentItem();
        releasePlayer();
        if (item == null) {
            return;
        }
        playingItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Screens get Preparing, TRACK_CHANGED and the new title before the data source is set, so
        // they update even when opening fails at once.
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        broadcastNowPlaying();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset URIs are relative to the playlist's folder: folder music and uri a.mp3
                // open music/a.mp3, while an empty or null folder opens a.mp3.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed once setDataSource returns, as the player keeps its
                // own reference.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Asynchronous, so network sources do not block this thread; the outcome arrives in
            // onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startOffset applies only to the first preparation after it is set: 30000 seeks 30
        // seconds in and is then cleared, so the next track starts at 0.
        if (startOffset > 0) {
            mp.seekTo(startOffset);
            startOffset = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist has no next track for TRACK_ENDED, the service stops and ends itself.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(playingItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Screens receive the position the player reports once the seek completes, not the
        // requested one.
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void fail(AudioItem item) {
        releasePlayer();
        playingItem = null;
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, item.title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step, so code that holds only the playlist
            // sees the same state.
            playlist.playerState = newState;
        }
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcastNowPlaying() {
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private static Intent broadcast(String event) {
        return new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
