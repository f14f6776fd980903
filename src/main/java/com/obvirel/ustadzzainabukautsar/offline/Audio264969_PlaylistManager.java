/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and the
 * intent's action picks the job. Results go out as broadcasts in the default category. The
 * finished playlist is kept in a static field that other package code reads and replaces through
 * getPlaylist and setPlaylist. Each step also writes a status to private shared preferences, so
 * the static helpers can report progress from any context without the service instance. Cancel
 * intents are caught in onStartCommand on the main thread, which sets a volatile flag and cancels
 * the current loader or expander while the worker is busy.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264969_PlaylistManager
extends IntentService {
    public static final String ACTION_LOAD = "com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.action.SAVE";
    public static final String BCAST_ERROR = "com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.ERROR";
    public static final String BCAST_PLAYLIST_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = "com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = "com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Status that getStatus reports when nothing has been stored yet.
     */
    private static final PlaylistStatus DEFAULT_VALUE_PM_STATUS = PlaylistStatus.UNKNOWN;
    /**
     * Age limit used when a load intent does not supply EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_VALUE_MAX_AGE_MILLISECS = 0x5265c00L;
    /**
     * Current playlist for the whole process. A successful load or expand replaces it, and expand
     * and save read it as their input.
     */
    private static Playlist playlist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = DEFAULT_VALUE_PM_STATUS;
    /**
     * Set only by a cancel intent and never cleared. Once it is true, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Used for both loading and saving, because savePlaylist replaces it with a loader built from
     * the playlist it writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio264969_PlaylistManager() {
        super("Audio264969_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks are true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus s = Audio264969_PlaylistManager.getStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return Audio264969_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus s = Audio264969_PlaylistManager.getStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status that setStatus stored. If the stored name is not a PlaylistStatus constant,
     * valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus s = DEFAULT_VALUE_PM_STATUS;
        SharedPreferences sp = cw.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            s = PlaylistStatus.valueOf(sp.getString("STATUS", s.name()));
        }
        return s;
    }

    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is only marked cancelled when no save is under way. savePlaylist reuses this
        // field for writing, and status SAVING identifies that case.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handle : {
            if (intent == null) break handle;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist loadedPlaylist = null;
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMill = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_VALUE_MAX_AGE_MILLISECS);
                if (!(filename == null || "".equals(filename))) {
                    loadedPlaylist = this.loadPlaylist(filename, maxAgeMill);
                    // Cancellation wins over any result. A cancel flag, a cancelled loader or a
                    // cancelled expander all report CANCELLED_LOADING, even if a playlist was
                    // read.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The loaded playlist becomes the shared one before the broadcast goes
                            // out, so receivers that call getPlaylist see it. Status stays FRESH,
                            // as set in loadPlaylist.
                            Audio264969_PlaylistManager.setPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is FRESH when read returned null, and still LOADING
                        // when the loader reported failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean doSave = false;
                Playlist result = null;
                this.setStatus(PlaylistStatus.EXPANDING);
                // The current shared playlist supplies the id, title and header fields for the
                // expansion. Without one, the request ends with ERROR_EXPANDING and an error
                // broadcast that carries neither a filename nor an id.
                Playlist emptyPlaylist = playlist;
                String emptyPlaylistId = null;
                if (emptyPlaylist != null) {
                    emptyPlaylistId = emptyPlaylist.id;
                    // A resource id that is not supplied defaults to 0, which getStringArray
                    // rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a save can be requested without one;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        doSave = true;
                    }
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, emptyPlaylist.id);
                    } else if (emptyPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Header fields are copied from the source playlist onto the
                                // expander before expand and build run.
                                this.expander.creator = emptyPlaylist.creator;
                                this.expander.info = emptyPlaylist.info;
                                this.expander.annotation = emptyPlaylist.annotation;
                                this.expander.image = emptyPlaylist.image;
                                Playlist expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                result = expandedPlaylist;
                            }
                        }
                    }
                    if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the skipped expansion has already been reported above
                    } else if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, emptyPlaylistId);
                    } else if (result != null) {
                        // The expanded playlist replaces the shared one and is announced before
                        // any save, so the EXPANDED broadcast is sent even if the save then fails.
                        // A save moves the status on to SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            Audio264969_PlaylistManager.setPlaylist(result);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        if (doSave) {
                            this.savePlaylist(result, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, emptyPlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is currently shared. When none is set,
                // savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can stop work the worker
        // thread is doing. The cancel intent is still passed on and later reaches onHandleIntent,
        // which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels again whatever is still
            // pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the stored playlist only when the loader is neither cancelled nor failed and the
     * file is within the age limit. Every other outcome returns null and leaves the reason in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMill) {
        Playlist p = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the time spent loading does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // A failed or cancelled load leaves status at LOADING.
                    return p;
                }
                // a saved playlist older than maxAgeMill (or dated in the future) is stale
                long age = now - this.loader.timestamp;
                // A maxAgeMill of 0 or less turns the check off. With now 10000, timestamp 4000
                // and a limit of 5000, the age is 6000, which is over the limit, so status becomes
                // STALE and the file is never read. A timestamp of 12000 gives an age of -2000 and
                // is stale too.
                if (maxAgeMill > 0 && (age < 0 || age > maxAgeMill)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    p = this.loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gives NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * A null playlist, or a null or empty filename, breaks out of the labeled block to the shared
     * ERROR_SAVING tail, as does an IOException. Only a completed save returns early, with SAVED
     * and a saved broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        attempt : {
            if (p == null) break attempt;
            if (filename == null) break attempt;
            if ("".equals(filename)) break attempt;
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onDestroy and onStartCommand see the save's loader.
            // onDestroy leaves it alone while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the status is stored before the caller sends its broadcast,
     * and receivers that call getStatus read the new value.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences sp = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", s.name());
                ed.commit();
            }
        }
    }

    /**
     * The current status is always attached. The filename and playlist id are attached only when
     * given, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }
}
