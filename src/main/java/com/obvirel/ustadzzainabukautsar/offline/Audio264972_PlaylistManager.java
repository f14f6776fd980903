/*
 * A background service that loads, expands and saves a playlist. It works through queued intents
 * one at a time on a worker thread. The last loaded or expanded playlist sits in a static field
 * that other code reaches through getPlaylist and setPlaylist. Each status change is written to
 * private shared preferences, so other components can query it with readStatus and the is...
 * helpers. Outcomes are sent as broadcasts: loaded, not loaded, expanded, saved or error. EXPAND
 * works on whatever playlist was already loaded, so a LOAD or a setPlaylist call has to come
 * first.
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
 * Managed "Background Service" to load/expand/save MediaPlayer playlist files
 *
 */
public class Audio264972_PlaylistManager extends IntentService {

/**
 * Shared by every instance and by callers of getPlaylist. It is replaced only after a successful
 * load or expand, before the matching broadcast goes out.
 */
private static Playlist loadedPlaylist = null;
/**
 * The loader used by the current load or save. It is volatile because onStartCommand and onDestroy
 * read it on the main thread while onHandleIntent writes it on the worker thread.
 */
private volatile Playlist.PlaylistLoader loader = null;
private volatile Playlist.PlaylistExpander expander = null;
/**
 * Set only by a CANCEL intent and never cleared here. After that, any LOAD or EXPAND this instance
 * handles ends as cancelled.
 */
private volatile boolean cancelRequested = false;
/**
 * In-memory copy of the status that setStatus also persists. broadcastError sends this copy, so
 * callers set the status before broadcasting an error.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/**
 * Returns reference to currently loaded MediaPlayer Playlist (possibly null)
 *
 * @return Playlist
 */
static Playlist getPlaylist() {
	return loadedPlaylist;
} // getPlaylist

/**
 * Loads playlist data from local file
 *
 * @param filename
 * @param maxElapsedMillisecs
 * @return Playlist - possibly null if refused loading
 */
private Playlist loadPlaylist(String filename, long maxElapsedMillisecs) {
	Playlist playlist = null;
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
		try {
			// The start time is taken before loading, so the age below is measured from when the
			// load began.
			long start = System.currentTimeMillis();
			loader.load(this, filename);
			// This returns without setting a status, so the caller still sees LOADING unless it
			// detects a cancellation. A failed load is then broadcast as not loaded, with STATUS
			// LOADING.
			if (loader.isCancelled() || loader.hasFailed())
				return null; // cancelled or failed to load!
			//otherwise check/compare LAST MODIFIED time
			long elapsed = (start-loader.timestamp);
			// Example: start 100000000 and a loader timestamp of 10000000 give an elapsed time of
			// 90000000 ms. That is over the default limit of 86400000, so the status becomes STALE
			// and null is returned without reading. A timestamp later than start is also stale,
			// and a limit of zero or less skips the check.
			if (maxElapsedMillisecs>0L &&
				(elapsed<0L || elapsed>maxElapsedMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Only a file that passes the age check is parsed into a playlist.
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException fnfe) {
			// This catch must stay above the IOException one, because FileNotFoundException is a
			// subclass and would otherwise be swallowed as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return playlist;
} // loadPlaylist

/**
 * Reads status of PlaylistManager service from its shared preferences
 *
 * @return PlaylistStatus
 */
static PlaylistStatus readStatus(ContextWrapper context) {
	// UNKNOWN is returned when no status has been stored yet.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The preference file name and key must match setStatus, otherwise status queries from other
	// components read nothing.
	SharedPreferences prefs = context.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264972.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs!=null && prefs.contains("STATUS"))
		status = PlaylistStatus.valueOf(
			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	return status;
} // readStatus

/**
 * Updates currently loaded MediaPlayer Playlist to the specified playlist
 *
 * @param playlist
 */
static void setPlaylist(Playlist playlist) {
	loadedPlaylist = playlist;
} // setPlaylist

/**
 * Saves current playlist data to specified file
 *
 * @param playlist
 * @param filename
 */
private void savePlaylist(Playlist playlist, String filename) {
	// A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
	// that includes the filename when it is not null.
	if ((playlist==null) ||
		(filename==null || "".equals(filename))) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); //possibly a problem with args
		return;
	}
	setStatus(PlaylistStatus.SAVING);
	// The field is replaced so that onDestroy and onStartCommand see the save as the current
	// loader operation.
	loader = new Playlist.PlaylistLoader(playlist);
	if (loader == null) {
		return; //should never occur
	}
	try {
		loader.save(this, filename);
		// SAVED is stored before the broadcast, so a receiver that reads the status sees the final
		// value.
		setStatus(PlaylistStatus.SAVED);
		//broadcast SAVED playlist
		Intent intent = new Intent();
		intent.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264972.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
		return;
	} catch (IOException ioe) {
		ioe.printStackTrace();
	}
	// Reached only when save threw an IOException.
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null); //possibly a problem writing file
	return;
} // savePlaylist

/**
 * Sets internal STATUS of this PlaylistManager service
 *
 * @param status
 */
private void setStatus(PlaylistStatus status) {
	// The in-memory copy is set first, so broadcastError still reports it even if the preferences
	// cannot be opened or edited.
	this.status = status;
	SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264972.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs == null)
		return;
	SharedPreferences.Editor editor = prefs.edit();
	if (editor == null)
		return;
	editor.putString("STATUS", status.name());
	// commit writes synchronously, so the stored status is already updated when the next broadcast
	// is sent.
	editor.commit();
} // setStatus

/**
 * Broadcasts ERROR message for previous playlist executed action
 *
 * @param filename - possibly null
 * @param playlistId - possibly null
 */
private void broadcastError(String filename, String playlistId) {
	Intent intent = new Intent();
	intent.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264972.PlaylistManager.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Receivers use the STATUS extra to tell which step failed, for example ERROR_LOADING or
	// CANCELLED_EXPANDING.
	intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name());
	if (filename != null)
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
	if (playlistId != null)
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	sendBroadcast(intent);
} // broadcastError

/**
 * Checks if PlaylistManager service's current status is EXPANDING
 *
 * @return boolean
 */
static boolean isExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.EXPANDING);
} // isExpanding

/**
 * Checks if PlaylistManager service's current status is LOADING or EXPANDING
 *
 * @return boolean
 */
static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return ( (status == PlaylistStatus.LOADING) ||
			 (status == PlaylistStatus.EXPANDING) );
} // isLoadingOrExpanding

/**
 * Checks if PlaylistManager service's current status is SAVING or EXPANDING
 *
 * @return boolean
 */
static boolean isSavingOrExpanding(ContextWrapper context) {
	// These helpers read the persisted status rather than the instance field, so they work from
	// any component, even without a running service instance.
	PlaylistStatus status = readStatus(context);
	return ( (status == PlaylistStatus.SAVING) ||
			 (status == PlaylistStatus.EXPANDING) );
} // isSavingOrExpanding

/**
 * Default class constructor
 */
public Audio264972_PlaylistManager() {
	// The name given to the superclass names the worker thread that runs onHandleIntent.
	super("Audio264972_PlaylistManager");
} // PlaylistManager

@Override
public void onCreate() {
	super.onCreate();
} // onCreate

@Override //IntentService
public void onDestroy() {
	// While a save is in progress its loader is not marked cancelled. Any other pending or running
	// loader work is.
	if (status != PlaylistStatus.SAVING) {
		if (loader != null && (loader.isPending() || loader.isRunning())) {
			//cancel ongoing load or save
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}
	// The expander is cancelled whatever the status is.
	if (expander != null && (expander.isRunning() || expander.isPending())) {
		expander.cancel();
	}
	super.onDestroy();
} // onDestroy

@Override //IntentService
protected void onHandleIntent(Intent intent) {
	if (intent != null) {
		final String action = intent.getAction();
		if ("com.obvirel.ustadzzainabukautsar.offline.Audio264972.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename =
			   intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
			// The value is treated as milliseconds. Without the extra it defaults to 86400000 ms,
			// which is one day.
			final long maxElapsedSecs =
			   intent.getLongExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
			                       86400000L);
			//validate intent extra
			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null); //possibly problem with filename
				return;
			}
			//LOAD PLAYLIST DATA LOCALLY
			final Playlist playlist = loadPlaylist(filename, maxElapsedSecs);
			// Cancellation is checked after the load returns and wins over any result. For
			// example, a CANCEL during the load leads to CANCELLED_LOADING and an error broadcast,
			// not a loaded broadcast.
			if (cancelRequested ||
				(loader!=null && loader.isCancelled()) ||
				(expander!=null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				//broadcast LOADED playlist
				if (playlist != null) {
					Intent loaded = new Intent();
					loaded.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264972.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, so receivers calling
					// getPlaylist get the new one.
					loadedPlaylist = playlist;
					loaded.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(loaded);
				}
			} else {
				//broadcast NOT LOADED playlist
				Intent notloaded = new Intent();
				notloaded.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notloaded.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
				// failed.
				notloaded.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name());
				notloaded.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(notloaded);
			}
		} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264972.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The shared playlist is copied to a local, so a setPlaylist call during expansion
			// does not change what is expanded.
			final Playlist currentPlaylist = loadedPlaylist;
			if (currentPlaylist != null) {
				String playlistId = currentPlaylist.id;
				// Each of these ids names a string array resource. The four arrays are handed to
				// the expander in the order files, titles, descriptions, track types.
				int filesId =
				   intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId =
				   intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId =
				   intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId =
				   intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename =
				   intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
				boolean saveToFile =
				   intent.getBooleanExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				//check for extras we can't use
				if ("".equals(filename))
					saveToFile = false;
				//EXPAND THIS PLAYLIST!!
				Playlist expanded = null;
				// A CANCEL that arrived before expansion started ends here without touching
				// resources.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
							currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							// The expanded playlist keeps the creator, info, annotation and image
							// of the loaded one. Its id and title come from the constructor.
							expander.creator = currentPlaylist.creator;
							expander.info = currentPlaylist.info;
							expander.annotation = currentPlaylist.annotation;
							expander.image = currentPlaylist.image;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander takes precedence, even when build produced a result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					// After EXPANDED the status moves on to SAVING and then SAVED or ERROR_SAVING
					// when saving was requested. An empty filename disabled saving above, but a
					// null filename still reaches savePlaylist and ends in ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					//broadcast EXPANDED playlist
					if (expanded != null) {
						Intent expand = new Intent();
						expand.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expand.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expanded;
						expand.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(expand);
					}
					//SAVE THIS EXPANDED PLAYLIST DATA
					if (saveToFile)
						savePlaylist(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId); //possibly problem expanding
				}
			} else {
				// With no loaded playlist, the error broadcast carries neither a filename nor a
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null); //possibly missing playlist
			}
		} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264972.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename =
			   intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is currently shared, whether it came from a load, an expand
			// or setPlaylist.
			savePlaylist(loadedPlaylist, filename);
		} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264972.PlaylistManager.action.CANCEL".equals(action)) {
			//handled by onStartCommand!
		}
	}
} // onHandleIntent

@Override //IntentService
public int onStartCommand(final Intent intent, int flags, int startId) {
	if (intent != null) {
		final String action = intent.getAction();
		// CANCEL is acted on here, on the main thread, because in the queue it would only reach
		// onHandleIntent after the running job had finished.
		if ("com.obvirel.ustadzzainabukautsar.offline.Audio264972.PlaylistManager.action.CANCEL".equals(action)) {
			cancelRequested = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service leads to onDestroy, which cancels any remaining loader or
			// expander work as described there.
			stopSelf();
		}
	}
	// Every intent, CANCEL included, is still passed to the superclass for queuing. onHandleIntent
	// does nothing with CANCEL.
	return super.onStartCommand(intent, flags, startId);
} // onStartCommand
}
