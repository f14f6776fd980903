/*
 * Runs playlist load, expand and save requests one at a time on a background worker, choosing the
 * work by the intent action and reporting each outcome as a broadcast with the default category.
 * The loaded or expanded playlist is kept in a static field that any code in the process can read.
 * Progress is written to private preferences so the static status checks work from any context
 * without reaching the running service. A CANCEL intent is caught on the main thread in
 * onStartCommand, which raises a volatile flag and marks the active loader or expander while the
 * worker may still be busy.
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

/**
 * Service/thread that manages playlist loading/saving
 *
 */
public class Audio264997_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Raised by a CANCEL intent and checked by the worker after loading and before expanding.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Shared process-wide; LOAD and EXPAND replace it only on success, and SAVE writes whatever it
	 * holds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status, used in broadcasts and onDestroy; readStatus reads the
	 * persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio264997_PlaylistManager() {
		super("Audio264997_PlaylistManager");
	}
	
	// Accessors for the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * Reads the persisted status, so callers need only a context, not the service; for example, a
     * stored SAVING makes isSavingOrExpanding true and this false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus st = readStatus(cw);
    	return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
    	PlaylistStatus st = readStatus(cw);
    	return st == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus st = readStatus(cw);
    	return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

	/**
	 * Saves the playlist to the given file and broadcasts the result
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no playlist, ends in ERROR_SAVING; a null filename is
		// simply left out of the error broadcast.
		if(playlist == null || filename == null || ("").equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Marked before writing so that status readers see the save in progress.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) {
				return;
			}
			try {
				// On success the status becomes SAVED and PLAYLIST_SAVED carries the filename; an
				// IOException gives ERROR_SAVING instead.
				playlistLoader.save(Audio264997_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bc = new Intent();
				bc.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bc.addCategory(Intent.CATEGORY_DEFAULT);
				bc.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bc);
				return;
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * @return The playlist loaded, or null if it is missing, stale or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(Audio264997_PlaylistManager.this, filename);
				// A cancelled or failed load returns null and leaves the status as the caller set
				// it, normally LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					//current playlist unchanged
				} else {
					//check staleness
					long timeDiff = (currentTimeMillis - playlistLoader.timestamp);
					// A maxFileAgeMillis of zero or less turns this check off; with 86400000 and a
					// file written 90000000 ms earlier, timeDiff exceeds the limit and the result
					// is STALE with no playlist, and a timestamp in the future is also stale.
					if(maxFileAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxFileAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(Audio264997_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException e) {
				// Must come before the IOException catch because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read playlist status from preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// With no stored value the result is UNKNOWN; valueOf throws IllegalArgumentException if
		// the stored text is not an enum name.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences sp = cw.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {
			String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(status);
		}
		return ret;
	}

	/**
	 * Write status to preferences
	 */
	private void setStatus(PlaylistStatus st) {
		// commit writes synchronously, so a readStatus call made after this returns already sees
		// the new value.
		status = st;
		android.content.SharedPreferences sp = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
		    android.content.SharedPreferences.Editor spe = sp.edit();
	        if(spe != null) {
	        	spe.putString("STATUS", st.name());
	        	spe.commit();
	        }
		}
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    /**
     * A running save is left to finish; a pending or running load is marked cancelled by setting
     * its state directly, and an expansion is stopped through cancel().
     */
    @Override
    public void onDestroy() {
		// A save in progress is not cancelled here
		if(status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
		// IntentService handles queued intents one at a time on its worker thread, so these
		// branches never run at the same time.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxFileAgeMillis = intent.getLongExtra(
						"com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if(filename != null && !("").equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxFileAgeMillis);
					// Cancellation can come from the flag, the loader or the expander, and it is
					// reported as CANCELLED_LOADING.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
					} else {
						// A null playlist sends PLAYLIST_NOT_LOADED with the status left by
						// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
						// the loader failed without an exception.
						if(playlist != null) {
							if (playlist != null) {
								Intent bc = new Intent();
								bc.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bc.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bc.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bc);
							}
						} else {
							Intent bc = new Intent();
							bc.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							bc.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS",status.name());
							bc.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bc);
						}
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.action.EXPAND".equals(action)) {
				// Expanding builds a new playlist from four string-array resources and copies the
				// metadata of the current playlist onto it.
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist trackList = currentPlaylist;
				if(trackList != null) {
					String tlid = trackList.id;
					// The four resource ids default to 0, so the sender must supply real array ids
					// for getStringArray to succeed.
					int file_res = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int title_res = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int description_res = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int type_res = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so a requested save then goes to
					// savePlaylist and ends in ERROR_SAVING.
					if(!("").equals(filename)) {
						if(intent.getBooleanExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
							saveAfterExpanding = true;
						}
					}
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, trackList.id);
					} else {
						if(trackList != null) {
							Resources rs = getResources();
							if(rs != null) {
								playlistExpander = new Playlist.PlaylistExpander(trackList.id, trackList.title);
								if(playlistExpander != null) {
							    	String[] files = rs.getStringArray(file_res);
							    	String[] titles = rs.getStringArray(title_res);
							    	String[] descriptions = rs.getStringArray(description_res);
							    	String[] types = rs.getStringArray(type_res);
							    	playlistExpander.creator = trackList.creator;
							    	playlistExpander.info = trackList.info;
							    	playlistExpander.annotation = trackList.annotation;
							    	playlistExpander.image = trackList.image;
									// The four arrays are passed in order to expand, and build
									// produces the resulting playlist.
									playlist = playlistExpander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}
					// This case was already broadcast before expanding, so it is not reported a
					// second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported when the cancel was seen before expanding
					} else if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tlid);
					} else if(playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, tlid);
					} else {
						// The expansion is published and stored before any save, so receivers
						// learn of it even if the later save fails.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent bc = new Intent();
							bc.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bc.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(bc);
						}
						if(saveAfterExpanding) {
							// savePlaylist moves the status on from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename); //this sets state SAVING too
						}
					}
				} else {
					// Without a current playlist there is nothing to expand, so a LOAD must have
					// succeeded first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					//If the playlist is null, broadcast ERROR
					broadcastError(null, null);
				}
			} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the current static playlist; savePlaylist sets SAVING again itself and
				// reports null inputs as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(
						"com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy; the CANCEL intent is still passed on and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	// Intercept CANCEL action while the worker thread may be busy
    	if(intent != null && "com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	cancelled = true;
            if(playlistLoader != null) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
    			playlistExpander.cancel();
            }
    		// Asks the service to stop, which leads to onDestroy once it ends.
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Broadcasts an error with the current status
	 */
	private void broadcastError(final String filename, final String tracklistId) {
		// Every error carries the current status name; the filename and playlist id are added only
		// when they are not null.
		Intent bc = new Intent();
		bc.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bc.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (tracklistId != null) {
			bc.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", tracklistId);
		}
		sendBroadcast(bc);
	}
}
