package com.obvirel.ustadzzainabukautsar.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Audio264992_PlaylistManager extends IntentService {

    // Actions and extras
    public static final String ACTION_CANCEL = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.action.CANCEL";
    /**
     * Each action constant selects one branch in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand instead.
     */
    public static final String ACTION_LOAD = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is persisted under this name so the static is* checks can read it from any
     * ContextWrapper, not only this instance.
     */
    private static final String PREFS = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /** The currently active playlist */
    private static Playlist currentPlaylist;

    /** Playlist loader/saver */
    private volatile Playlist.PlaylistLoader loader;

    /** Playlist expander */
    private volatile Playlist.PlaylistExpander expander;

    /** {@code true} if the current task should be cancelled */
    private volatile boolean cancelled;

    /** Status of the last operation */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Create a {@link Audio264992_PlaylistManager} intent service instance.
     */
    public Audio264992_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio264992_PlaylistManager");

    }

    /**
     * Get the current playlist.
     * 
     * @return the current playlist or {@code null} if no playlist exists.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load the playlist from the cache if it exists and is fresh enough.
     * 
     * @param filename
     *            the name of the file containing the previously saved playlist
     * @param maxAgeMillisecs
     *            the maximum age in milliseconds before the playlist is considered stale (must be greater than zero to
     *            check for staleness)
     * @return the loaded playlist or {@code null} if something goes wrong or if the current operation is cancelled.
     */
    private Playlist loadFromCache(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before prepare so time spent preparing does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that is still active or already loaded is not read again; status stays
                // as set by the caller and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Don't load the existing file if it is older than the maximum age.
                    long age = now - loader.timestamp;
                    // A max age of zero or less disables the staleness check. A negative age
                    // (modified time later than now) counts as stale. Example: max 86,400,000 ms
                    // and age 90,000,000 ms gives STALE and null.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get the current playlist status.
     * 
     * @return the current {@link PlaylistStatus}
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (p != null) {
            if (p.contains(PREF_STATUS)) {
                // valueOf throws if the stored text is not a current constant name, so renaming
                // PlaylistStatus constants breaks reading saved values.
                status = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Set the current playlist to a new version.
     * 
     * @param playlist
     *            the new playlist to store
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist.
     * 
     * @param filename
     *            the name of the file to create or update
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected before SAVING is set, so status goes straight to ERROR_SAVING; a null filename
        // is left out of the error extras.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader so cancel and onDestroy act on this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(newIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Set the current playlist status and persist it in the shared preferences.
     * 
     * @param newStatus
     *            the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Kept in memory as well, because broadcastError and the NOT_LOADED broadcast read this
        // field.
        status = newStatus;

        SharedPreferences p = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so other components calling getStatus see the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message with the current status.
     * 
     * @param filename
     *            the relevant filename (can be {@code null} if none)
     * @param playlistId
     *            the relevant playlistId (can be {@code null} if none)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(newIntent);
    }

    /**
     * Check to see if the manager is currently expanding a playlist.
     * 
     * @param context
     *            app context (an activity or service)
     * @return {@code true} if it is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last operation even after the service has
        // stopped.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check to see if the manager is currently loading or expanding a playlist.
     * 
     * @param context
     *            app context (an activity or service)
     * @return {@code true} if it is currently loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading because expanding replaces the current playlist.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check to see if the manager is currently saving or expanding a playlist.
     * 
     * @param context
     *            app context (an activity or service)
     * @return {@code true} if it is currently saving or expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving because an expand may save its result afterwards.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Only cancel the loader if it is still in progress and isn't saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If an expander is running, cancel it
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist from the cache
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadFromCache(filename, maxAgeMillisecs);
                    // A loader still active after loadFromCache, or any cancel flag, is reported
                    // as CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;
                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(newIntent);
                            }
                        } else {
                            // Announce that the playlist wasn't loaded
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status so receivers can tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart.
                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(newIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field; it is not read again during the expansion.
                Playlist source = currentPlaylist;
                if (source != null) {
                    // Captured up front so error broadcasts still name the source playlist.
                    String playlistId = source.id;
                    boolean save = false;

                    // Expand a playlist
                    int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving is only considered when a filename is given; a null filename still
                    // lets save be true, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                // Get the data from resources and expand it
                                String files[] = r.getStringArray(resId);
                                String titles[] = r.getStringArray(resIdTitles);
                                String descs[] = r.getStringArray(resIdDescs);
                                String types[] = r.getStringArray(resIdTypes);

                                // These fields are not constructor arguments, so they are copied
                                // over from the source by hand.
                                expander.image = source.image;
                                expander.annotation = source.annotation;
                                expander.creator = source.creator;
                                expander.info = source.info;
                                playlist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }

                    // Cancelled or no playlist to work on
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before expanding started
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        // Success
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(newIntent);
                        }

                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                        // then SAVED or an error.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Something failed, this is an error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist to expand, this is an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may replace this with ERROR_SAVING for a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs on the main thread while onHandleIntent is busy
        // on the worker, so the cancel reaches the running task instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
