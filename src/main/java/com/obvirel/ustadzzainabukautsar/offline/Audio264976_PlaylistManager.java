/*
 * Runs playlist work on the IntentService worker thread, one queued request at a time: LOAD reads
 * a playlist file, EXPAND rebuilds the current playlist from four resource string arrays, and SAVE
 * writes the current playlist to a file. Every outcome is reported by broadcast. The static
 * currentPlaylist carries results between requests: LOAD sets it, EXPAND reads and replaces it,
 * and SAVE writes it. Each status change is kept in a field and also in SharedPreferences, so the
 * static query helpers can read it without a service instance. CANCEL is caught in onStartCommand
 * on the main thread, so it can stop a request that is already running.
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

public class Audio264976_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError also reads it to fill the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save, and read from the main thread so CANCEL and onDestroy can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL action on the main thread; checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	
	
	/**
	 * IntentService needs a name for its worker thread.
	 */
	public Audio264976_PlaylistManager() {
		super("Audio264976_PlaylistManager");
	}
	
	
	/**
	 * Returns a playlist only if the load neither failed nor was cancelled and the file is young
	 * enough; otherwise it returns null with the status showing why. With maxAgeMillis 86400000
	 * and a timestamp two days old, age is 172800000, so STALE is set and null returned. A
	 * maxAgeMillis of zero or less skips the age check; a timestamp in the future gives a negative
	 * age, which counts as stale.
	 */
	private Playlist loadFromFile(final String path, final long maxAgeMillis) {
		Playlist playlist = null;
			
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
            try {
                // Load the playlist from the given file
                
                final long now = System.currentTimeMillis();
                loader.load(Audio264976_PlaylistManager.this, path);
                    
                // This branch sets no status, so the caller's LOADING stays in place.
                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    // Loading was cancelled or failed: nothing to return
                }
                else {
                    // Make sure the playlist isn't too out-of-date, if requested
                    final long age = now - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.read(Audio264976_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		return playlist;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOK = false;
		
		if ((playlist != null) && (filename != null) && (! "".equals(filename))) {				
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field so onDestroy can see it; the SAVING status makes onDestroy leave
			// this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(Audio264976_PlaylistManager.this, filename);
					savedOK = true;
					setStatus(PlaylistStatus.SAVED);
					
					if (savedOK) {
						final Intent broadcastIntent = new Intent();
			        	
			        	broadcastIntent.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	broadcastIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
			        	sendBroadcast(broadcastIntent);
					}
				}
				catch (IOException ex) {
					ex.printStackTrace();
					savedOK = false;
				}
			}
		}
		
		// Reached both for invalid arguments and for a failed write, and the error broadcast
		// carries the filename.
		if (! savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a write in progress can finish. A pending or
		// running load or expansion is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel loading and expanding, whichever is running
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The super call still queues CANCEL, which is why onHandleIntent has an empty branch for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
				// With no extra, the maximum age is one day in milliseconds.
				final long maxAge = intent.getLongExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename != null) && (! "".equals(filename))) {
					final Playlist playlist = loadFromFile(filename, maxAge);
					
					// Checked before the result, because a cancelled load returns null and must
					// not be reported as a plain failure.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancelled while loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Broadcast a message that the playlist was loaded.
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
				        	
				        	broadcastIntent.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Set before the broadcast so receivers can fetch it with
				        	// getCurrentPlaylist.
				        	currentPlaylist = playlist;
				        	broadcastIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
				        	sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The STATUS extra tells receivers why nothing was loaded, such as STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING after a failed load.
						final Intent broadcastIntent = new Intent();
			        	
			        	broadcastIntent.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	broadcastIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name());
			        	broadcastIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
			        	sendBroadcast(broadcastIntent);			        	
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local so this request uses one playlist even if the static field is
				// replaced.
				final Playlist pl = currentPlaylist;

				if (pl != null) {
					Playlist expandedPlaylist = null;
					final String plID = pl.id;
					
					// Resource IDs of the string arrays to expand the playlist from
					final int filesResID = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					// If we should subsequently call savePlaylist()
					final String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string check, so save can be true;
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = (! "".equals(filename)) && intent.getBooleanExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else {
						final Resources rs = Audio264976_PlaylistManager.this.getResources();
						
						if ((pl != null) && (rs != null)) {
							// The expander starts with the old id and title, then the remaining
							// metadata is copied over before expanding.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							
							if (expander != null) {
								// The four arrays go to expand in this order: files, titles,
								// descriptions, track types.
								final String[] files = rs.getStringArray(filesResID);
								final String[] titles = rs.getStringArray(titlesResID);								
								final String[] descriptions = rs.getStringArray(descriptionsResID);
								final String[] trackTypes = rs.getStringArray(trackTypesResID);
								
								// Populate the playlist from the resource string arrays
								
								expander.creator = pl.creator;
								expander.image = pl.image;
								expander.annotation = pl.annotation;
								expander.info = pl.info;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								
							} // if expander non-null
						} // if resources are available
					} // if not cancelled
					
					
					// A cancellation during expand wins over any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plID);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// Broadcast a message that the playlist was expanded.
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
					        	
					        	broadcastIntent.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	// The expanded playlist replaces the current one before the
					        	// broadcast, so receivers and a later SAVE both see it.
					        	currentPlaylist = expandedPlaylist;
					        	broadcastIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					        	sendBroadcast(broadcastIntent);
							}
							
							// Saving happens only after the EXPANDED broadcast, so a save failure
							// sends a separate error after it.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plID);
						}
					}
				}
				else {
					// With no current playlist there is no id to report, so the error has neither
					// a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.action.SAVE".equals(action)) {
				final String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds; a null playlist becomes ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.action.CANCEL".equals(action)) {
				// Already handled in onStartCommand() - nothing to do here
			}
		}
	}
	
	
	/**
	 * These helpers read the persisted status, not the field, so they show the last status
	 * written, which may come from a request that has ended.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
        
        return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
        
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
        
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sends the status field's current name, so callers set the status first; the filename and id
	 * are added only when they are not null.
	 */
	private void broadcastError(String filename, String plID) {
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (plID != null) {
			broadcastIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", plID);
		}
		sendBroadcast(broadcastIntent);
	}

	
	/**
	 * commit writes before returning, so a readStatus right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        
        final SharedPreferences sp = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe;
        
        if (sp != null && ((spe = sp.edit()) != null)) {
            spe.putString("STATUS", newStatus.name());
            spe.commit();
        }
        // If we can't write the prefs, there's not a lot we can do...
	}
		
	/**
	 * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sp = cw.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sp != null && sp.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
	}
}
