package com.obvirel.ustadzzainabukautsar.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import java.util.function.BooleanSupplier;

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

    /** The user's answer on the system's write-settings page. */
    void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Lays the screen out as a phone would, then returns the row at that position. */
    static View row(Activity screen, int position) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    /** The entry of a row's long-press menu in that group. */
    static MenuItem contextItem(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu group " + group);
    }

    /** Lets background lookups finish, for five seconds at most. */
    static void waitUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }
}
