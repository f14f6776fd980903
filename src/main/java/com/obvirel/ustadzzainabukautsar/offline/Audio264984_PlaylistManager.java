/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, chosen by the intent action. A LOAD request reads a file through Playlist.PlaylistLoader.
 * An EXPAND request rebuilds the shared playlist from four string-array resources through
 * Playlist.PlaylistExpander and can save it afterwards. A SAVE request writes the shared playlist
 * to a file. The result lives in a static field read through getPlaylist, and each step's
 * PlaylistStatus is written to SharedPreferences so the static isLoading, isSaving and isExpanding
 * checks work without a service instance; outcomes go out as broadcasts, and CANCEL is acted on in
 * onStartCommand so it need not wait behind queued requests.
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

public class Audio264984_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance; LOAD and EXPAND replace it on
	 * success, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent works on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader or expander of the latest request, kept so CANCEL or onDestroy can mark it cancelled
	 * while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	public Audio264984_PlaylistManager()
	{
		super("Audio264984_PlaylistManager");
	}

	static final Playlist getPlaylist()
	{
		return(currentPlaylist);
	}

	/**
	 * Returns the parsed playlist only when the file loads and is young enough; otherwise it
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged if the
	 * loader reports cancellation or failure.
	 */
	private Playlist loadPlaylist(String filename, long max_age)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if(loader != null)
			{
			try
				{
				// The clock is read before loading, so the time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if(!loader.isCancelled() && !loader.hasFailed())
					{
					long age = (now - loader.timestamp);

					// A max_age of zero or less turns the check off. With the default of
					// 86,400,000 ms, a file stamped 25 hours earlier gives an age of 90,000,000
					// and is STALE, and a timestamp later than now gives a negative age, which is
					// also STALE.
					if(max_age > 0 && (age < 0 || age > max_age))
						{
						setStatus(PlaylistStatus.STALE);
						}
					else
						{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			catch(FileNotFoundException e)
				{
				// local file not present
				setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch(IOException e)
				{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

		return(playlist);
		}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static final PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager", Context.MODE_PRIVATE);

		if(prefs != null && prefs.contains("STATUS"))
			{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}

		return(status);
		}

	static final void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
			{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null)
				{
				return;
				}

			try
				{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				// Returning here skips the error reporting below, which every other path reaches.
				return;
				}
			catch(IOException e)
				{
				e.printStackTrace();
				}
			}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}

	/**
	 * commit writes synchronously, so a readStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager", Context.MODE_PRIVATE);

		if(prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
				{
				editor.putString("STATUS", status.name());
				editor.commit();
				}
			}
		}

	/**
	 * Every failure uses the same ERROR action, and receivers tell failures apart by the STATUS
	 * extra, so setStatus must run before this call.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name());

		if(filename != null)
			{
			broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
			}

		if(playlist_id != null)
			{
			broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
			}

		sendBroadcast(broadcast);
	}

	static final boolean isExpanding(ContextWrapper context)
	{
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving as well.
	 */
	static final boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static final boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish; otherwise a loader still running or pending is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING)
			{
			if(loader != null && (loader.isRunning() || loader.isPending()))
				{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}

		if(expander != null && (expander.isRunning() || expander.isPending()))
			{
			expander.cancel();
			}

		super.onDestroy();
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int start_id)
	{
		if(intent != null)
			{
			String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so CANCEL flags the
			// current work at once instead of waiting for earlier requests.
			if("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.action.CANCEL".equals(action))
				{
				cancelled = true;

				if(loader != null)
					{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}

				if(expander != null)
					{
					expander.cancel();
					}

				stopSelf();
				}
			}

		return(super.onStartCommand(intent, flags, start_id));
		}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
			{
			final String action = intent.getAction();

			if("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.action.LOAD".equals(action))
				{
				// LOADING is stored first so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
				long max_age = intent.getLongExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000)); // 24 hrs

				if(filename != null && !"".equals(filename))
					{
					Playlist playlist = loadPlaylist(filename, max_age);

					// A cancel flag set during the load discards the result and reports
					// CANCELLED_LOADING, even when a playlist was read.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
						{
						if(playlist != null)
							{
							if(playlist != null)
								{
								Intent broadcast = new Intent();
								broadcast.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
								}
							}
						else
							{
							// The STATUS extra carries what loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can see why nothing loaded.
							Intent broadcast = new Intent();
							broadcast.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
							}
						}
					else
						{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						}
					}
				else
					{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					}
				}
			else if("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.action.EXPAND".equals(action))
				{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// EXPAND works on the playlist left by an earlier LOAD, EXPAND or setPlaylist;
				// without one it fails with ERROR_EXPANDING and no ids.
				playlist = currentPlaylist;

				if(playlist != null)
					{
					String playlist_id = playlist.id;
					int files_id = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int names_id = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_id = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_id = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
					// A missing filename is null, not the empty string, so save can still be true;
					// savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expanded_playlist = null;

					if(cancelled)
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						}
					else if(playlist != null)
						{
						Resources res = getResources();

						if(res != null)
							{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if(expander != null)
								{
								String[] file_names = res.getStringArray(files_id);
								String[] names = res.getStringArray(names_id);
								String[] descriptions = res.getStringArray(descriptions_id);
								String[] track_types = res.getStringArray(track_types_id);
								// The expander starts from the id and title only, so these fields
								// are copied across to keep them on the expanded playlist.
								expander.creator = playlist.creator;
								expander.source = playlist.source;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expanded_playlist = expander.expand(file_names, names, descriptions, track_types).build();
								}
							}
						}

					// The status test stops a second CANCELLED_EXPANDING broadcast after the early
					// cancel branch already sent one.
					if(status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled())
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						}
					else if(expanded_playlist != null)
						{
						setStatus(PlaylistStatus.EXPANDED);

						if(expanded_playlist != null)
							{
							Intent broadcast = new Intent();
							broadcast.setAction("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast and before any
							// save, so a receiver calling getPlaylist gets the expanded one.
							currentPlaylist = expanded_playlist;
							broadcast.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
							sendBroadcast(broadcast);
							}

						if(save)
							{
							savePlaylist(expanded_playlist, filename);
							}
						}
					else if(status != PlaylistStatus.CANCELLED_EXPANDING)
						{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
						}
					}
				else
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}
				}
			else if("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.action.SAVE".equals(action))
				{
				// SAVING is set before savePlaylist checks its arguments, so onDestroy leaves the
				// loader running from the start.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
				}
			else if("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.action.CANCEL".equals(action))
				{
				// cancelling is handled in onStartCommand()
				}
			}
		}
	}
