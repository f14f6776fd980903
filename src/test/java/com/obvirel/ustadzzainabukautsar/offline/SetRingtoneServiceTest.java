/*
 * Checks SetRingtoneService by building it with Robolectric and calling onHandleIntent directly,
 * then reading the outcome from the action of the last broadcast the app sent. A bundled track
 * must become the default notification sound as a media-store copy with the asset's bytes. A
 * stream item must yield the ERROR action and leave no default sound set.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra keys and broadcast actions, each formed as this string
     * plus a suffix such as AUDIO_ITEM or RINGTONE_SET.
     */
    private static final String P = "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private String set(AudioItem item, String folder) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // Called directly on the created service, so the work runs on the test thread and its
        // broadcast is recorded before the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast counts; if none was sent, get(-1) throws.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void aBundledTrackBecomesTheDefaultNotificationSound() throws Exception {
        Playlist playlist = AudioServiceTest.bundledPlaylist(app);
        assertEquals(P + "RINGTONE_SET", set(playlist.getItem(0), playlist.folder));
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The sound must be stored under the external audio media table, not as a direct asset
        // path.
        assertTrue(String.valueOf(sound).startsWith("content://media/external/audio/media/"));
        try (java.io.InputStream copy = app.getContentResolver().openInputStream(sound);
             java.io.InputStream original = app.getAssets().open(playlist.folder + "/lecture1.ogg")) {
            assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aLiveStreamIsRefused() {
        AudioItem stream = new AudioItem("http://127.0.0.1:8000/live", "Live", "", AudioItem.Type.STREAM);
        assertEquals(P + "ERROR", set(stream, ""));
        // Null means the refused stream left the fresh test application with no default set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
