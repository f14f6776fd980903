/*
 * Tests the Audio264969 screen's jobs with Robolectric. Each test starts the screen from the same
 * intent the home screen sends, with external storage mounted and the first lecture's tags given
 * to the Host helper. Each test drives the screen through taps, menu items and context-menu items,
 * then calls host.run before checking the AudioService state, the views, toasts or started
 * intents. Several tests recreate or destroy the activity to check what carries over a restart or
 * rotation and what is released when the screen closes.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

/** Each job of the Audio264969 screen, opened from the home screen as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio264969Test {
    /**
     * The asset folder of the screen's playlist; the ringtone test compares the copied sound with
     * the file lecture1.ogg here.
     */
    private static final String FOLDER = "Audio264969/playlist_747250_245788_264969/";
    private Host host;
    private ActivityController<Audio264969> controller;
    private Audio264969 screen;

    @Before
    public void openFromHome() throws Exception {
        host = new Host();
        // These tags are what the track-info tests expect for Lecture 1: speaker, album and year.
        host.readTags(FOLDER + "lecture1.ogg");
        // External storage is marked mounted before the screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent open = HomeActivityTest.open("Audio264969");
        // setup() takes the activity through create, start and resume, as when it opens on screen.
        controller = Robolectric.buildActivity(Audio264969.class, open).setup();
        screen = controller.get();
        host.run();
    }

    private View row(int position) {
        return Host.row(screen, position);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /**
     * Group numbers pick the row's context action as these tests use them: 2 sets the notification
     * sound, 3 the alarm sound, 4 shares and 6 shows track info.
     */
    private MenuItem contextItem(int position, int group) {
        return Host.contextItem(screen, position, group);
    }

    /**
     * Gives the resource id the button's drawable was created from, so icons can be compared with
     * R.drawable ids.
     */
    private int iconOf(int id) {
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theListShowsTheScreensTracks() {
        assertEquals("Lectures 264969", String.valueOf(((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getTitle()));
        assertEquals("Lecture 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("The second lecture", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        // Row 2 is the live stream, which the share and alarm tests also use.
        assertEquals("Live lectures", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheTimeBlinksWhilePaused() throws Exception {
        row(1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("lecture2.ogg", host.audioService.getCurrentItem().uri);
        assertEquals("Lecture 2", text(R.id.track_title));
        // The total time is formatted as m:ss, so a track under two seconds shows 0:01.
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(row(1).isActivated());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The main looper is advanced twice by 500 ms; the current time's visibility must differ
        // between the two samples, so it blinks while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        // Resuming play leaves the current time steadily visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nextPreviousSeekAndStopActOnTheService() throws Exception {
        row(0).performClick();
        host.run();
        click(R.id.next);
        assertEquals("lecture2.ogg", host.audioService.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("lecture1.ogg", host.audioService.getCurrentItem().uri);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // A user drag to 600 reaches the service only after the main looper runs.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, host.audioService.getPosition());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // Stopping resets the current time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeIconAndToastAndSurviveARestart() throws Exception {
        // Each tap on repeat moves to the next mode: first one track, then all tracks, each with
        // its own icon and toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

        // The activity is destroyed and rebuilt from the same intent, so the modes seen afterwards
        // cannot come from the old instance.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio264969.class, screen.getIntent()).setup();
        screen = controller.get();
        host.run();
        row(0).performClick();
        host.run();
        // The menu's single-track choice is what survives, not the all-tracks mode the second tap
        // set.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
    }

    @Test
    public void shareSendsTheTextOfTheTrack() throws Exception {
        row(0).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // A file track's text is just the title; the live stream's text below adds its URL.
        assertEquals("Listening to Lecture 1", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onContextItemSelected(contextItem(2, 4));
        assertEquals("Listening to Live lectures http://localhost:8000/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheFilesTagsAndSurvivesRotation() throws Exception {
        screen.onContextItemSelected(contextItem(0, 6));
        // Track info arrives later, so the test waits for showingTrackInfo before reading the
        // dialog.
        Host.waitUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Lecture 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Placeholder Speaker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Audio264969 Lectures", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // A file track has no Shoutcast details, so that field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // recreate stands in for a rotation; the new instance must still have showingTrackInfo set
        // and fill a new dialog with the same tags.
        controller.recreate();
        screen = controller.get();
        host.run();
        // Android shows a managed dialog again after a rotation; Robolectric's recreate leaves that to the host.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals("Placeholder Speaker", ((TextView) restored.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void aRotationWhileTheTrackInfoLoadsStillShowsIt() throws Exception {
        // The rotation happens right after the request, before the tags are back, and the result
        // must still reach the new instance.
        screen.onContextItemSelected(contextItem(0, 6));
        controller.recreate();
        screen = controller.get();
        // As Android brings back the progress dialog, while the playlist is still being loaded.
        screen.showDialog(3);
        host.run();
        Host.waitUntil(() -> screen.showingTrackInfo);
        assertEquals("Lecture 1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void leavingTheScreenLeavesNoBindingNorBlinkingBehind() throws Exception {
        row(1).performClick();
        host.run();
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // After the screen is destroyed, the paused time view must stop blinking: its visibility
        // stays the same across 500 ms.
        controller.pause().stop().destroy();
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());

        // A screen that is only created and started, then closed, must unbind the service
        // connection it opened, even if that connection never finished.
        ActivityController<Audio264969> quick = Robolectric.buildActivity(Audio264969.class, screen.getIntent()).create().start();
        List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
        ServiceConnection pending = bound.get(bound.size() - 1);
        quick.stop().destroy();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(pending));
    }

    @Test
    public void setAsNotificationSoundGoesThroughBothPermissions() throws Exception {
        // With settings writing refused, the confirm button first sends the user to this app's
        // write-settings page.
        host.allowWriteSettings(false);
        screen.onContextItemSelected(contextItem(0, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.obvirel.ustadzzainabukautsar.offline", settings.getDataString());

        host.allowWriteSettings(true);
        // Returning from settings with writing allowed asks for storage permission under request
        // code 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();

        // The notification default must now point at a copy whose bytes equal the asset.
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound);
             InputStream original = host.app.getAssets().open(FOLDER + "lecture1.ogg")) {
            assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        // Both permissions are granted first, so the refusal can only come from the item being a
        // live stream.
        host.allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(contextItem(2, 3));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsHome() {
        // Up starts the home screen and finishes this one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
