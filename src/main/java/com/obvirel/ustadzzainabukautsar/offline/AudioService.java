/*
 * Holds at most one MediaPlayer at a time. Commands from onStartCommand and setPlaylist lead to
 * play(), which frees the old player, loads the chosen track from assets or its URI and prepares
 * it asynchronously. onPrepared starts the track and onCompletion asks the playlist for the next
 * one. Every state change is copied to playlist.playbackState and broadcast within the app, and a
 * failure stops playback before an ERROR broadcast.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current track of the playlist a screen hands over, with android.media.MediaPlayer, and
 * moves on at the end of a track by the playlist's repeat and shuffle modes. Screens bind to it and
 * send it PLAY, PAUSE, STOP, PREVIOUS and NEXT; it tells them what it does by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are persisted and sent as extra.STATE. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.obvirel.ustadzzainabukautsar.offline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    /** Where in ms the next track that starts begins; screens reset it with each playlist. */
    public int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the current track is meant; with no playlist yet, the index is 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            // Playback resumes in place only when paused on the same index. For example, when
            // paused on 2, PLAY for 2 resumes, but PLAY for 3 reloads through play.
            if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Ignored unless Playing, so a Preparing player is never paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // A false advance stops playback instead of replaying the current track.
            if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player, and broadcasts Stopped if the service was not already stopped.
        stop();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes over a screen's playlist; with auto-play set, a stopped service starts its current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto-play fires only from Stopped and with a valid current index, so handing over a
        // playlist never interrupts a track.
        if (autoPlay && state == PlaybackState.Stopped && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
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

    /** Playing a remote file or stream rather than a bundled track. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A paused or preparing remote track does not count.
        return isPlaying() && item != null && !item.isAsset();
    }

    /** A track is loaded: its position and duration are known. */
    public boolean hasTrack() {
        // Preparing counts as no track, so position and duration read -1 until onPrepared starts
        // playback.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The current track's title, or its file name; empty when none is loaded. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null || state == PlaybackState.Stopped) {
            return "";
        }
        // Falls back to the URI when the title is null or empty.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The repeat mode lives on the playlist, so setting it without one does nothing.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void play(int index) {
        // The old player is freed first, so a failed load below never leaves a previous track
        // playing.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // An index the playlist cannot resolve ends in Stopped, which is broadcast even when
            // the service is already stopped.
            setState(PlaybackState.Stopped);
            return;
        }
        // Set before any broadcast, so getNowPlayingText and the receivers see the new track.
        playlist.setCurrentIndex(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths join the folder and the URI: folder "audio" with uri "a.mp3" opens
                // audio/a.mp3, and with no folder it opens a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // and it is closed here even if that call throws.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set first because getNowPlayingText returns an empty string while
            // Stopped; the text broadcast that follows then carries the title.
            setState(PlaybackState.Preparing);
            send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Bad paths, missing assets and illegal player states all end as an ERROR broadcast
            // that names the URI.
            fail(item.uri + ": " + e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        // The broadcast is skipped when already stopped, so repeated stops send a single
        // STATE_CHANGED.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Receivers see Stopped before the error message arrives.
        stop();
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // PLAYER_TYPE is always STREAM's ordinal, whatever the track type.
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void send(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A one-shot start offset: 30000 seeks to 30 s, then the offset resets so later tracks
        // start at 0. Zero or less means no seek.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end of a track is reported as TRACK_ENDED, and a false advance stops playback.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail((item != null ? item.uri : "") + ": error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance.
        return true;
    }
}
