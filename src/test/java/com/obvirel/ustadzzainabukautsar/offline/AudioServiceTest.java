/*
 * Plays the bundled playlist through AudioService by sending it intents, as the screens do, and
 * checks its state, position, current index and broadcasts. Robolectric's media player gives every
 * source a 1000 ms duration with no preparation delay, so idleFor on the main looper moves
 * playback time forward and can reach a track's end. Each test starts from a new service holding
 * the bundled playlist, and broadcast() returns values from every broadcast since the test began.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService with the intents the screens send; Robolectric's player is told each track lasts 1 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.obvirel.ustadzzainabukautsar.offline.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    /**
     * Builds the playlist from the app's Audio264966 track arrays; the expander's path becomes the
     * playlist's folder.
     */
    static Playlist bundledPlaylist(Application app) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio264966/playlist_747250_245788_264966";
        return expander.fromResources(app, R.array.Audio264966_track_files, R.array.Audio264966_track_titles,
                R.array.Audio264966_track_descriptions, R.array.Audio264966_track_types).build();
    }

    @Before
    public void setUp() {
        // MediaInfo(1000, 0): every source lasts 1000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = bundledPlaylist(app);
        service.setPlaylist(playlist);
    }

    private void send(String action, int track) {
        // Explicit intent to AudioService; a negative track leaves out the TRACK_INDEX extra, as
        // pause, next and stop are sent.
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (track >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", track);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling the main looper runs the work the command posted to the main thread before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcast(String extra) {
        // Values of that extra in broadcast order, from every broadcast carrying it.
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra(P + "extra." + extra)) {
                values.add(intent.getStringExtra(P + "extra." + extra));
            }
        }
        return values;
    }

    @Test
    public void playOfABundledTrackReachesPlayingAndTellsItsTitle() {
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1000, service.getDuration());
        // Preparing is broadcast before Playing, and track index 1 is titled Lecture 2.
        assertEquals(List.of("Preparing", "Playing"), broadcast("STATE"));
        assertEquals(List.of("Lecture 2"), broadcast("NOW_PLAYING_TEXT"));
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        send(service.getPlayAction(), 0);
        // Advances the clock 400 ms, so the paused position is at least 400; resuming must keep
        // that exact position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        int paused = service.getPosition();
        assertTrue(paused >= 400);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(paused, service.getPosition());
    }

    @Test
    public void nextAtTheLastTrackGoesWhereTheRepeatModeSays() {
        // One service is reused across all repeat modes, and index 1 is treated as the last track,
        // so only ALL_TRACKS wraps to index 0 and keeps playing while the others stop.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(service.getPlayAction(), 1);
            send(service.getNextAction(), -1);
            if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                assertEquals(AudioService.PlaybackState.Playing, service.getState());
                assertEquals(0, playlist.getCurrentIndex());
            } else {
                assertEquals(mode.name(), AudioService.PlaybackState.Stopped, service.getState());
            }
        }
    }

    @Test
    public void theEndOfATrackMovesOnOrRepeatsIt() {
        send(service.getPlayAction(), 0);
        // 1100 ms passes the 1000 ms duration, so the track ends and playback moves from index 0
        // to 1; with ONE_TRACK set, the next end replays index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void stopReachesStopped() {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void anUnreadableAssetEndsInTheErrorBroadcast() {
        // Points the playlist at a folder named missing so that opening lecture1.ogg fails; the
        // error message must start with that file name and the state must end at Stopped.
        playlist.folder = "missing";
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(broadcast("ERROR_MESSAGE").get(0).startsWith("lecture1.ogg"));
    }
}
