/*
 * Runs two Robolectric tests once for each name in SCREENS, opening each screen from the intent
 * that HomeActivityTest.open builds, with a Host letting background work finish between steps. The
 * first test lists rows, plays the second row, reads its tags from the info dialog and sets it as
 * the notification sound, then compares the copy's bytes with the bundled asset. The second checks
 * that a screen stopped before its service connects still unbinds that connection. It also checks
 * that once a paused screen is destroyed, its time view's visibility stops changing.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The jobs of each audio screen but Audio264969 (whose branches Audio264969Test covers), opened from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Simple class names of the activities under test. Each name is also its asset folder, and the
     * part after its first five characters is the number that ends the playlist folder name.
     */
    static final String[] SCREENS = {"Audio264966", "Audio264971", "Audio264974", "Audio264976", "Audio264978", "Audio264981", "Audio264984",
            "Audio264986", "Audio264987", "Audio264988", "Audio264990", "Audio264991", "Audio264992", "Audio264993", "Audio264994",
            "Audio264996", "Audio264997", "Audio264998"};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name becomes a one-element parameter array, and the {0} pattern labels each run
        // with that name.
        return Arrays.stream(SCREENS).map(name -> new Object[]{name}).toList();
    }

    private final String name;

    public ScreensTest(String name) {
        this.name = name;
    }

    /**
     * Reads a view's text as a String for equality checks; the cast throws if the view is not a
     * TextView.
     */
    private static String text(Object view) {
        return String.valueOf(((TextView) view).getText());
    }

    @Test
    public void listsPlaysShowsTagsAndSetsASound() throws Exception {
        Host host = new Host();
        // For Audio264966, substring(5) is 264966, giving
        // Audio264966/playlist_747250_245788_264966/lecture2.ogg.
        String file = name + "/playlist_747250_245788_" + name.substring(5) + "/lecture2.ogg";
        host.readTags(file);
        // Set before the activity is built, so the screen sees mounted storage from its first
        // lifecycle step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent open = HomeActivityTest.open(name);
        // setup runs create, start, postCreate, resume and visible; host.run then lets queued work
        // finish before any row is read.
        Activity screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open)
                .setup().get();
        host.run();
        assertEquals(name, screen.getClass().getSimpleName());
        assertEquals("Lecture 1", text(Host.row(screen, 0).findViewById(R.id.row_title)));
        assertEquals("The second lecture", text(Host.row(screen, 1).findViewById(R.id.row_description)));

        // Clicking the second row must put lecture2.ogg in the playing service and show the total
        // time in m:ss form, here 0:01.
        Host.row(screen, 1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("lecture2.ogg", host.audioService.getCurrentItem().uri);
        assertEquals("Lecture 2", text(screen.findViewById(R.id.track_title)));
        assertEquals("0:01", text(screen.findViewById(R.id.time_total)));

        // The dialog's views appear only after background work, so the test waits until
        // artist_text can be found instead of reading the dialog at once.
        screen.onContextItemSelected(Host.contextItem(screen, 1, 6));
        Host.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Placeholder Speaker", text(info.findViewById(R.id.artist_text)));
        assertEquals(name + " Lectures", text(info.findViewById(R.id.album_text)));
        assertEquals("2020", text(info.findViewById(R.id.year_text)));

        // Settings write access and storage permission are both granted before the item is chosen,
        // so this step runs with both.
        host.allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(Host.contextItem(screen, 1, 2));
        host.run();
        // The default notification sound must now point to a copy whose bytes equal the bundled
        // asset; both streams close after the comparison.
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound); InputStream original = host.app.getAssets().open(file)) {
            assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void leavingLeavesNoBindingNorBlinkingBehind() throws Exception {
        Host host = new Host();
        Intent open = HomeActivityTest.open(name);
        Class<? extends Activity> type = Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class);
        // Only create and start run, so the activity is destroyed while its bind request is still
        // pending; the last recorded connection is taken as the screen's own.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, open).create().start();
        List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
        ServiceConnection pending = bound.get(bound.size() - 1);
        controller.stop().destroy();
        // Destroy must unbind even a connection that never connected; the screen name labels the
        // failure.
        assertTrue(name, shadowOf(host.app).getUnboundServiceConnections().contains(pending));

        controller = Robolectric.buildActivity(type, open).setup();
        host.run();
        Host.row(controller.get(), 0).performClick();
        host.run();
        // After play and pause, the time view's visibility is read just after destroy and again
        // after 500 ms of main-looper time; any difference means a toggling callback outlived the
        // screen.
        controller.get().findViewById(R.id.pause).performClick();
        host.run();
        View time = controller.get().findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(name, visibility, time.getVisibility());
    }
}
