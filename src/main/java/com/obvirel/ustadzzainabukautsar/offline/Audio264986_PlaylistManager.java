package com.obvirel.ustadzzainabukautsar.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.obvirel.ustadzzainabukautsar.offline.Playlist.PlaylistExpander;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.obvirel.ustadzzainabukautsar.offline.PlaylistStatus.*;

/**
 * This service loads, expands and saves the playlist.
 */
public class Audio264986_PlaylistManager extends IntentService {
    /**
     * The intent that will be broadcast when the playlist is received.
     */
    public static final String PLAYLIST_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * The intent that will be broadcast when the playlist cannot be loaded.
     */
    public static final String PLAYLIST_NOT_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The intent that will be broadcast when the playlist has been expanded.
     */
    public static final String PLAYLIST_EXPANDED = "com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * The intent that will be broadcast when the playlist has been saved.
     */
    public static final String PLAYLIST_SAVED = "com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The intent that will be broadcast when loading, expanding or saving the playlist fails or is cancelled.
     */
    public static final String ERROR = "com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.ERROR";
    /**
     * Action to load the playlist. The playlist will be kept in memory and can be retrieved with {@link #getCurrentPlaylist()}.
     * The filename to load has to be added as the extra <strong>PlaylistManager.extra.FILENAME</strong>.
     * The maximum age (in milliseconds) for the loaded playlist has to be added as the extra <strong>PlaylistManager.extra.MAX_AGE_MILLISECS</strong>.
     * If the playlist is older, it will not be loaded. To always load the playlist, set this value to 0.
     */
    public static final String ACTION_LOAD = "com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.action.LOAD";
    /**
     * Action to save the playlist.
     * The filename to save to has to be added as the extra <strong>PlaylistManager.extra.FILENAME</strong>.
     */
    public static final String ACTION_SAVE = "com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.action.SAVE";
    /**
     * Action to expand title, description and track type of the loaded playlist.
     * The ids of the string-array resources that holds the data have to be added as the extras <strong>PlaylistManager.extra.FILES_RES_ID</strong>
     * (holding the audio files), <strong>PlaylistManager.extra.TITLES_RES_ID</strong> (holding the titles),
     * <strong>PlaylistManager.extra.DESCRIPTIONS_RES_ID</strong> (holding the descriptions) and
     * <strong>PlaylistManager.extra.TRACK_TYPES_RES_ID</strong> (holding the track types).
     */
    public static final String ACTION_EXPAND = "com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.action.EXPAND";
    /**
     * Action to cancel all pending requests, for example expanding and loading.
     */
    public static final String ACTION_CANCEL = "com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.action.CANCEL";
    /**
     * Name of Shared Preferences file
     */
    private static final String PERMANENT_PREF_FILE = "com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager";
    /**
     * Preference that holds the current status of the manager
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Extra to specify the filename to load or save. Hand over in conjunction with actions ACTION_LOAD, ACTION_SAVE and ACTION_EXPAND.
     */
    public static final String EXTRA_FILENAME = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME";
    /**
     * Extra to determine the max age for (loaded) playlist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra to determine the status when broadcasting ERROR or PLAYLIST_NOT_LOADED
     */
    public static final String EXTRA_STATUS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS";
    /**
     * Extra to specify the id for the playlist. Hand over in conjunction with intents ERROR and PLAYLIST_EXPANDED.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra to specify the string-array resource that defines the titles for the playlist. Hand over in conjunction with action ACTION_EXPAND.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra to specify the string-array resource that defines the list of audio files for the playlist. Hand over in conjunction with action ACTION_EXPAND.
     */
    public static final String EXTRA_FILES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra to specify the string-array resource that defines the list of descriptions for the playlist. Hand over in conjunction with action ACTION_EXPAND.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra to specify the string-array resource that defines the list of track types for the playlist. Hand over in conjunction with action ACTION_EXPAND.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra to specify whether the expanded playlist should be saved immediately after expanding. Hand over in conjunction with action ACTION_EXPAND.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The loaded playlist, kept in memory so that other components can access it.
     */
    private static Playlist currentPlaylist;
    /**
     * The status of the PlaylistManager. This status is not only retained in memory but also on disk,
     * so it can be queried from static methods.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Utility for loading and saving the playlist.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private volatile PlaylistLoader playlistStore;
    /**
     * Utility for expanding titles, descriptions etc. of the playlist.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private volatile PlaylistExpander playlistExpander;
    /**
     * Indicates whether the service has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Constructor defining that the service will run on worker thread.
     */
    public Audio264986_PlaylistManager() {
        // The name only labels the worker thread; IntentService runs every queued intent on it one
        // after another, so load, expand and save never overlap in one instance.
        super("Audio264986_PlaylistManager");
    }

    /**
     * Returns the cached current playlist, if there is any.
     *
     * @return cached current playlist if there is any, otherwise null
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives this service instance and is shared with other components of the
        // process. It is kept only in memory, and is null until a load succeeds or a setter runs.
        return currentPlaylist;
    }

    /**
     * Allows setting the current cached playlist.
     *
     * @param playlist the new current playlist instance
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the status which indicates whether the manager is currently in the process of updating the playlist,
     * has finished or is idle. It is retrieved from the shared preferences file.
     *
     * @param wrapper the application's context
     * @return the status, which indicates whether the manager is currently in the process of updating the playlist or not
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        // Stays UNKNOWN when the preference has never been written.
        PlaylistStatus currentStatus = UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(PERMANENT_PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // setStatus stores status.name(), so valueOf turns the text back into the same
                // constant. Any other text in this key would make valueOf throw
                // IllegalArgumentException.
                currentStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    /**
     * Checks whether the manager is currently expanding the playlist or not.
     * The status is retrieved from the shared preferences file using {@link #getStatus(ContextWrapper)}.
     *
     * @param wrapper the application's context
     * @return <code>true</code> if the manager is currently trying to expand the playlist, <code>false</code> if it is idle
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        // Reads the persisted value rather than the instance field, so callers outside the service
        // can query it.
        return getStatus(wrapper) == EXPANDING;
    }

    /**
     * Checks whether the manager is currently loading or expanding the playlist or not.
     * The status is retrieved from the shared preferences file using {@link #getStatus(ContextWrapper)}.
     *
     * @param wrapper the application's context
     * @return <code>true</code> if the manager is currently loading or expanding the playlist, <code>false</code> if it is idle
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus currentStatus = getStatus(wrapper);
        return currentStatus == LOADING || currentStatus == EXPANDING;
    }

    /**
     * Checks whether the manager is currently saving or expanding the playlist or not.
     * The status is retrieved from the shared preferences file using {@link #getStatus(ContextWrapper)}.
     *
     * @param wrapper the application's context
     * @return <code>true</code> if the manager is currently saving or expanding the playlist, <code>false</code> otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus currentStatus = getStatus(wrapper);
        return currentStatus == SAVING || currentStatus == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file is still written; only loads and expansions are
        // cancelled here.
        if (status != SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 1000 * 60 * 60 * 24 = 86,400,000 ms when the extra is absent; 0 or
                // less turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 1000 * 60 * 60 * 24); // 24 hours
                // A missing or empty name fails before any file access. A null name is simply left
                // out of the error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(playlistNotLoadedIntent);
                    } else if (playlist != null) {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is set before the broadcast so receivers can call
                        // getCurrentPlaylist() straight away.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion works on the cached playlist. With nothing cached it ends in
                // ERROR_EXPANDING with no playlist id.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four ids are required. A missing extra yields 0, and getStringArray then
                    // throws Resources.NotFoundException.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a non-empty name. A null name passes this test, but
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // cancelled is never reset in this instance, so once a cancel arrives, later
                    // expand requests here end as cancelled too.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files;
                                final String[] titles;
                                final String[] descriptions;
                                final String[] trackTypes;
                                files = resources.getStringArray(fileResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypeResId);
                                // Carries the loaded playlist's metadata over, so the expanded
                                // copy keeps the same creator, info, annotation and image.
                                playlistExpander.info = playlist.info;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.image = playlist.image;
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked before the null result, so a cancelled build reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);

                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the cache before the broadcast, so
                        // receivers read the expanded version.
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(playlistExpandedIntent);

                        // Runs after PLAYLIST_EXPANDED has gone out, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }

                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no cached playlist, savePlaylist switches this to ERROR_SAVING and
                // broadcasts ERROR.
                setStatus(SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel can
        // therefore reach work that is busy on the worker thread, which is why these fields are
        // volatile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // super still queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist. This can take a while, as it reads a file.
     *
     * @param fileName filename of playlist to load
     * @param maxAge   the max age for the playlist in milliseconds; 0 or less disables the check
     * @return the loaded playlist (if it could be loaded)
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        playlistStore = new PlaylistLoader();
        if (playlistStore != null) {
            try {
                //read playlist
                final long currentTime = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // The content is read only while the loader is neither done nor in error.
                // Otherwise null is returned and the status stays LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long diff = currentTime - playlistStore.timestamp;
                    // Example: with maxAge 86,400,000 and a file modified 25 h ago, diff is
                    // 90,000,000 and the result is STALE, so nothing is read. A negative diff
                    // means lastModified lies in the future and is also STALE.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        // if last modified is in the future or too old
                        setStatus(STALE);
                    } else {
                        playlist = playlistStore.read(this);
                        setStatus(FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist. This can take a while, as it writes to a file.
     *
     * @param playlist the playlist to save.
     * @param fileName filename of playlist to save
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(SAVING);
            // Replaces the loader from any earlier load, so onDestroy and cancel act on this save
            // from now on.
            playlistStore = new PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    setStatus(SAVED);
                    final Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Changes the status.
     *
     * @param status new status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // so getStatus sees the new value once this returns.
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PERMANENT_PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the error
     *
     * @param filename   the filename to load or save
     * @param playlistId the playlist id to expand
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the most recent setStatus value, so callers must set the status before
        // broadcasting.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
