/*
 * Runs playlist loading, expanding and saving on a background worker thread, one intent at a time,
 * and reports each outcome with a broadcast. Progress is kept both in a volatile field and in a
 * private SharedPreferences entry, so other components can read it through the static status
 * helpers even after the service has stopped. A successful LOAD or EXPAND stores its result in a
 * static current playlist. A later EXPAND or SAVE works from that playlist, so one of them or
 * setCurrentPlaylist must run first. A CANCEL intent is caught on the main thread in
 * onStartCommand, and onHandleIntent checks those flags once the work returns.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264994_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance. It is replaced on a successful load or expand,
	 * or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three are volatile because onStartCommand and onDestroy write them on the main thread
	 * while the worker thread reads them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status. broadcastError reads it to report why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio264994_PlaylistManager() {
		super("Audio264994_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return  currentPlaylist;
	}	
	/**
	 * Reads the persisted value rather than the field, so callers without a service instance still
	 * see the last state. It returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus thisstatus = PlaylistStatus.UNKNOWN;
		SharedPreferences p = ctx.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			if (p.contains("STATUS")) {
				String s = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				thisstatus = PlaylistStatus.valueOf(s);
			}
		}		
		return thisstatus;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus thisstatus = getStatus(ctx);
		return thisstatus == PlaylistStatus.EXPANDING;		
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so either check is true during
	 * an expand.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus thisstatus = getStatus(ctx);
		return thisstatus == PlaylistStatus.LOADING || thisstatus == PlaylistStatus.EXPANDING;		
	}
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus thisstatus = getStatus(ctx);
		return thisstatus == PlaylistStatus.SAVING || thisstatus == PlaylistStatus.EXPANDING;		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, but an active expander is cancelled whatever the
		// status is.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}	
			}			
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {	
			final String action = intent.getAction();
			if ("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.action.LOAD".equals(action)) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
				// The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day.
				final long max_age = intent.getLongExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist( filename, max_age );
					// This is checked after loadPlaylist returns because a CANCEL can arrive while
					// the load is running. Any of the three flags turns the result into
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						// Inform client of failure.
						broadcastError( filename, null );						
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent i = new Intent();
								i.setAction( "com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.PLAYLIST_LOADED" );
								i.addCategory( Intent.CATEGORY_DEFAULT );
								// The playlist is stored before the broadcast so receivers calling
								// getCurrentPlaylist already see it.
								Audio264994_PlaylistManager.setCurrentPlaylist( playlist );
								i.putExtra( "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename );
								sendBroadcast( i );									
							}							
						} else {
							// A null result leaves the status as STALE, NOT_FOUND, ERROR_LOADING
							// or LOADING, and it is sent so the receiver can tell which.
							final Intent i = new Intent();
							i.setAction( "com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							i.putExtra( "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name() );
							i.putExtra( "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( i );												
						}
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					// Inform client of failure.
					broadcastError( filename, null );						
				}
			} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus( PlaylistStatus.EXPANDING );
				final Playlist currentPlaylist = Audio264994_PlaylistManager.getCurrentPlaylist();
				String playlistID = null;
				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
					// Each resource ID defaults to 0 when absent, so the caller must supply all
					// four string-array IDs for getStringArray to find them.
					final int idsResID = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String outputFilename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING set and a non-empty filename. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING for
					// it.
					final boolean save = !"".equals(outputFilename) && intent.getBooleanExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else {
						Resources res = null;
						if (currentPlaylist != null) {
							res = getResources();
							if (res != null) {
								// The expander is stored in the field so a CANCEL handled in
								// onStartCommand can reach it during expand.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									final String ids[] = res.getStringArray( idsResID );
									final String titles[] = res.getStringArray( titlesResID );
									final String descriptions[] = res.getStringArray( descriptionsResID );
									final String trackTypes[] = res.getStringArray( trackTypesResID );
									expander.annotation = currentPlaylist.annotation;
									expander.creator = currentPlaylist.creator;
									expander.info = currentPlaylist.info;
									expander.image = currentPlaylist.image;
									// The four arrays are passed in the order files, titles,
									// descriptions, track types.
									expandedPlaylist = expander.expand(ids, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked after expansion finishes, because the expander may
					// have been cancelled midway.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);                                 
							if (expandedPlaylist != null) {
								final Intent ie = new Intent();
								ie.setAction( "com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
								ie.addCategory( Intent.CATEGORY_DEFAULT );
								Audio264994_PlaylistManager.setCurrentPlaylist( expandedPlaylist );
								ie.putExtra( "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
								sendBroadcast( ie );
							}
							
							// Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers get
							// that broadcast before PLAYLIST_SAVED or an error.
							if (save) {
								savePlaylist( expandedPlaylist, outputFilename );
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Inform client of failure.
							broadcastError(null, playlistID);
						}
					}
				} else {
					// With no current playlist there is neither a filename nor a playlist ID to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Inform client of failure.
					broadcastError(null, null);					
				}
			} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
				// If there is no current playlist or no filename, savePlaylist broadcasts an ERROR
				// with ERROR_SAVING.
				savePlaylist( Audio264994_PlaylistManager.getCurrentPlaylist(), filename );
			} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	

	// PRIVATE METHODS
	
	private Playlist loadPlaylist( final String filename, final long max_age ) {
		Playlist playlist = null;
		// A new loader replaces the field so that a CANCEL reaches this load, not an older one.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long current_time = System.currentTimeMillis();
				this.loader.load((ContextWrapper)this, filename );
				// A cancelled or failed load returns null without touching the status, which stays
				// as the caller set it.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example: data stamped two hours ago gives 7,200,000 ms, which is under the
					// one-day default, so it is read as FRESH. A timestamp in the future gives a
					// negative age and is treated as STALE. A max_age of zero or less turns the
					// age check off.
					final long expires = current_time - this.loader.timestamp;
					if (max_age > 0 && (expires < 0 || expires > max_age)) {
						this.setStatus( PlaylistStatus.STALE );
					} else {
						playlist = this.loader.read((ContextWrapper)this);
						this.setStatus( PlaylistStatus.FRESH );
					}
				}		
			} catch (final FileNotFoundException e) {
				this.setStatus( PlaylistStatus.NOT_FOUND );
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	

	private void savePlaylist( final Playlist playlist, final String filename ) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while the status is SAVING means onDestroy will leave this save
			// alone.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save((ContextWrapper)Audio264994_PlaylistManager.this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction( "com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					i.addCategory( Intent.CATEGORY_DEFAULT );
					i.putExtra( "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename );
					sendBroadcast( i );
					// Returning here skips the error path below. Bad arguments and IOException
					// both fall through to ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}					
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		// Inform client of failure.
		broadcastError( filename, null );			
	}

	
	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences p = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor pe = p.edit();
			if (pe != null) {
				pe.putString("STATUS", s.name());
				pe.commit();
			}
		}		
	}

	/**
	 * The status is always included, while the filename and playlist ID are added only when known.
	 */
	private void broadcastError(final String filename, final String playlist_id) {
		final Intent i = new Intent();
		i.setAction( "com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.ERROR" );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name() );
		if (filename != null) {
			i.putExtra( "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename );
		}
		if (playlist_id != null) {
			i.putExtra( "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", playlist_id );
		}
		sendBroadcast( i );
	}	
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy on the worker
				// thread. The flags set here are what the worker checks once its current step
				// returns.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}			
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
	
}
