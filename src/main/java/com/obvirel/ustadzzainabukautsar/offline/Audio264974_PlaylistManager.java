/*
 * A background service that loads, expands and saves a playlist on request and reports each
 * outcome by broadcast. LOAD, EXPAND and SAVE intents are queued by IntentService and handled one
 * at a time on its worker thread by onHandleIntent. That method hands the work to loadPlaylist, a
 * Playlist.PlaylistExpander or savePlaylist. The current playlist lives in a static field: LOAD
 * and EXPAND replace it on success, and EXPAND and SAVE read it, so both need an earlier load,
 * expand or setCurrentPlaylist. Each step stores its status in a field and in shared preferences,
 * where the static readers let other components check progress. A CANCEL intent acts at once in
 * onStartCommand.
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

public class Audio264974_PlaylistManager extends IntentService {

	/**
	 * Returns the most recent playlist that was loaded, expanded or set via
	 * {@link #setCurrentPlaylist(Playlist)}, or null if no such playlist exists. This is
	 * a static method.
	 */
	static Playlist getCurrentPlaylist() {
		Playlist playlist = null;
		playlist = Audio264974_PlaylistManager.currentPlaylist;
		return playlist;
	}
	
	/**
	 * Reads the status stored in the shared preferences, shared across instances.
	 * @param context an object implementing the Context interface 
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference holds the enum name written by setStatus, and valueOf turns it back into
		// a value; before any status has been stored the result is UNKNOWN.
		android.content.SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS,Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_PREF)) {
			status =  PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns true if the stored status is EXPANDING.
	 * @param context an object implementing the Context interface 
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, so a caller sees an expansion as a load in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * EXPANDING counts as saving too; SAVED, ERROR_SAVING and every other status give false.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the current playlist, shared across instances.
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Passing null clears the playlist, after which an EXPAND ends in ERROR_EXPANDING and a
		// SAVE in ERROR_SAVING.
		currentPlaylist = playlist;
	}


	/**
	 * The current playlist
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The {@link Playlist.PlaylistLoader} and {@link Playlist.PlaylistExpander}
	 * of the most recent job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by CANCEL on the main thread and read by the worker thread in onHandleIntent; volatile
	 * makes the write visible across the two. Nothing in this class clears it again.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy it into EXTRA_STATUS, and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String STATUS_PREF = "STATUS";
	/**
	 * Name of the private preference file that holds the single STATUS entry.
	 */
	private static final String STATUS_PREFS = "com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager";


	public Audio264974_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Audio264974_PlaylistManager");
	}

	
	/**
	 * Load a Playlist from a file.
	 * @param filename the filename of the file
	 * @param maxAge the maximum age. If not positive then no maximum age limitation is imposed at load time.
	 * @return a Playlist object or null if the Playlist could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// A fresh loader replaces the one from the previous job, so only the latest job can be
		// reached by CANCEL or onDestroy.
		loader = new Playlist.PlaylistLoader();
		try {
			if(loader != null) {
				// Age is measured from this moment, taken before load runs.
				long now = System.currentTimeMillis();
				loader.load(this,filename);
				// A cancelled or failed load returns null and sets no status, so status stays
				// LOADING as set by onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed() ) {
					long age = now - loader.timestamp; 
					// With the default maxAge of 86,400,000 ms, a file stamped two days ago has
					// age 172,800,000 and is STALE; a timestamp in the future gives a negative age
					// and is also STALE. maxAge of 0 or less skips the check.
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
		} catch (IOException e) {
			e.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * On a null playlist, a null or empty filename, or an IOException, status becomes ERROR_SAVING
	 * and an ERROR broadcast is sent. On success, status becomes SAVED and a SAVED broadcast
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)  {
		boolean success = false;
		if(playlist != null) {
			if(filename != null && !("".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				// Wraps the playlist in a new loader, which replaces the field; while status is
				// SAVING, onDestroy leaves this loader alone.
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader != null) {
					try {
						loader.save(this,filename);
						success = true;
						setStatus(PlaylistStatus.SAVED);
						Intent intent = new Intent();
						intent.setAction(SAVED_ACTION_NAME);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
						success = false;
					}
				}
			}			
		}
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);		
		}

	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus new_status) {
		status = new_status;
		android.content.SharedPreferences prefs = getSharedPreferences(STATUS_PREFS,Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS_PREF, new_status.name());
				editor.commit();
			}
		}
	}
	

	/**
	 * private method used to broadcast error status
	 */
	private void broadcastError(String filename, String playlist_id) {
		// Takes EXTRA_STATUS from the status field, so callers set the status first; the filename
		// and id extras are added only when non-null.
		Intent intent2 = new Intent();
		intent2.setAction(ERROR_ACTION_NAME);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent2.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlist_id != null) {
			intent2.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(intent2);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// signal cancellation for both
		// but only if not saving
		if(this.status != PlaylistStatus.SAVING) {
			if(this.loader != null) {
	   			if(this.loader.isPending() || this.loader.isRunning()) {
	   				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	   			}				
			}
		}

		if(this.expander != null) {
   			if(this.expander.isPending() || this.expander.isRunning()) {
   				this.expander.cancel();
   			}			
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, max age defaults to 1000*60*60*24 ms, one day.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,max_age);
					// Cancellation is checked before the null result, because a cancelled load
					// also returns null.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if(playlist == null) {
						// not loaded: stale, missing or unreadable
						Intent intent2 = new Intent();
						intent2.setAction(NOT_LOADED_ACTION_NAME);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the loader failed without throwing.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intent2);
					}
					else {
						if(playlist != null) {
							// broadcast playlist loaded
							Intent intent2 = new Intent();
							intent2.setAction(LOADED_ACTION_NAME);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent2);
						}
					}
				}
				else {
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// A local copy, so every later step works on the same playlist even if the static
				// field changes.
				Playlist current = currentPlaylist;
				if(current != null) {
				   final String playlist_id = current.id;
				   // Absent resource-id extras default to 0.
				   final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				   final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				   final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				   final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				   final String filename = intent.getStringExtra(EXTRA_FILENAME);
				   boolean do_save = true;
				   
				   // An empty filename turns saving off. Otherwise the SAVE_AFTER_EXPANDING extra
				   // decides; a null filename with that extra true reaches savePlaylist and ends
				   // in ERROR_SAVING.
				   if("".equals(filename)) {
					   do_save = false;
				   }
				   else {
					   // only if save after expanding is also true
					   do_save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				   }
				   // A cancel that arrived before this point stops the job before any expander is
				   // created.
				   if(cancelled) {
					   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					   broadcastError(null,current.id);
					   return;
				   }				   
				   else {						
						if(current != null) {
							Resources resources = getResources();
							if(resources != null) {
								// The new expander is stored in the field so that CANCEL and
								// onDestroy can reach it, and it takes creator, info, annotation
								// and source from the current playlist.
								expander = new Playlist.PlaylistExpander(current.id,current.title);
								if(expander != null) {
								
									String[] files    = resources.getStringArray(files_res_id);
									String[] titles   = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] track_types  = resources.getStringArray(track_types_res_id);
									expander.creator = current.creator;
									expander.info = current.info;
									expander.annotation = current.annotation;
									expander.source = current.source;
									// The four string arrays read from resources are passed to
									// expand, and build makes the new Playlist.
									playlist = expander.expand(files, titles, descriptions, track_types).build();
								}
							}
						}		
				   }

				   // Cancellation is checked first, so a cancelled expansion is reported as such
				   // even when it produced a playlist.
				   if(expander != null && expander.isCancelled()) {
					   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					   broadcastError(null,playlist_id);
				   }
				   else {
					   // finished and it's not been cancelled
					   if(playlist != null) {
						   setStatus(PlaylistStatus.EXPANDED);
						   // broadcast playlist expanded
						   Intent intent2 = new Intent();
						   intent2.setAction(EXPANDED_ACTION_NAME);
						   intent2.addCategory(Intent.CATEGORY_DEFAULT);
						   currentPlaylist = playlist;
						   intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						   sendBroadcast(intent2);
						   
						   // The save runs after the EXPANDED broadcast, and its SAVING, SAVED or
						   // ERROR_SAVING status overwrites EXPANDED.
						   if(do_save) {
							   savePlaylist(playlist,filename);
						   }
					   }
					   else {
						   setStatus(PlaylistStatus.ERROR_EXPANDING);
						   broadcastError(null,playlist_id);
					   }
				   }
				}
				else {
					// With no current playlist, the error broadcast carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here even when savePlaylist then rejects the input and sets
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy with an earlier job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// stop loading or expanding and set the cancel flag
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, whose onDestroy repeats the cancellation for any
				// pending or running loader or expander.
				stopSelf();
			}
		}		
		// The superclass queues every intent, CANCEL included; onHandleIntent does nothing with a
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	//
	// Action, category and extra constants
	//
	
	// action to load a playlist from a file
	public static final String ACTION_LOAD   = "com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.action.LOAD";
	// action to expand the current playlist
	public static final String ACTION_EXPAND = "com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.action.EXPAND";
	// action to save the current playlist
	public static final String ACTION_SAVE   = "com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.action.SAVE";
	// action to cancel loading, saving or expanding
	public static final String ACTION_CANCEL = "com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.action.CANCEL";
	
	// broadcast actions

	public static final String LOADED_ACTION_NAME = "com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent after LOAD when no playlist results; it carries EXTRA_STATUS and EXTRA_FILENAME.
	 */
	public static final String NOT_LOADED_ACTION_NAME = "com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXPANDED_ACTION_NAME = "com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String SAVED_ACTION_NAME = "com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS, plus the filename or playlist id when one is known.
	 */
	public static final String ERROR_ACTION_NAME = "com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.ERROR";

	// Extras

	public static final String EXTRA_STATUS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS";
	/**
	 * Sent with EXPANDED and with expansion errors when a current playlist existed.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The playlist filename.
	 */
	public static final String EXTRA_FILENAME = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME";
	/**
	 * A long in milliseconds; a value of 0 or less turns off the staleness check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras are ids of string-array resources, read with getStringArray during EXPAND.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A boolean that defaults to false and applies only when the filename is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
