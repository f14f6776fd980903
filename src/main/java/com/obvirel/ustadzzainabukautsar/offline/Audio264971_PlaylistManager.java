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
 * This <code>PlaylistManager</code> class provides playlist operations such as
 * loading, saving and expanding playlists.
 */
public class Audio264971_PlaylistManager extends IntentService {
    
    /** The playlist loader. */
    private volatile Playlist.PlaylistLoader loader;
    
    /** The playlist expander. */
    private volatile Playlist.PlaylistExpander builder;
    
    /** The currently loaded playlist. */
    private static Playlist currentPlaylist;
    
    /** <code>true</code> if loading or expanding was cancelled. */
    private volatile boolean cancelled;
    
    /**
     * Holds the last value passed to setStatus and is UNKNOWN until the first call. broadcastError
     * and the PLAYLIST_NOT_LOADED broadcast read it, so set the status before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService handles one intent at a time on a single worker thread, and the name given
     * here labels that thread.
     */
    public Audio264971_PlaylistManager() {
        super("Audio264971_PlaylistManager");
    }
    
    //
    // Methods to load a playlist.
    //

    /**
     * Loads a playlist from an XML file.
     * @param filename the file to read from.
     * @param maxAge the maximum age (time since last modified) of the file, in
     * milliseconds.
     * @return the loaded playlist, or <code>null</code> if the file could not be
     * loaded or is older than <code>maxAge</code>.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // p stays null on every path except a fresh, successful read, so callers check the stored
        // status to learn why nothing was loaded.
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // The FileNotFoundException handler must come before the IOException one because it is
            // a subclass; that order is what maps a missing file to NOT_FOUND rather than
            // ERROR_LOADING.
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the age check off. A negative age, with
                    // lastModified in the future, also counts as stale. For example, a maxAge of
                    // 86400000 with a file changed 90000000 ms ago gives STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // The file is too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // There's no saved playlist yet. It hasn't been created yet.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                // There is a saved playlist but there was an error loading it.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Returns the status value of this <code>PlaylistManager</code> instance from the
     * shared preferences of the playlist manager.
     * <p>This method can be used to query the status of this
     * <code>PlaylistManager</code> service instance after this service's {@link
     * #onHandleIntent(Intent)} event handler completes.
     *
     * @param context the {@link ContextWrapper} whose shared preferences are read.
     * @return the stored {@link PlaylistStatus}, or {@link PlaylistStatus#UNKNOWN}
     * if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in setStatus, or readers see no status.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // setStatus stores name(), which valueOf reads back. A stored string that is not a
            // constant name would throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Returns the current playlist.
     * @return a {@link Playlist} instance that was previously loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so it outlives this service instance. Receivers of LOADED or
        // EXPANDED read it here after the service has stopped.
        return currentPlaylist;
    }
    
    /**
     * Sets the current playlist.
     * 
     * @param p a {@link Playlist} instance.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Writes p to filename and broadcasts PLAYLIST_SAVED with the file name, or ERROR with
     * ERROR_SAVING. A null playlist or a null or empty name fails before anything is written.
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write so that onDestroy leaves the loader alone and isSaving
        // reports true meanwhile.
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader from an earlier load, so a CANCEL now acts on this writer.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Save the status information. */
    private void setStatus(PlaylistStatus newStatus) {

        // The field is updated first so that broadcastError sees the new value. commit() writes
        // synchronously, so readStatus sees the value as soon as this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }
    
    /**
     * Receivers must allow the file name and playlist id extras to be absent, because each is
     * added only when it is non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
    
    /**
     * Returns <code>true</code> if a playlist is currently being expanded.
     * 
     * @param context the context whose shared preferences are read.
     */
    static boolean isExpanding(ContextWrapper context) {

        // This reads the persisted status, so it reflects the last value written even after the
        // service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns <code>true</code> if a playlist is currently being loaded or expanded.
     * 
     * @param context the context whose shared preferences are read.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
        // with a save.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns <code>true</code> if a playlist is currently being saved or expanded.
     * 
     * @param context the context whose shared preferences are read.
     */
    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when this <code>PlaylistManager</code> instance is created.
     */
    @Override
    public void onCreate() {

        super.onCreate();
    }
    
    /**
     * Called when this <code>PlaylistManager</code> instance is destroyed.
     */
    @Override
    public void onDestroy() {

        // Don't cancel the loader while a playlist is being saved.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a pending or running loader is marked CANCELLED, so a finished one keeps its
            // own state.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Called for each invocation of
     * {@link android.content.Context#startService(android.content.Intent) startService}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent carries no action and is ignored.
        if (intent == null) return;
        
        final String action = intent.getAction();
        
        if ("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.action.LOAD".equals(action)) {
            // load the playlist
            /*
             * Get the name of the playlist file and see how old it's allowed to be.
             * 
             * Then try to load the playlist.
             */
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                    "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms, which is 24 hours, when the extra is missing.
            final long maxAge = intent.getLongExtra(
                    "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist newPlaylist = null;
            // A missing or empty name fails with ERROR_LOADING before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // On return, the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
            // if the loader reported a cancel or failure without throwing.
            newPlaylist = loadPlaylist(filename, maxAge);
            
            // if the load operation was cancelled, broadcast the cancellation
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (builder != null && builder.isCancelled())) {
                // Cancellation is checked before the result, so a cancel wins over a loaded
                // playlist and currentPlaylist is left unchanged.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            // if the load operation completed, broadcast the file name
            else if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is replaced before the broadcast so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(
                            "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            // if the load operation did not complete, broadcast that
            else {
                // The STATUS extra carries the value left by loadPlaylist, which lets receivers
                // tell a stale file from a missing or unreadable one.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra(
                        "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }
        }
        else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.action.EXPAND".equals(action)) {
            // expand the playlist
            setStatus(PlaylistStatus.EXPANDING);
            // The expansion works on this snapshot, so a setCurrentPlaylist during expansion does
            // not change its source.
            final Playlist p = currentPlaylist;
            String playlistId;
            Playlist newPlaylist = null;
            if (p != null) {
                playlistId = p.id; 
                // All four ids must name string-array resources. getStringArray throws
                // Resources.NotFoundException otherwise, and the default of 0 names none.
                final int filesId = intent.getIntExtra(
                    "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra(
                    "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra(
                    "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId = intent.getIntExtra(
                    "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                    "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null name passes this check; savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                        intent.getBooleanExtra(
                            "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                /*
                 * Get the resources to be used in expanding the playlist, then
                 * expand the playlist instance and make it the current playlist.
                 */
                if (cancelled) {
                    // The cancelled flag is set by onStartCommand on this instance.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                }
                else if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the current playlist's id and title and copies its
                        // creator, info, annotation and image.
                        builder = new Playlist.PlaylistExpander(p.id, p.title);
                        if (builder != null) {
                            builder.creator = p.creator;
                            builder.info = p.info;
                            builder.annotation = p.annotation;
                            builder.image = p.image;
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // if the expansion operation was cancelled, broadcast the
                // cancellation intent
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                // if the expansion operation completed, broadcast the new
                // playlist id
                else if (newPlaylist != null) {
                    // EXPANDED is stored before the optional save, which then moves the status to
                    // SAVING and on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(
                                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    
                    // The save runs on the same worker thread, so the next queued intent waits
                    // until the file is written.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                    
                }
                // if the expansion operation did not complete, broadcast that
                else {
                    // This branch is reached when getResources returned null or build produced no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, p.id);
                }
            }
            // there is no playlist to expand
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing here: this is handled by onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // CANCEL is handled here on the main thread because onHandleIntent only reaches it after
        // the intents queued before it. The flag and cancel calls affect the running task at once.
        if (intent != null &&
                "com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.action.CANCEL"
                        .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
