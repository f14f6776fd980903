/*
 * Exercises the audio cache service under Robolectric against a local HTTP server that serves the
 * same eight bytes under three paths, each with its own status and content type. command sends one
 * action intent with one string extra, then runStartedServices plays the system's part by running
 * the downloader, saver and loader that the cache starts. Assertions read the service's state
 * through the controller and the broadcasts recorded by the shadow application, and setUp gives
 * each test a new server and service.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Starts AudioCacheService with its own intents against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.obvirel.ustadzzainabukautsar.offline.";
    private static final byte[] TRACK = {1, 2, 3, 4, 5, 6, 7, 8};
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back after start to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.ogg", 200, "audio/ogg");
        // These two paths return the same bytes as the track, but one as an HTML type and one with
        // a 404, which are the two cases the error test expects to be refused.
        serve("/page", 200, "text/html; charset=utf-8");
        serve("/missing", 404, "text/plain");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    private void serve(String path, int code, String type) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Declares the fixed body length of TRACK, then try-with-resources closes the body,
            // which ends the exchange.
            exchange.sendResponseHeaders(code, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void command(String action, String extra, String value) throws Exception {
        // Flags 0 and start id 1; names are built as prefix + AudioCache.action.<action> and
        // prefix + extra.<extra>.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, 1);
        runStartedServices();
    }

    /** Runs what the cache service started, as the system would, until the replies are handled. */
    private void runStartedServices() throws Exception {
        // Drains the shadow application's queue of started services. Idling the main looper after
        // each one delivers its broadcasts, which may start more services that this loop then
        // takes in turn. Intents for any other class are dequeued and skipped.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // Remembers how many broadcasts were already sent, so only ones from this download
                // end the wait, which lasts at most 500 × 10 ms = 5 s.
                int before = shadowOf(app).getBroadcastIntents().size();
                Robolectric.buildService(FileDownloader.class, next).create().startCommand(0, 1);
                for (int i = 0; i < 500 && !finished(before); i++) {
                    Thread.sleep(10);
                }
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                // The saver and loader run by a direct call to onHandleIntent, so their work
                // finishes on the test thread before the loop goes on.
                Robolectric.buildIntentService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean finished(int before) {
        // Looks only at broadcasts from index before onward; an action ending in DOWNLOADED or
        // broadcast.ERROR counts as done.
        for (Intent sent : shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size())) {
            if (sent.getAction().endsWith("DOWNLOADED") || sent.getAction().endsWith("broadcast.ERROR")) {
                return true;
            }
        }
        return false;
    }

    private boolean sent(String action) {
        // Exact match against every broadcast since the test began, so it also sees ones sent by
        // earlier commands.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(P + action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolder() throws Exception {
        String uri = base + "/track.ogg";
        command("DOWNLOAD", "FROM_URI", uri);
        AudioCacheService cache = controller.get();
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        File file = new File(cache.getPath(uri));
        // The file must sit directly in the cache folder, not in a subfolder of it.
        assertEquals(cache.getCacheDirPath(), file.getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(sent("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void aRefusedTypeOrAMissingFileEndsInAnError() throws Exception {
        // Each URI must end in state ERROR with no cached flag and no file at its path.
        for (String path : new String[]{"/page", "/missing"}) {
            String uri = base + path;
            command("DOWNLOAD", "FROM_URI", uri);
            AudioCacheService cache = controller.get();
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getPath(uri)).exists());
        }
        // Checked once after both URIs, so a single ERROR broadcast satisfies it.
        assertTrue(sent("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void savedItemsComeBackInANewService() throws Exception {
        String uri = base + "/track.ogg";
        command("DOWNLOAD", "FROM_URI", uri);
        String path = controller.get().getPath(uri);
        command("SAVE_CACHE", "FILENAME", "test_cache.dat");
        assertTrue(sent("AudioCache.broadcast.SAVED"));

        // A new controller creates a second service with empty state, so what it knows can come
        // only from the file the first one saved.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        command("LOAD_CACHE", "FILENAME", "test_cache.dat");
        assertTrue(sent("AudioCache.broadcast.LOADED"));
        assertTrue(controller.get().isCached(uri));
        assertEquals(path, controller.get().getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, controller.get().getStatus(uri));
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedFlag() throws Exception {
        String uri = base + "/track.ogg";
        command("DOWNLOAD", "FROM_URI", uri);
        File file = new File(controller.get().getPath(uri));
        command("DELETE", "FROM_URI", uri);
        // Polls up to 5 s for the DELETED broadcast, idling the main looper between sleeps, before
        // checking the file and the flag.
        for (int i = 0; i < 500 && !sent("AudioCache.broadcast.DELETED"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(controller.get().isCached(uri));
    }
}
