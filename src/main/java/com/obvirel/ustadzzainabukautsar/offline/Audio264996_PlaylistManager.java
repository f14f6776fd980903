/*
 * A background intent service that loads, expands and saves a playlist one request at a time,
 * reporting each outcome as a broadcast and recording its progress in shared preferences. The
 * intent action picks the work: load from a file, expand the current playlist from string-array
 * resources, or save the current playlist to a file. A cancel request is handled on the calling
 * thread, so it can stop work already underway. The result of a load or expand is kept in a static
 * field that outlives each service instance, and a later expand or save reads it from there.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio264996_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PLAYLIST_MANAGER_PREFERENCES
		= "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and save so that a cancel request reaches the loader currently in
	 * use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value persisted by setStatus; UNKNOWN until the first call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;
	
	public Audio264996_PlaylistManager()
	{
		// The name given to IntentService names its worker thread.
		super(Audio264996_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Always carries the current status name, so a receiver can tell which stage failed; filename
	 * and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String id)
	{		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while onHandleIntent is still busy with an earlier request. The cancel
			// intent is still passed on and queued, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				// A null or empty name fails at once, without creating a loader.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}					
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any of the three cancel signals turns a finished load into CANCELLED_LOADING,
				// even if a playlist was read.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result means the file was stale, missing, unreadable or the loader
				// failed; the not-loaded broadcast carries the status so receivers can tell these
				// cases apart.
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}					
				}
				else
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(
							EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole expand works on the same source, even if the
				// static field is replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
				int filesResId
					= intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
				final int titlesResId
					= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId
					= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId
					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding
					= (!"".equals(filename)) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else 
				{
					if (sourcePlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before expanding so that onStartCommand and
							// onDestroy can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null)
							{
								final String[] files =
									resources.getStringArray(filesResId);
								final String[] titles =
									resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's metadata; only
								// the track data comes from the resource arrays.
								expander.annotation = sourcePlaylist.annotation;
								expander.creator = sourcePlaylist.creator;
								expander.info = sourcePlaylist.info;
								expander.image = sourcePlaylist.image;
								playlist = expander.expand(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
				}
				// Cancellation is checked before the null result, so a cancelled expand reports
				// CANCELLED_EXPANDING even when it produced a playlist.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);					
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
                    // Saving runs on the same worker thread after the expanded broadcast, so
                    // receivers see EXPANDED before SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
					{
					    savePlaylist(playlist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename
					= intent.getStringExtra(EXTRA_FILENAME);				
				// Saves whatever the shared field holds; if no playlist was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);				
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Load playlist from file
	 * @param filename	file name of playlist file
	 * @param maxAgeMillisecs maximum age of file in milliseconds
	 * @return	playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Returns null unless the file loads without cancellation or failure and is fresh enough;
		// the status records which case happened.
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
		{
			return playlist;
		}
		try
		{
			// Age is measured from when this request started, not from when loading finished.
			final long loadStartTime = System.currentTimeMillis(); 
			loader.load(this, filename);
			if (!(loader.isCancelled() || loader.hasFailed()))
			{
				// Example: a start time of 90,000,000 and a file timestamp of 0 give an age of
				// 90,000,000 ms, above the default 86,400,000, so the result is STALE. A max age
				// of zero or less skips the age test; a negative age (a timestamp after the start)
				// counts as STALE.
				final long fileAge = loadStartTime - loader.timestamp;
				if ((maxAgeMillisecs <= 0)
					|| ((fileAge >= 0) && (fileAge <= maxAgeMillisecs)))
				{
					playlist = loader.read(this); 
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}					
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * 
	 * @param filename	file name of playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or a null or empty filename fails before a loader is created, with an
		// error broadcast.
		final boolean error
			= (playlist== null) || (filename == null)
			|| "".equals(filename);
		if (!error)
		{
			setStatus(PlaylistStatus.SAVING);
		}
		else
		{
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		    return;
		}
		// This loader wraps the playlist to write it out and replaces any loading loader in the
		// field; onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);				
			// SAVED is recorded only after save returns without an exception.
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);				
		}
		catch (IOException e)
		{
			e.printStackTrace();			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	

	/**
	 * commit writes synchronously, so once this returns, getStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences preferences
			= getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
					MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor preferenceEditor
				= preferences.edit();
			if (preferenceEditor != null)
			{
				preferenceEditor.putString(PREF_STATUS, status.name());
				preferenceEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status, so it works without a running service; with no stored value it
	 * returns UNKNOWN. A stored string that names no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus statusLocal = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences
			= context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
					MODE_PRIVATE);		
		if ((preferences != null) && (preferences.contains(PREF_STATUS)))
		{
			statusLocal
				= PlaylistStatus.valueOf(preferences.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusLocal;
	}
	
	/**
	 * Returns the playlist from the last successful load or expand, or whatever setCurrentPlaylist
	 * stored, possibly null.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * An expansion also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * An expansion also counts as saving here.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onDestroy()
	{	
		// The loader is cancelled only while it runs or waits, and only when the status is not
		// SAVING, so a save in progress is not marked cancelled. The expander is cancelled under
		// the same running-or-pending test.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null)
				&& (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
}
