package com.obvirel.ustadzzainabukautsar.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one intent at a time on the IntentService worker thread. The status is also persisted to
 * shared preferences, so the static helpers can answer status queries from any component.
 */
public class Audio264978_PlaylistManager
    extends IntentService {

    public Audio264978_PlaylistManager() {
        super("Audio264978_PlaylistManager");
    }

    /*
     * INTENT EXTRAS AND ACTIONS
     */

    private static final String ACTION_PREFIX = "com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.action.";

    /**
     * Senders and receivers must use these constants rather than literal strings, because extras
     * are matched by the full prefixed key.
     */
    static final String EXTRA_PREFIX = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.";

    private static final String BROADCAST_PREFIX = "com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.broadcast.";

    // Intent extra keys

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Intent actions

    /**
     * Starts the PlaylistManager Service to load the playlist.
     * The Service broadcasts BROADCAST_PLAYLIST_LOADED when the playlist is
     * loaded and BROADCAST_PLAYLIST_NOT_LOADED if the playlist could not be
     * loaded.
     * intent extras
     * EXTRA_FILENAME - name of the file to load the playlist from
     * EXTRA_MAX_AGE_MILLISECS (optional) - maximum age of the saved playlist
     */
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
    /**
     * Starts the PlaylistManager Service to expand a basic playlist to a full
     * playlist.
     * The Service broadcasts BROADCAST_PLAYLIST_EXPANDED when the playlist is
     * expanded.
     * intent extras
     * EXTRA_FILES_RES_ID - R.array.array_identifier
     * EXTRA_TITLES_RES_ID - R.array.array_identifier
     * EXTRA_DESCRIPTIONS_RES_ID - R.array.array_identifier
     * EXTRA_TRACK_TYPES_RES_ID - R.array.array_identifier
     * EXTRA_FILENAME (optional) - filename to save the playlist to
     * EXTRA_SAVE_AFTER_EXPANDING (optional) - if true, saves the playlist
     */
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
    /**
     * Starts the PlaylistManager Service to save the current playlist to
     * local storage.
     * The Service broadcasts BROADCAST_PLAYLIST_SAVED when the playlist is saved.
     * The Service broadcasts BROADCAST_ERROR if the playlist could not be saved.
     * intent extras
     * EXTRA_FILENAME - name of the file to save the playlist in
     */
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
    /**
     * Cancels playlist loading or expanding.
     */
    static final String ACTION_CANCEL_REQUEST = ACTION_PREFIX + "CANCEL";

    // Intent broadcasts

    /**
     * Indicates that playlist loaded successfully.
     * intent extras
     * EXTRA_FILENAME
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Indicates that playlist was not loaded.
     * intent extras
     * EXTRA_STATUS
     * EXTRA_FILENAME
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Indicates that playlist was expanded.
     * intent extras
     * EXTRA_PLAYLIST_ID
     *
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Indicates that playlist was saved.
     * intent extras
     * EXTRA_FILENAME
     */
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Indicates that an operation failed or was cancelled.
     * intent extras
     * EXTRA_STATUS
     */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // in-process communication

    private static Playlist cachedPlaylist = null;

    /**
     * This static cache is shared in-process between the service and its clients. A successful
     * load or expansion replaces it, and ACTION_SAVE_PLAYLIST saves whatever it holds.
     */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last updateStatus even after the service
     * instance is gone.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING));
    }

    // Non-transient instance variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Transient instance variables
    private volatile boolean cancelRequested;
    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancel is handled here because IntentService queues intents, so a cancel reaching
     * onHandleIntent would only run after the current work had finished.
     */
    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_REQUEST.equals(action)) {
                cancelRequested = true;
                if (this.fileLoader != null) {
                	this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                	this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish on destroy, while a running or pending load or
    	// expansion is cancelled.
    	if (this.status != PlaylistStatus.SAVING) {
    		if (this.fileLoader != null) {
	    		if (this.fileLoader.isRunning()
	    			|| this.fileLoader.isPending()) {
	    			this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	if (this.expander != null) {
    		if (this.expander.isRunning()
    			|| this.expander.isPending()) {
    			this.expander.cancel();
    		}
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
        		this.updateStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Passing 0 or a
            	// negative value disables expiry in loadPlaylist.
            	final long defaultSaveAge = 24 * 60 * (60 * 1000);
            	long maxSaveAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultSaveAge);
            	if ((filename != null)
            		&& !"".equals(filename)) {
            		Playlist playlist = this.loadPlaylist(filename, maxSaveAge);
            		// Cancellation wins over any result: a cancelled load broadcasts
            		// BROADCAST_ERROR with CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
            		if (this.cancelRequested
            			|| ((this.fileLoader != null) && this.fileLoader.isCancelled())
            			|| ((this.expander != null) && this.expander.isCancelled())) {
            			this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
            			this.broadcastError(filename, null);
            		}
            		else {
            			if (playlist != null) {
            				if (playlist != null) {
		            			Intent done = new android.content.Intent();
		            			done.setAction(BROADCAST_PLAYLIST_LOADED);
		            			done.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		            			// The cache is set before the broadcast so receivers can read it
		            			// through getCachedPlaylist.
		            			cachedPlaylist = playlist;
		            			done.putExtra(EXTRA_FILENAME, filename);
		            			sendBroadcast(done);
            				}
            			}
            			else {
	            			// A null playlist covers stale, missing and unreadable files.
	            			// EXTRA_STATUS carries whatever status loadPlaylist left, so clients
	            			// can tell these cases apart.
	            			Intent done = new android.content.Intent();
	            			done.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            			done.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	            			done.putExtra(EXTRA_STATUS, this.status.name());
	            			done.putExtra(EXTRA_FILENAME, filename);
	            			this.sendBroadcast(done);
	            		}
            		}
            	}
            	else {
            		// Reached for a null or empty filename.
            		this.updateStatus(PlaylistStatus.ERROR_LOADING);
            		this.broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        		this.updateStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on whatever playlist is cached, so a basic playlist must already
            	// have been loaded or set.
            	Playlist basicPlaylist = cachedPlaylist;
        		Playlist fullPlaylist = null;
            	if (basicPlaylist != null) {
	            	String playlistId = basicPlaylist.id;
	            	// A missing extra yields 0, and getStringArray(0) throws
	            	// Resources.NotFoundException, so all four array ids are needed.
	            	final int defaultResId = 0;
	            	int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
	            	int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
	            	int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
	            	int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving needs EXTRA_SAVE_AFTER_EXPANDING set to true and a filename other
	            	// than "". A null filename passes this test, and savePlaylist then reports
	            	// ERROR_SAVING.
	            	boolean saveAfter = !"".equals(filename);
	            	saveAfter = saveAfter
	            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	if (this.cancelRequested) {
	            		fullPlaylist = null;
	            		this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		this.broadcastError(null, basicPlaylist.id);
	            		return;
	            	}
	            	else if (basicPlaylist != null) {
	            		Resources resources = this.getResources();
	            		if (resources != null) {
	            			// The expander is stored in the field before expand runs, so
	            			// onStartCommand and onDestroy can cancel it mid-expansion.
	            			expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.title);
		            		if (expander != null) {
			            		String[] files = resources.getStringArray(files_res_id);
			            		String[] titles = resources.getStringArray(titles_res_id);
			            		String[] descriptions = resources.getStringArray(descriptions_res_id);
			            		String[] types = resources.getStringArray(track_types_res_id);
			            		// Metadata comes from the basic playlist, and the tracks come from
			            		// the four resource arrays.
			            		expander.creator = basicPlaylist.creator;
			            		expander.image = basicPlaylist.image;
			            		expander.annotation = basicPlaylist.annotation;
			            		expander.info = basicPlaylist.info;
			            		fullPlaylist = expander.expand(files, titles, descriptions, types).build();
		            		}
	            		}
	            	}
	            	// A cancel during expansion takes precedence over any playlist produced.
	            	if ((this.expander != null) && this.expander.isCancelled()) {
	            		this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		this.broadcastError(null, playlistId);
	            	}
	            	else {
		            	if (fullPlaylist != null) {
		            		this.updateStatus(PlaylistStatus.EXPANDED);
		            		if (fullPlaylist != null) {
		            			Intent done = new android.content.Intent();
		            			done.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            			done.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		            			// The full playlist replaces the basic one in the cache before
		            			// receivers are told.
		            			cachedPlaylist = fullPlaylist;
		            			done.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.id);
		            			this.sendBroadcast(done);
		            		}
		            		// Saving runs after the EXPANDED broadcast, so clients see EXPANDED
		            		// first and then SAVED or an ERROR_SAVING error.
		            		if (saveAfter) {
		            		    this.savePlaylist(fullPlaylist, filename);
		            		}
		            	}
		            	else {
		            		this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
		            		this.broadcastError(null, playlistId);
		            	}
	            	}
            	}
            	else {
            		this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        		// If the cache is empty, savePlaylist reports ERROR_SAVING.
        		this.updateStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	this.savePlaylist(cachedPlaylist, filename);
            }
            else if (ACTION_CANCEL_REQUEST.equals(action)) {
        		//handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from a file.
     * @param filename Name of playlist to retrieve.
     * @param maxSaveAge The maximum age (in milliseconds) for the cache file.
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, final long maxSaveAge) {
    	// Returns a playlist only when the load was neither cancelled nor failed and the file is
    	// not expired. A cancelled or failed load leaves the status unchanged.
    	Playlist playlist = null;
    	// The loader is kept in a field so a cancel can flag its state while the load is running.
    	this.fileLoader = new Playlist.PlaylistLoader();
    	if (this.fileLoader != null) {
	        try {
	        	// The time is taken before loading, so load duration does not count toward the
	        	// file's age.
	        	long currentTimeMillis = System.currentTimeMillis();
				this.fileLoader.load(this, filename);
				//don't update status if cancelled or failed
				if (!this.fileLoader.isCancelled()
					&& !this.fileLoader.hasFailed()) {
					boolean expired = false;
		            long saveAge = currentTimeMillis - this.fileLoader.timestamp;
		            // For example, with maxSaveAge 86,400,000 and a save 25 hours ago, saveAge is
		            // 90,000,000, which is stale. A negative age (savedAt later than now) is also
		            // stale.
		            if ((maxSaveAge > 0)
		            		&& ((saveAge < 0) || (saveAge > maxSaveAge))) {
		            	expired = true;
		            }
		            if (expired) {
		            	this.updateStatus(PlaylistStatus.STALE);
		            }
					else {
						playlist = this.fileLoader.read(this);
						this.updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException and must be caught first, or
            	// the code does not compile.
            	this.updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.updateStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
    }

    /**
     * Saves a playlist to a file and broadcasts the result.
     * @param fullPlaylist The playlist to save.
     * @param filename Name of the file to save the playlist in.
     */
    private void savePlaylist(final Playlist fullPlaylist, final String filename) {
    	// Exactly one outcome is broadcast: PLAYLIST_SAVED on success, otherwise ERROR_SAVING
    	// through broadcastError.
    	boolean updateCalled = false;
    	if (fullPlaylist != null) {
    		if ((filename != null)
    			&& !"".equals(filename)) {
		    	this.updateStatus(PlaylistStatus.SAVING);
		    	// This replaces fileLoader, so a later cancel targets this saver; onDestroy spares
		    	// it while the status is SAVING.
		    	this.fileLoader = new Playlist.PlaylistLoader(fullPlaylist);
		    	if (this.fileLoader != null) {
			        try {
						this.fileLoader.save(this, filename);
				    	// SAVED is set only after save returns without throwing.
				    	this.updateStatus(PlaylistStatus.SAVED);
	        			Intent done = new android.content.Intent();
	        			done.setAction(BROADCAST_PLAYLIST_SAVED);
	        			done.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	        			done.putExtra(EXTRA_FILENAME, filename);
	        			this.sendBroadcast(done);
						updateCalled = true;
					} catch (IOException e) {
						e.printStackTrace();
			    	}
		    	}
    		}
    	}
    	if (!updateCalled) {
	    	this.updateStatus(PlaylistStatus.ERROR_SAVING);
	    	this.broadcastError(filename, null);
    	}
    }

    /**
     * Saves the status, for status queries and client reporting.
     * @param newStatus The status to save.
     */
    private void updateStatus(PlaylistStatus newStatus) {
    	// The in-memory copy feeds broadcasts, and the persisted copy serves readStatus.
    	this.status = newStatus;
    	SharedPreferences prefSettings = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager", MODE_PRIVATE);
    	if (prefSettings != null) {
    		SharedPreferences.Editor prefsChanger = prefSettings.edit();
    		if (prefsChanger != null) {
    			prefsChanger.putString("STATUS", newStatus.name());
    			// commit writes synchronously, so the status is stored before any broadcast that
    			// follows.
    			prefsChanger.commit();
    		}
    	}
    }

    /**
     * Broadcasts information about an error that occurred.
     * @param filename
     * @param playlistId
     */
    private void broadcastError(final String filename, final String playlistId) {
		Intent error = new android.content.Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// This reports the current status, so updateStatus must be called before every
		// broadcastError.
		error.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(error);
    }

    /**
     * Retrieves the status, for status queries and client reporting.
     * Reads the status saved in shared preferences to return the latest progress info.
     * @param context The context to read shared preferences from.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	// Returns UNKNOWN until a status has been stored.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefSettings = context.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager", MODE_PRIVATE);
    	if (prefSettings != null) {
    		if (prefSettings.contains("STATUS")) {
    			String persistedStatus = prefSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			// The stored name must match a PlaylistStatus constant, or valueOf throws
    			// IllegalArgumentException, so renaming a constant breaks previously stored
    			// values.
    			result = PlaylistStatus.valueOf(persistedStatus);
    		}
    	}
    	return result;
    }

}
