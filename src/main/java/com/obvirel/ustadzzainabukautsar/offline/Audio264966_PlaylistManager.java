/*
 * Performs playlist work on IntentService's single worker thread, handling one queued intent at a
 * time: loading from a file, expanding the current playlist with tracks from string-array
 * resources, and saving. Each step records a status in a volatile field and in shared preferences,
 * so other components can poll it through the static readStatus helpers, and reports its outcome
 * by broadcast. A successful load or expansion replaces the static currentPlaylist, which later
 * expansion and saving read. Cancellation arrives through onStartCommand on the main thread;
 * onDestroy also cancels unfinished work.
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

public class Audio264966_PlaylistManager extends IntentService {
    /**
     * The status is stored as the enum constant's name under this key in a private preferences
     * file, and readStatus turns it back into the enum.
     */
    private static final String PREFS_SHARED_FILE = "com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME_KEY = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS_KEY = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID_KEY = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID_KEY = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID_KEY = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_KEY = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default age limit for a loaded file: 86,400,000 ms, which is one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Playlist last loaded or expanded by this service
    private static Playlist currentPlaylist = null;

    // Current status of the manager, also persisted in shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander are replaced for each request and read from the main thread during
     * cancel and destroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel intent in onStartCommand; onHandleIntent checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;

    public Audio264966_PlaylistManager() {
        super("Audio264966_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives this service instance and other classes in the package can
     * see it; it is null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the read playlist only when the file loads and is fresh. Otherwise it returns null,
     * recording STALE, NOT_FOUND or ERROR_LOADING for a stale, missing or unreadable file.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // The loader goes into the field before loading, so a cancel intent or onDestroy can reach
        // it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from the moment the request
                // started.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // If this loading has been cancelled or interrupted, then return immediately
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                // Age is now minus the loader's timestamp. With the one-day default, a file
                // stamped 90,000,000 ms ago is stale, and a timestamp in the future (negative
                // diff) is stale too. A maxAgeMillis of zero or less skips the check. A stale file
                // is never read, so null is returned.
                long diff = now - loader.timestamp;
                if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to record NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; the stored text must be the name of a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = cw.getSharedPreferences(PREFS_SHARED_FILE, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(pref.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments skip saving: the method records ERROR_SAVING and broadcasts an error
     * with whatever file name was given.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is recorded before writing, so isSavingOrExpanding reports it and onDestroy
        // leaves the loader running.
        setStatus(PlaylistStatus.SAVING);
        // A loader built around the playlist replaces the field, so a cancel arriving now targets
        // this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                // Save playlist to the destination file
                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio264966_PlaylistManager.EXTRA_FILENAME_KEY, fileName);
                // The saved broadcast carries only the file name; the playlist itself stays in
                // currentPlaylist.
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError reads it for the status extra.
        status = newStatus;
        SharedPreferences pref = this.getSharedPreferences(PREFS_SHARED_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name. File name and playlist id are added
     * only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS_KEY, status.name());

        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME_KEY, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status rather than the field, so any context can ask
     * whether onHandleIntent's load, expand or save branches are in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     *  (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancel playlist loading still in progress unless a save is running
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that has not finished is cancelled, and this is done by setting its
            // state to CANCELLED directly.
            if (loader != null && (loader.isPending() || loader
                    .isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel playlist expanding still in progress
        if (expander != null && (expander.isPending() || expander
                .isRunning())) {
            expander.cancel();
        }

        // Call parent implementation
        super.onDestroy();
    }

    /*
     *  (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread for each queued intent in turn, so these branches never
        // overlap each other, while onStartCommand may run at the same time on the main thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(Audio264966_PlaylistManager.EXTRA_FILENAME_KEY);
                // When the extra is missing the one-day default applies; a caller can pass zero or
                // less to accept a file of any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // If filename is not passed to the service then there is nothing we can load
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // If this loading has been cancelled or interrupted, then return immediately
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // A cancel intent, a cancelled loader or a cancelled expander all report the
                    // load as cancelled, even if a playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                // The not-loaded broadcast carries the status left by loadPlaylist, such as STALE,
                // NOT_FOUND or ERROR_LOADING, so receivers can tell the cases apart.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS_KEY, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME_KEY, fileName);
                    sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load; a failure leaves the
                        // previous playlist in place.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME_KEY, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Work on a snapshot of the current playlist, it may be replaced while expanding
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // The id is taken from the snapshot, so error broadcasts name the playlist that
                // was being expanded.
                String currentPlaylistId = sourcePlaylist.id;

                String destinationPlaylistFileName;
                Playlist playlist = null;

                // Each id must name a string-array resource; 0 is used when an extra is missing.
                int fileNameResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
                int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
                destinationPlaylistFileName = intent.getStringExtra(Audio264966_PlaylistManager.EXTRA_FILENAME_KEY);
                // Saving after expansion needs the boolean extra and a non-empty file name. A null
                // name passes this test, and savePlaylist then records ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(destinationPlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point skips expansion; otherwise the next
                // branch runs whenever the snapshot exists.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander is stored in the field before expand runs, so a cancel
                        // intent can reach it.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.title);
                        if (expander != null) {
                            String[] fileNames = res.getStringArray(fileNameResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] types = res.getStringArray(typesResourceId);

                            // Creator, info, annotation and image are copied from the source onto
                            // the expander, alongside the id and title given to its constructor.
                            expander.creator = sourcePlaylist.creator;
                            expander.info = sourcePlaylist.info;
                            expander.annotation = sourcePlaylist.annotation;
                            expander.image = sourcePlaylist.image;
                            playlist = expander.expand
                                    (
                                            fileNames,
                                            titles,
                                            descriptions,
                                            types).build();
                        }
                    }
                }

                // If this expanding has been interrupted
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Cancellation before the expander was created has been reported above
                } else if (expander != null && expander.isCancelled()) {
                    // An expander cancelled during expand reports cancellation with the id
                    // captured before expansion.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        // The expanded playlist replaces currentPlaylist, and the broadcast
                        // carries its id rather than a file name.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Save playlist to the file if file name passed as parameter
                        if (saveAfterExpanding) {
                            // Saving runs within the same worker call, moving the status from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist,
                                    destinationPlaylistFileName);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(Audio264966_PlaylistManager.EXTRA_FILENAME_KEY);
                // Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
                // records ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /*
     *  (non-Javadoc)
     *
     * @see
     * android.app.Service#onStartCommand(android.content.Intent,
     * int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel acts at once even while
        // the worker is busy with another request.
        if (intent != null) {
            final String action = intent.getAction();

            // If cancel playlist loading command
            if (ACTION_CANCEL.equals(action)) {
                // Indicate that playlist processing has been cancelled
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service brings onDestroy, which also cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        // Every intent, cancel included, is still passed to IntentService, which queues it for
        // onHandleIntent, where the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
