/*
 * Drives each screen's playlist manager IntentService through expand, save, load and cancel,
 * calling onHandleIntent by reflection on the test thread so each job ends before its assertions.
 * Managers are found by class name from a screen suffix, and their static playlist is reached
 * through a static getter, setter or field found by signature. Results are read from the STATUS
 * string in the manager's shared preferences and from the last broadcast the shadow application
 * recorded. expandAndSave is the common start: it hands over a skeleton, then expands from
 * resource arrays and saves to Audio<screen>_playlist.json.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/** Drives the playlist managers by intent, as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.obvirel.ustadzzainabukautsar.offline.";
    /**
     * Screen suffixes; each names a manager class, an action prefix and a preferences file.
     */
    private static final String[] SCREENS = {"264966", "264969", "264971", "264972", "264974", "264976", "264978",
            "264981", "264984", "264986", "264987", "264988", "264990", "264991", "264992", "264993", "264994",
            "264996", "264997", "264998"};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the first static declared method taking one Playlist when setter is true, or taking
     * none and returning Playlist otherwise; private ones are made accessible, and null means none
     * matched.
     */
    private static Method staticMethod(Class<?> manager, boolean setter) {
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && (setter
                    ? m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class
                    : m.getParameterCount() == 0 && m.getReturnType() == Playlist.class)) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    private static Playlist managed(Class<?> manager) throws Exception {
        return (Playlist) staticMethod(manager, false).invoke(null);
    }

    private static void handOver(Class<?> manager, Playlist playlist) throws Exception {
        Method setter = staticMethod(manager, true);
        if (setter != null) {
            setter.invoke(null, playlist);
            return;
        }
        // Without a setter, the static Playlist field is set directly; if several match, the last
        // one declared is used.
        java.lang.reflect.Field field = null;
        for (java.lang.reflect.Field f : manager.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Playlist.class) {
                field = f;
            }
        }
        field.setAccessible(true);
        field.set(null, playlist);
    }

    private static Class<? extends IntentService> manager(String screen) throws ClassNotFoundException {
        return Class.forName(P + "Audio" + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    private Intent intent(String screen, String action) {
        return new Intent(P + "Audio" + screen + ".PlaylistManager.action." + action);
    }

    private IntentService run(String screen, Intent intent) throws Exception {
        // onHandleIntent is protected on IntentService, so it is called by reflection, which runs
        // the job synchronously instead of on the service's worker thread.
        IntentService service = Robolectric.buildIntentService(manager(screen), intent).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        return service;
    }

    private String status(String screen) {
        // Each manager keeps its status under STATUS in preferences named prefix +
        // Audio<screen>.PlaylistManager.
        return app.getSharedPreferences(P + "Audio" + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /**
     * Assertions use only the latest broadcast, so each check must come right after the job that
     * sent it.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void expandAndSave(String screen) throws Exception {
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.path = "Audio" + screen + "/playlist_747250_245788_" + screen;
        // The skeleton holds only a path and an AUTOMATIC source; the EXPAND job supplies the
        // tracks from the resource arrays.
        skeleton.source = Playlist.PlaylistSource.AUTOMATIC;
        handOver(manager(screen), skeleton.build());
        run(screen, expand(screen).putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    private Intent expand(String screen) {
        // Screen 264972 is expanded from the 264969 arrays; every other screen uses arrays named
        // after itself.
        String arrays = "Audio" + (screen.equals("264972") ? "264969" : screen) + "_track_";
        android.content.res.Resources res = app.getResources();
        return intent(screen, "EXPAND")
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", res.getIdentifier(arrays + "files", "array", app.getPackageName()))
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", res.getIdentifier(arrays + "titles", "array", app.getPackageName()))
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", res.getIdentifier(arrays + "descriptions", "array", app.getPackageName()))
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", res.getIdentifier(arrays + "types", "array", app.getPackageName()))
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio" + screen + "_playlist.json");
    }

    private Intent load(String screen, String filename) {
        return intent(screen, "LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", filename);
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        for (String screen : SCREENS) {
            expandAndSave(screen);
            assertEquals(screen, "SAVED", status(screen));
            assertEquals(P + "Audio" + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
            // Clearing the managed playlist makes the loaded one come only from the saved file.
            handOver(manager(screen), null);

            run(screen, load(screen, "Audio" + screen + "_playlist.json"));
            assertEquals(screen, "FRESH", status(screen));
            assertEquals(P + "Audio" + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
            Playlist loaded = managed(manager(screen));
            // The loaded size must equal the length of the files array the screen was expanded
            // from, and track 1 must be the second lecture, with the skeleton's path kept as the
            // folder.
            assertEquals(screen, app.getResources().getStringArray(app.getResources().getIdentifier(
                    "Audio" + (screen.equals("264972") ? "264969" : screen) + "_track_files", "array", app.getPackageName())).length, loaded.size());
            assertEquals("lecture2.ogg", loaded.getItem(1).uri);
            assertEquals("Lecture 2", loaded.getItem(1).title);
            assertTrue(loaded.getItem(0).isAsset());
            assertEquals("Audio" + screen + "/playlist_747250_245788_" + screen, loaded.folder);
        }
    }

    @Test
    public void loadOfAnOldFileIsStale() throws Exception {
        expandAndSave("264969");
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        run("264969", load("264969", "Audio264969_playlist.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status("264969"));
        assertEquals("STALE", lastBroadcast().getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        // A name with no saved file gives NOT_FOUND and PLAYLIST_NOT_LOADED rather than the ERROR
        // broadcast.
        run("264969", load("264969", "missing.json"));
        assertEquals("NOT_FOUND", status("264969"));
        Intent sent = lastBroadcast();
        assertEquals(P + "Audio264969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", sent.getAction());
        assertEquals("NOT_FOUND", sent.getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void loadWithAnEmptyFileNameIsAnError() throws Exception {
        // An empty file name is reported as ERROR_LOADING with the ERROR broadcast, unlike a
        // missing file.
        run("264969", load("264969", ""));
        assertEquals("ERROR_LOADING", status("264969"));
        assertEquals(P + "Audio264969.PlaylistManager.broadcast.ERROR", lastBroadcast().getAction());
    }

    @Test
    public void cancelEndsTheJobAsCancelled() throws Exception {
        expandAndSave("264969");
        Intent loadIntent = load("264969", "Audio264969_playlist.json");
        IntentService service = Robolectric.buildIntentService(manager("264969"), loadIntent).create().get();
        // CANCEL reaches the service through onStartCommand before the load is handled; the load
        // must then end as CANCELLED_LOADING, and its broadcast must still name the file.
        service.onStartCommand(intent("264969", "CANCEL"), 0, 1);
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, loadIntent);
        assertEquals("CANCELLED_LOADING", status("264969"));
        assertNotNull(lastBroadcast().getStringExtra(P + "PlaylistManager.extra.FILENAME"));
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        for (String screen : SCREENS) {
            expandAndSave(screen);
            Intent expandIntent = expand(screen);
            IntentService service = Robolectric.buildIntentService(manager(screen), expandIntent).create().get();
            service.onStartCommand(intent(screen, "CANCEL"), 0, 1);
            // Counting broadcasts first lets the test require exactly one new broadcast, and that
            // one must carry CANCELLED_EXPANDING.
            int before = shadowOf(app).getBroadcastIntents().size();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, expandIntent);
            assertEquals(screen, "CANCELLED_EXPANDING", status(screen));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(screen, before + 1, sent.size());
            assertEquals(screen, "CANCELLED_EXPANDING", lastBroadcast().getStringExtra(P + "PlaylistManager.extra.STATUS"));
        }
    }
}
