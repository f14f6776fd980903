/*
 * Runs playlist loading, expansion and saving as background work, one intent at a time on the
 * service's worker thread, and reports each outcome as a broadcast. The current playlist lives in
 * a static field that all three steps share: LOAD fills it from a file, EXPAND builds a new
 * playlist from it plus string-array resources and replaces it, and SAVE writes it out. EXPAND and
 * SAVE therefore need a playlist set first by LOAD or setPlaylist. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through the static query helpers. CANCEL is acted on in onStartCommand on the main
 * thread, flagging any running loader or expander and stopping the service.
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

public class Audio264981_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * onHandleIntent assigns it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so it affects every later intent handled by
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the last value given to setStatus; broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Static so the playlist outlives this service instance and is visible to callers of
	 * getPlaylist between intents.
	 */
	private static Playlist playlist;
	
	public Audio264981_PlaylistManager() {
		super("Audio264981_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Returns null unless the load finishes without failure or cancellation and the file is fresh
	 * enough. The clock is read before loading, so load time does not count towards age. With a
	 * one-day maxAge of 86,400,000 ms and a file stamped 25 hours earlier, age is 90,000,000, so
	 * STALE is set and null returned. A timestamp in the future also counts as stale, and a maxAge
	 * of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException e) {
				// A missing file is not treated as an error: the caller sends PLAYLIST_NOT_LOADED
				// carrying this NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the persisted status, so it works even when the service is not running; UNKNOWN is
	 * returned when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = ctx.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setPlaylist(final Playlist playlist) {
		Audio264981_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * On success sends PLAYLIST_SAVED with the file name. A null playlist, a null or empty file
	 * name, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					// Returning here keeps the success path from falling through to the error
					// report below.
					return;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit rather than apply, so the write is finished before the next step and a getStatus
	 * call right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name()).commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistElement) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistElement != null) {
			broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", playlistElement);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here and as saving in isSaving below.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so an in-progress write is not flagged as
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();			
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD: the default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
			if ("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
				final long millisecs = intent.getLongExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, millisecs);
					// Cancellation wins over success: even a fully loaded playlist is dropped and
					// CANCELLED_LOADING reported if the flag, the loader or the expander shows a
					// cancel.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast goes out so
								// receivers calling getPlaylist already see it.
								setPlaylist(playlist);
								broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure
							// without throwing.
							broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);						
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpanded = getPlaylist();
				final Playlist expanded;
				final String baseId;
				if (unexpanded != null) {
					baseId = unexpanded.id;
					final int filesResId = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
					
					boolean saveAfterExpanding = false;
					// Saving after expansion is honoured only when the file name is not empty; a
					// missing name still passes this check and the later save then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// Snapshots the flag so the report below follows the same branch taken here,
					// even if CANCEL arrives during expansion.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					}
					else if (unexpanded != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.folder);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's metadata; only
								// its tracks come from the four parallel resource arrays.
								expander.creator = unexpanded.creator;
								expander.info = unexpanded.info;
								expander.annotation = unexpanded.annotation;
								expander.source = unexpanded.source;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								expanded = null;
							}
						}
						else {
							expanded = null;
						}
					}
					else {
						expanded = null;
					}
					
					if (cancelledBeforeExpanding) {
						// Already reported as CANCELLED_EXPANDING above.
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(expanded);
							broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}
						
						// The save happens only after PLAYLIST_EXPANDED has been sent, so
						// receivers get the expanded and saved broadcasts in that order.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				}
				else {
					// EXPAND without a current playlist fails at once with no playlist id in the
					// error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is currently stored in the static field.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
				savePlaylist(getPlaylist(), filename);
			}
			else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.action.CANCEL".equals(action)) {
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
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
