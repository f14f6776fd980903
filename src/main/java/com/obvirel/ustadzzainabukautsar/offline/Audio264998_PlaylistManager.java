package com.obvirel.ustadzzainabukautsar.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing offline playlists in the background on a worker thread.
 */
public class Audio264998_PlaylistManager extends IntentService {

    // intent actions
    /** Action for loading a playlist */
    private static final String ACTION_LOAD = "com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.action.LOAD";
    /** Action for expanding a playlist, i.e., filling in its other fields */
    private static final String ACTION_EXPAND = "com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.action.EXPAND";
    /** Action for saving a playlist to a file */
    private static final String ACTION_SAVE = "com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.action.SAVE";
    /** Action for canceling whatever task the intent service is doing */
    private static final String ACTION_CANCEL = "com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.action.CANCEL";

    /** Action broadcast when a playlist has been successfully loaded */
    public  static final String BROADCAST_PLAYLIST_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Action broadcast when a playlist has not been successfully loaded */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Action broadcast on some error */
    public static final String BROADCAST_ERROR = "com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.ERROR";
    /** Action broadcast when a playlist has been expanded successfully */
    public  static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Action broadcast when a playlist has been successfully saved to a file */
    public  static final String BROADCAST_PLAYLIST_SAVED = "com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // extras for intents
    /** The extra that holds the file name of a playlist */
    public static final String EXTRA_FILENAME = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME";
    /** The extra that holds the id of a playlist */
    public static final String EXTRA_PLAYLIST_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID";
    /** The extra that holds the maximum age for the playlist to be fresh */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The extra that specifies whether the playlist should be saved after it's been expanded */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** The extra that describes the current status of the playlist */
    public static final String EXTRA_STATUS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS";
    /** The integer extra that holds the resource ID of the filenames of a playlist */
    public static final String EXTRA_FILES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID";
    /** The extra that holds the resource ID of the titles of a playlist */
    public static final String EXTRA_TITLES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID";
    /** The extra that holds the resource ID of the descriptions of a playlist */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The extra that holds the resource ID of the track types of a playlist */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** The shared preference file where the status is stored */
    private static final String SP__FILENAME = "com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager";
    /** The key of a shared preference item that describes the current status of the playlist */
    private static final String SP__KEY = "STATUS";

    /**
     * Static so the playlist outlives this service, which stops once its queue is empty. A LOAD, a
     * later EXPAND and a later SAVE can then each work on the same playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only in onStartCommand and never cleared in this class, so it applies to every later
     * intent handled by this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Reassigned by each load or save so that onStartCommand and onDestroy, on the main thread,
     * can reach the running task.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio264998_PlaylistManager() {
        super("Audio264998_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If we're in the process of saving a playlist, the file task is left to finish its work,
        // but loading or expanding is stopped
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the read starts, so readStatus callers in other components see
                // LOADING for its whole length.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is 86,400,000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A filename of null or "" cannot be loaded and is reported as ERROR_LOADING
                // straight away.
                if (filename == null || "".equals(filename)) {
                    // Nothing to load without a filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The expander is also checked, since a cancel sent during a previous expansion in
                // this instance still reports as cancelled here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Loading was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // If the playlist has not been loaded, let the caller know
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio264998_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    // It stays LOADING if the read failed without throwing.
                    broadcast.putExtra(Audio264998_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio264998_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only when a playlist has actually been
                        // loaded.
                        currentPlaylist = playlist;
                        broadcast.putExtra(Audio264998_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist
                final Playlist original = currentPlaylist;
                if (original != null) {
                    Playlist playlist = null;
                    final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    final String filename;
                    final String errorPlaylistTitle;
                    Resources r;
                    // The id is captured before expansion so that error broadcasts can name the
                    // playlist even when no expanded playlist is produced.
                    errorPlaylistTitle = original.id;
                    // A missing extra yields 0, and getStringArray throws
                    // Resources.NotFoundException for id 0, so all four ids must be supplied.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(Audio264998_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(Audio264998_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(Audio264998_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns save-after-expanding off. A null filename does not,
                    // and then savePlaylist broadcasts ERROR_SAVING.
                    saveAfterExpanding = !("".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null &&
                            (r = this.getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(original.id, original.title);  // clone original playlist
                        if (expander != null) {
                            String
                                    files[] = r.getStringArray(filesResId),
                                    titles[] = r.getStringArray(titlesResId),
                                    descriptions[] = r.getStringArray(descriptionsResId),
                                    trackTypes[] = r.getStringArray(trackTypesResId);
                            // The volatile field is read once, so all the calls below go to the
                            // same expander.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.annotation = original.annotation;
                            currentExpander.image = original.image;
                            currentExpander.creator = original.creator;
                            currentExpander.info = original.info;
                            playlist = currentExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // Cancellation is checked before success, so a cancelled expansion never
                    // replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistTitle);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later SAVE intents write this expanded playlist, not the loaded one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the status moves on from EXPANDED
                            // to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errorPlaylistTitle);
                    }
                } else {
                    // If currentPlaylist is null then we can say nothing beyond there's been an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, but this covers the path where it rejects its
                // arguments at once.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist to a file
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here, when cancelling we send a signal in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because onHandleIntent runs queued intents
        // one at a time on a single worker thread, so a CANCEL intent would otherwise only be seen
        // after the current load or expansion had finished. The intent still goes on to super, is
        // queued and then ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service triggers onDestroy, which cancels any task still running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from a file
     * @param filename the filename
     * @param maxAgeMillisecs maximum lifetime of a playlist to be considered fresh, PlaylistStatus.STALE will be set if playlist is older than this
     * @return the playlist that was loaded or null if an error occurred
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before the file is read, so the time spent reading does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAgeMillisecs of zero or less turns the freshness check off. A negative
                    // age, meaning a timestamp later than now, counts as stale. For example, with
                    // now = 90,000,000, timestamp = 1,000 and the default limit of 86,400,000, the
                    // age is 89,999,000 and the status becomes STALE.
                    if (maxAgeMillisecs > 0 && ((age < 0) || (age > maxAgeMillisecs))) {
                        // The playlist is too old to be considered fresh, do not load it
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Build the playlist from the data that was read
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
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
     * Saves the given playlist to a file with the given filename
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Reassigned here so that onDestroy finds the writing task and, because status is
            // SAVING, leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of this playlist manager both in the field and in shared preferences
     * @param status the status of whatever this playlist manager is doing
     */
    private void setStatus(PlaylistStatus status)  {
        this.status = status;

        // Push the status to shared preferences
        SharedPreferences sp = this.getSharedPreferences(SP__FILENAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(SP__KEY, status.name());
                // commit writes synchronously. That is acceptable because setStatus is only called
                // from the worker thread, and readStatus sees the new value as soon as it returns.
                spe.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent (error loading, error expanding, error saving).
     * @param filename the filename that caused the error, or null
     * @param playlistId the id of the playlist that caused the error, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio264998_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status so that receivers can tell a cancellation from a failure and see
        // which step failed.
        broadcast.putExtra(Audio264998_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Audio264998_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audio264998_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Reads the status information stored in shared preferences
     * @param wrapper wrapper of the context of the activity or service
     * @return the stored status, or PlaylistStatus.UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(SP__FILENAME, MODE_PRIVATE);
        if (sp != null && sp.contains(SP__KEY)) {
            // valueOf throws IllegalArgumentException for an unknown name. Only setStatus writes
            // this key, and it always stores an enum name().
            status = PlaylistStatus.valueOf(sp.getString(SP__KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns true if the current playlist is being expanded
     * @param wrapper wrapper of the context of the activity or service
     * @return true if the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current playlist is being loaded or expanded
     * @param wrapper wrapper of the context of the activity or service
     * @return true if the stored status is LOADING or EXPANDING
     */
    static boolean isLoading(ContextWrapper wrapper) {
        // EXPANDING counts as loading because expansion fills in a playlist that is not yet ready
        // to use.
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current playlist is being saved or expanded
     * @param wrapper wrapper of the context of the activity or service
     * @return true if the stored status is SAVING or EXPANDING
     */
    static boolean isSaving(ContextWrapper wrapper) {
        // EXPANDING counts as saving because an expansion may end in a save.
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio264998_PlaylistManager.currentPlaylist = currentPlaylist;
    }

}
