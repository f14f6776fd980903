/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Outcomes are reported through broadcasts, and each status is also written to SharedPreferences
 * under "STATUS". Cancel requests are handled at once by onStartCommand on the main thread: it
 * sets a flag and cancels the active loader or expander, while every intent is still queued for
 * onHandleIntent. A playlist that loads or expands successfully is kept in a static field, so
 * later expand and save requests act on whatever the last successful load or expand produced.
 * Static helpers read the stored status so other components can check progress.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass that loads, expands and saves playlists on a separate
 * handler thread.
 */
public class Audio264990_PlaylistManager extends IntentService {

    // Action strings for the intents that can be fired to control the service:
    public static final String ACTION_LOAD = "com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.action.CANCEL";

    // Extra data received by PlaylistManager service in its intents:
    public static final String EXTRA_FILENAME = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long that defaults to one day; a value of zero or less turns off the age check in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra data broadcast by PlaylistManager service:
    public static final String EXTRA_PLAYLIST_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name() as it stands when the broadcast is built, so status must be set before
     * broadcasting.
     */
    public static final String EXTRA_STATUS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS";

    // Action strings for the intents that can be broadcast by the service:
    public static final String BROADCAST_PLAYLIST_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.ERROR";

    /**
     * Current running status of the service. It is also stored under the "STATUS" key of
     * this service's SharedPreferences, so users of this class can inspect it. The stored
     * value is the name() of one of the enumerators in the
     * {@link PlaylistStatus PlaylistStatus} class.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * only a cancel request sets it, and it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a service instance, which stops once its queue is empty; it
     * is written from the worker thread.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the most recent loader and expander so onStartCommand and onDestroy, on the main
     * thread, can cancel work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Null until a load or expand succeeds; afterwards it returns the last playlist passed to
     * setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio264990_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio264990_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after the blocking load returns, so a playlist
                    // that was fully read is still discarded. An expander left over from an
                    // earlier expand request also counts here if it was cancelled.
                    if (cancelled || storage != null && storage.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null means the file was missing, stale, unreadable or failed;
                        // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and on a
                        // silent failure the status stays LOADING.
                        if (playlist == null) {
                            // Broadcast PLAYLIST_NOT_LOADED error:
                            Intent broadcastIntent = new Intent();
                            // Set the action for the broadcast message:
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                // Broadcast PLAYLIST_LOADED:
                                Intent broadcastIntent = new Intent();
                                // Set the action for the broadcast message:
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set the loaded Playlist as the current playlist. This Playlist
                                // instance will be returned by the getCurrentPlaylist() method of this class:
                                setCurrentPlaylist(playlist);
                                // On success the status stays FRESH, as set by loadPlaylist.
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get the current playlist:
                Playlist currentPlayList = getCurrentPlaylist();
                // Expanding needs a playlist that an earlier load or expand placed in the static
                // field.
                if (currentPlayList != null) {
                    // Captured before expansion so that error broadcasts still name the source
                    // playlist.
                    String playlistId = currentPlayList.id;

                    // Each of these extras must name a string-array resource; the default 0 is not
                    // a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is true and the filename is not empty. A
                    // null filename passes this check, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    // A cancel that arrived before expansion began ends the request here, leaving
                    // the status at CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlayList.id);
                        playlist = null;
                        return;
                    } else if (currentPlayList != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Replacing the field before expand runs lets a cancel arriving from
                            // onStartCommand reach this expansion.
                            expander = new Playlist.PlaylistExpander(currentPlayList.id,
                                    currentPlayList.title);
                            if (expander != null) {
                                // The four arrays are passed to expand in this order: files,
                                // titles, descriptions, track types.
                                String[] filesRes = resources.getStringArray(filesResId);
                                String[] titlesRes = resources.getStringArray(titlesResId);
                                String[] descriptionsRes = resources.getStringArray(descriptionsResId);
                                String[] trackTypesRes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded
                                // playlist keeps its title, creator, annotation and image.
                                expander.title = currentPlayList.title;
                                expander.creator = currentPlayList.creator;
                                expander.annotation = currentPlayList.annotation;
                                expander.image = currentPlayList.image;
                                // Expand the playlist:
                                playlist = expander.expand(filesRes, titlesRes,
                                        descriptionsRes, trackTypesRes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Tested before the result, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Broadcast PLAYLIST_EXPANDED:
                            Intent broadcastIntent = new Intent();
                            // Set the action for the broadcast message:
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the expanded Playlist as the current playlist. This Playlist
                            // instance will be returned by the getCurrentPlaylist() method of this class:
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs on the same thread after the broadcast, so PLAYLIST_EXPANDED comes
                        // first and the status moves from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none is, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No need to do anything because the "cancelled" flag will have been set when this
                // intent was handled by onStartCommand() below
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise it sets ERROR_SAVING and
     * broadcasts an error carrying the filename when that is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save the Playlist to file:
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so a cancel request can reach the save while it runs.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast PLAYLIST_SAVED:
                    Intent broadcastIntent = new Intent();
                    // Set the action for the broadcast message:
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status field rather than taking a parameter, so every caller sets the status
     * first; null arguments are simply left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast BROADCAST_ERROR:
        Intent broadcastIntent = new Intent();
        // Set the action for the broadcast message:
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns a playlist only when loading completes without cancellation or failure and the
     * file's timestamp passes the age check. Example: with the one-day default of 86,400,000 ms, a
     * file stamped 90,000,000 ms before now becomes STALE and null is returned. A timestamp later
     * than now gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Load playlist from file:
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Remember the current time (before loading the Playlist):
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled or failed load leaves the playlist null without changing the status;
                // onHandleIntent then sorts out the cancelled case.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long ageMillis = now - storage.timestamp;
                    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                        // FRESH is set only after read returns, so a read that throws leaves
                        // ERROR_LOADING instead.
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the in-memory field, then persists the enum name with commit, which writes
     * synchronously on the worker thread so that readers of getStoredStatus see it once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not an enum constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Shared by every instance through the static field; there is no synchronization beyond the
     * single worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio264990_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        // Adds nothing; the superclass starts the worker thread.
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress, so the save can finish; an
        // expander that is running or pending is always cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here right away instead of waiting in the queue
        // of onHandleIntent(): running operations are cancelled and the service is stopped.
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so cancellation takes
            // effect while the worker is busy; the cancel intent later reaches onHandleIntent,
            // where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent and supplies the return code.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses the persisted status rather than the in-memory field, so it works from components
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        if (getStoredStatus(context) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * True only for SAVING or EXPANDING as last written; any other stored status, or none, gives
     * false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = getStoredStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    /**
     * True only for LOADING or EXPANDING, the statuses set when those requests begin.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = getStoredStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }
}
