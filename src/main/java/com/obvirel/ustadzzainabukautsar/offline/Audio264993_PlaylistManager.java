/*
 * Does playlist work on the IntentService worker thread, which handles queued intents one at a
 * time: it loads a saved playlist, expands the current one from string-array resources, and saves
 * it. Each outcome is reported with a broadcast that carries a status name. A successful load or
 * expand replaces the static currentPlaylist, which other classes in the package read and set
 * through getPlaylist and setPlaylist. Every status change is kept in a volatile field and also
 * committed to private SharedPreferences, so the static query helpers can read it through any
 * ContextWrapper without a service instance. Cancel intents are handled on the main thread in
 * onStartCommand; they set flags and cancel the loader or expander, and the worker checks these
 * after loading or expanding.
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

public class Audio264993_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD           = "com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE           = "com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND         = "com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL         = "com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED  = "com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED   = "com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR            = "com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_FILENAME                = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE                 = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID             = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID            = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID           = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                  = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS";
    
    /**
     * Name of the private preferences file that holds the last status under PREF_STATUS; it
     * outlives the service instance, so readStatus still returns the last written status after the
     * service is destroyed.
     */
    private static final String PREFS_NAME               = "com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager";
    public static final String PREF_STATUS              = "STATUS";
    
    /**
     * The loader, expander, cancelled and status fields are written on the worker thread and read
     * on the main thread in onStartCommand and onDestroy, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Not volatile and shared across instances; it changes only through setPlaylist or a
     * successful load or expand, each of which assigns it before sending the success broadcast.
     */
    private static Playlist currentPlaylist;
    
    
    public Audio264993_PlaylistManager() {
        super("Audio264993_PlaylistManager");
    }
    
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status rather than the status field, so callers need only a context, not
     * a service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        switch (ps) {
        case EXPANDING:
        case LOADING:
            return true;
        default:
            return false;
        }
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        switch (ps) {
        case EXPANDING:
            return true;
        default:
            return false;
        }
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        switch (ps) {
        case EXPANDING:
        case SAVING:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * A missing key gives UNKNOWN; a stored string that is not a PlaylistStatus constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (final ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                final String priorStatus = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                ps = PlaylistStatus.valueOf(priorStatus);
            }
        }
        return ps;
    }
    
    /**
     * The field is set first and the preference is then written with commit, which blocks until
     * the write finishes, so a readStatus call made after this method returns sees the new value.
     */
    private void setStatus(final PlaylistStatus ps) {
        status = ps;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, ps.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancelling the loader is skipped while SAVING, because during a save the loader field
        // holds the loader built around the playlist being written; the expander is cancelled
        // whatever the status.
        if (!PlaylistStatus.SAVING.equals(status)) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A missing or empty filename skips loading: status becomes ERROR_LOADING and an
                // error broadcast is sent.
                if ((filename != null) && !"".equals(filename)) {
                    handleActionLoad(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlist_ID = playlist.id;
                    // Missing resource IDs default to 0, and getStringArray rejects that ID with
                    // Resources.NotFoundException.
                    final int tracks = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // Only an empty filename turns saving off. A null filename still reads the
                    // extra, and if saving is then requested, savePlaylist rejects it with
                    // ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // The flag is read once, so the check before expanding and the branch after it
                    // agree even if a cancel arrives in between; a cancel that arrives during
                    // expansion is seen later through expander.isCancelled.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Kept in a field so onStartCommand and onDestroy can cancel it
                                // while expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(tracks);
                                    final String[] titlesArray = res.getStringArray(titles);
                                    final String[] descriptionsArray = res.getStringArray(descriptions);
                                    final String[] trackTypeValues = res.getStringArray(trackTypes);
                                    // Copies the source playlist's metadata onto the expander so
                                    // the built playlist keeps it; only the id and title pass
                                    // through the constructor.
                                    expander.creator = playlist.creator;
                                    expander.info = playlist.info;
                                    expander.annotation = playlist.annotation;
                                    expander.image = playlist.image;
                                    // The four arrays hold file names, titles, descriptions and
                                    // track types for the tracks that expand adds.
                                    expandedPlaylist = expander.expand(files, titlesArray, descriptionsArray, trackTypeValues).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built by a
                    // cancelled expander is dropped and currentPlaylist keeps its old value.
                    if (cancelledBeforeExpanding) {
                        // Already reported above.
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Assigned before sendBroadcast so a receiver that calls getPlaylist
                            // gets the expanded playlist.
                            currentPlaylist  = expandedPlaylist;
                            
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlist_ID);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or filename is reported by
                // savePlaylist as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Cancellation wins over a successful load, so the loaded playlist is dropped. The expander
     * check can match an expander left over from an earlier expand in the same instance.
     */
    private void handleActionLoad(final String filename, final long maxAge) {
        final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
        
        // A cancel request may have arrived while the playlist was being loaded
        if (cancelled || ((loader != null) && loader.isCancelled())
                || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
        } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                currentPlaylist = loadedPlaylist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(broadcast);
            }
        } else {
            // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
            // so receivers can tell why no playlist was produced.
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            this.sendBroadcast(broadcast);
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the saved copy is
     * young enough. Example: with maxAge 86400000, a timestamp 1000 ms before the captured time
     * gives age 1000, so the file is read and the status is FRESH. An age of 90000000 sets STALE
     * and returns null. A maxAge of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Current time is captured before load so that the time load takes does not count
                // toward the age.
                final long millisecsSinceLoaded = System.currentTimeMillis();

                loader.load(this, filename);
                // When the load is cancelled or fails without an exception, null is returned and
                // this method leaves the status unchanged.
                if (!loader.isCancelled() && !loader.hasFailed() ) {
                    final long age = millisecsSinceLoaded - loader.timestamp;
                    // A negative age, meaning a timestamp later than the captured time, counts as
                    // STALE unless the age check is off.
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // SAVING is set again here because the expand-then-save path reaches this method with
            // the status still EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the loader field, which is why onDestroy leaves the
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcast);
                } catch (IOException x) {
                    x.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Sends the current status name, and adds the filename and the playlist ID only when each is
     * non-null, so receivers should check whether these extras are present.
     */
    private void broadcastError(final String filename, final String playlist_ID) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_ID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_ID);
        }
        this.sendBroadcast(broadcast);
    }
}
