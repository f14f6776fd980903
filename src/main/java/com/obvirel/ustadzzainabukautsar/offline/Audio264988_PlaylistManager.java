/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. Progress goes into a status field and is also
 * written to shared preferences, so other components can poll it through the static getStatus
 * helpers. The resulting playlist is kept in a static field that the whole process shares: load
 * and expand replace it, and expand and save read it, so an expand works only after something has
 * set it. A CANCEL intent is caught in onStartCommand on the main thread, where it stops the
 * running loader or expander.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background, driven by intent actions
 */
public class Audio264988_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance for as long as the process lives; it is
	 * written on the worker thread and read by callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Cancel flag, set by the CANCEL action */
	private volatile boolean cancelled = false;

	/** Playlist loader (also used for saving) */
	private volatile Playlist.PlaylistLoader loader = null;
	/** Playlist expander (used to expand a template playlist) */
	private volatile Playlist.PlaylistExpander expander = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a service
	 * instance; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		SharedPreferences prefs = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);		
		if(prefs != null && prefs.contains(PROPERTY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/** Instance methods */

	public Audio264988_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio264988_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/* Stop a running loader unless a save is in progress, and stop a running expander */
		if(!PlaylistStatus.SAVING.equals(status) && loader != null && (loader.isPending() || loader.isRunning())) {
			// The loader object is also used for saving, so the SAVING check lets a save go on
			// while a pending or running load is stopped by setting its state.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24*60*60*1000 = 86,400,000 ms, one day; a value of zero or less
				// turns off the staleness check in loadPlaylist.
				final long max_age_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A missing or empty filename reports ERROR_LOADING without creating a loader.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist pl = loadPlaylist(filename, max_age_ms);
					// The result is broadcast only when neither the cancel flag nor the loader or
					// expander reports cancellation; otherwise the outcome is sent as
					// CANCELLED_LOADING.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						/* OK to broadcast */
						if(pl != null) {
							Intent i;
							if(pl != null) {
								i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers that
								// call getCurrentPlaylist see the new one.
								setCurrentPlaylist(pl);
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						}
						else {
							// With no playlist, the status left by loadPlaylist (such as STALE or
							// NOT_FOUND) goes out with the broadcast so receivers can tell why.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				/* Expand the current (template) playlist */
				Playlist pl = null;
				// The template has to have been set by an earlier load or expand.
				final Playlist tpl = Audio264988_PlaylistManager.getCurrentPlaylist();
				if(tpl != null) {
					final String current_playlist_id = tpl.id;
					// Template playlist
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is true and the filename is not empty; a
					// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Captured once so that the outcome check below does not report the same
					// cancellation a second time.
					final boolean cancelled_before_start = cancelled;
					if(cancelled_before_start) {
						/* Expander cancelled */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tpl.id);
					}
					else if(tpl != null) {
						final Resources res = this.getResources();
						if(res != null) {
							// The expander starts from the template's id and title and copies its
							// metadata, then builds the playlist from the four string arrays.
							expander = new Playlist.PlaylistExpander(tpl.id, tpl.title);
							if(expander != null) {
								final String [] files = res.getStringArray(files_res_id);
								final String [] titles = res.getStringArray(titles_res_id);
								final String [] descriptions = res.getStringArray(descriptions_res_id);
								final String [] tracktypes = res.getStringArray(track_types_res_id);
								expander.annotation = tpl.annotation;
								expander.creator = tpl.creator;
								expander.info = tpl.info;
								expander.image = tpl.image;
								pl = expander
									.expand(files, titles, descriptions, tracktypes)
									.build();
							}
						}
					}

					// True only when an expander exists and reports itself cancelled.
					final boolean expander_is_cancelled = !(expander == null || !expander.isCancelled());
					if(cancelled_before_start) {
						/* Already reported above */
					}
					else if(expander_is_cancelled) {
						/* Expander cancelled */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current_playlist_id);
					}
					else if(pl != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if(pl != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template as the current one, so a
							// later expand intent would use it as its template.
							setCurrentPlaylist(pl);
							i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							sendBroadcast(i);
						}

						/* Save */
						if(save_after_expanding) {
							// savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status and
							// sends its own broadcast after the EXPANDED one.
							savePlaylist(pl, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, current_playlist_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Handled in onStartCommand() */
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent joins the queue, so a
			// cancel reaches a job that is already running on the worker; the CANCEL intent still
			// goes on to onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				// Once set, the flag stays true for the rest of this instance's life, so every
				// later load or expand it handles is treated as cancelled.
				cancelled = true;
				/* Stop any running load, save or expansion */
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* ---- Private methods ------------------------------------------------ */

	/**
	 * Loads a playlist from the given filename, unless the file is older than max_age_ms.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_ms) {
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				/* Check modification time of the file for possible staleness */
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, the status stays LOADING and null is
				// returned.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// Example: with max_age_ms 86,400,000 and a file stamped 90,000,000 ms before
					// now, age exceeds the limit, so STALE is set and the file is not read; a
					// negative age, meaning a timestamp in the future, also counts as stale.
					if(max_age_ms > 0 && (age < 0 || age > max_age_ms)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	private void savePlaylist(final Playlist pl, final String filename) {
		Intent i;
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
		if(pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist and replaces the field, so onDestroy and cancel
			// act on this save.
			loader = new Playlist.PlaylistLoader(pl);
			if(loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					/* Broadcast result */
					i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
					// Returning here keeps the success path from falling through to the error
					// report below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus st) {
		status = st;
		// commit writes synchronously, so once setStatus returns, getStatus in another component
		// sees the new value.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);		
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(PROPERTY_STATUS, st.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlist_id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The current status names which failure occurred; filename and id are added only when
		// they are non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlist_id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(i);
	}

	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------

	// Intent actions broadcasts
	static final String BROADCAST_ERROR = "com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Actions
	static final String ACTION_LOAD = "com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.action.CANCEL";

	// Broadcast information
	static final String EXTRA_STATUS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS";
	/**
	 * These extra keys are shared by the incoming action intents and the outgoing broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID";

	// Shared Prefs
    private static final String SHARED_PREFS_NAME = "com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager";
	/**
	 * The preference key under which setStatus stores the enum constant's name.
	 */
	static final String PROPERTY_STATUS = "STATUS";

	/**
	 * Resource ids of the string arrays that an expand reads for files, titles, descriptions and
	 * track types.
	 */
	static final String EXTRA_FILES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

}
