/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a broadcast with CATEGORY_DEFAULT. onHandleIntent sends LOAD through loadPlaylist, EXPAND
 * through a Playlist.PlaylistExpander fed four string-array resources, and SAVE through
 * savePlaylist. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * EXPAND and SAVE requests read. Each status change goes through setStatus, which also writes it
 * to private SharedPreferences so the static helpers can query it without a service instance.
 * CANCEL is handled in onStartCommand on the calling thread, which flags the running loader or
 * expander while onHandleIntent is still busy.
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

public class Audio264991_PlaylistManager extends IntentService {
	public static final String BROADCAST_PLAYLIST_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_LOAD = "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used as milliseconds: it is the fallback for EXTRA_MAX_AGE and is compared with a
	 * millisecond age in loadPlaylist.
	 */
	public static final long DEFAULT_MAX_AGE_SECONDS = 86400000;		// 24 Hours by default

	private static final String EMPTY_STRING = "";
	private static final String PREFS_FILE	= "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS"; 
	private static final String STATUS_UNKNOWN = "UNKNOWN"; 

	/**
	 * Static so a playlist produced by one intent is still there for later intents and for
	 * getCurrentPlaylist; it is replaced on a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader		storage = null;
	private volatile Playlist.PlaylistExpander		expander = null;
	private volatile boolean				cancelled	= false;	

	public Audio264991_PlaylistManager() {
		super(Audio264991_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader neither cancelled nor failed and the stored
	 * timestamp is within maxAgeMillis; otherwise null, with status STALE, NOT_FOUND,
	 * ERROR_LOADING, or still LOADING if the loader reported cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in the field so a CANCEL arriving on the main thread can mark this loader cancelled
		// while load is running.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long currentTime = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() || storage.hasFailed()) {
					// loading is cancelled or error
				} else {
					// Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000, so
					// STALE and no read; a timestamp in the future (age < 0) is also stale, and
					// maxAge 0 or less skips the check.
					long age = currentTime - storage.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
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
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise writes through a new loader and broadcasts SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || EMPTY_STRING.equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the field while status is SAVING, which is what makes onDestroy leave this
		// loader running.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage != null) {
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name, and setStatus stores only name() values.
	 */
	static PlaylistStatus readSavedStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, STATUS_UNKNOWN));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The field is set first because broadcastError and the NOT_LOADED broadcast read it; commit
	 * writes synchronously, so a receiver calling readSavedStatus after a broadcast sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers set the error status before calling
	 * this; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * These helpers reflect the last persisted status, not whether a service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readSavedStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readSavedStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readSavedStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the default; a value of 0 or less turns the age
				// check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_SECONDS);

				if (filename == null || EMPTY_STRING.equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;					
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals discards the result and reports
					// CANCELLED_LOADING instead of LOADED or NOT_LOADED.
					if (!cancelled && !(storage != null && storage.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if (playlist != null) {

							// playlist loaded
							if (playlist != null) {			

								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers can fetch it with
								// getCurrentPlaylist.
								Audio264991_PlaylistManager.currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}

						} else {

							// no playlist
							Intent intentInform = new Intent();
							intentInform.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentInform.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers use the status to tell STALE, NOT_FOUND and ERROR_LOADING
							// apart.
							intentInform.putExtra(EXTRA_STATUS, status.name());
							intentInform.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentInform);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// EXPAND needs a playlist already set by a load or setCurrentPlaylist; without one
				// it ends in ERROR_EXPANDING with no id.
				Playlist localPlaylist = Audio264991_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (localPlaylist != null) {
					playlistId = localPlaylist.id;
					// Each id names a string array resource; the arrays go to expand in files,
					// titles, descriptions, trackTypes order.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = (!EMPTY_STRING.equals(saveFilename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					} else if (localPlaylist != null) {
						final Resources r = getResources();
						if (r != null) {
							// Kept in the field so CANCEL or onDestroy can stop it during expand;
							// the id, title and other metadata are carried over from the current
							// playlist.
							expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] trackTypes = r.getStringArray(trackTypesId);

								expander.annotation = localPlaylist.annotation;
								expander.creator = localPlaylist.creator;
								expander.info = localPlaylist.info;
								expander.image = localPlaylist.image;
								// expanding
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// The cancel flag was checked before expanding; expander cancellation is
					// checked here, after expand returns.
					if (expander != null && expander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {				
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast, and the optional save writes this same playlist.
								currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(expandedIntent);
							}

							// Saving follows the EXPANDED broadcast, so receivers get EXPANDED
							// first and then SAVED or an error.
							if (save) {
								savePlaylist(playlist, saveFilename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread before super queues the intent, so cancellation reaches work already
	 * running on the worker thread; the queued CANCEL does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancel loading/saving/expanding
				cancelled = true;
				if (storage != null) {
					// Setting the state directly makes isCancelled true, which loadPlaylist and
					// onHandleIntent check after load returns.
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Any other pending or running loader is marked cancelled, and a pending or running
		// expander is cancelled, before the service goes away.
		if (status != PlaylistStatus.SAVING && storage != null &&
				(storage.isPending() || storage.isRunning())) {
			// a save in progress is left to finish
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
