package com.obvirel.ustadzzainabukautsar.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Does what a device does for the app under Robolectric: runs the services it starts and binds,
 * plays every track for a second, and reads the bundled tracks' tags for the metadata retriever.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<Class<?>, Service> running = new HashMap<>();

    Host() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        running.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Tells the metadata retriever the Vorbis comments of a bundled track, as a device reads them. */
    void readTags(String assetPath) throws Exception {
        byte[] data;
        try (InputStream in = app.getAssets().open(assetPath)) {
            data = in.readAllBytes();
        }
        AssetFileDescriptor fd = app.getAssets().openFd(assetPath);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The comment header: "\3vorbis", the vendor string, then the count and the NAME=value comments.
        int at = new String(data, StandardCharsets.ISO_8859_1).indexOf("\u0003vorbis") + 7;
        at += 4 + littleEndian(data, at);
        int count = littleEndian(data, at);
        at += 4;
        for (int i = 0; i < count; i++) {
            int length = littleEndian(data, at);
            String[] comment = new String(data, at + 4, length, StandardCharsets.UTF_8).split("=", 2);
            at += 4 + length;
            Integer key = Map.of("TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE, "ARTIST", MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    "ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM, "DATE", MediaMetadataRetriever.METADATA_KEY_YEAR)
                    .get(comment[0].toUpperCase(java.util.Locale.ROOT));
            if (key != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, key, comment[1]);
            }
        }
    }

    private static int littleEndian(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
    }

    /** Runs the services the app started, one intent after another, until none is left. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, next);
            } else {
                Service service = running.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type.asSubclass(Service.class), next).create().get();
                    running.put(type, service);
                }
                service.onStartCommand(next, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
