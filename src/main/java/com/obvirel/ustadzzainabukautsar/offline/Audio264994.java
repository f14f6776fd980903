/*
 * Runs the screen for one audio playlist: it shows the tracks in a RecyclerView, drives playback
 * through a bound AudioService, and offers per-track actions such as setting a track as a system
 * sound, sharing it, showing its details and managing its cache. onCreate either builds the
 * playlist straight from resource arrays or asks Audio264994_PlaylistManager to load or expand it.
 * The manager answers with broadcasts that PlaylistManagerReceiver turns into a new playlist
 * field. onStart binds the service and registers the receivers, and onStop undoes both. When the
 * service connects, onServiceConnected reconciles the activity's playlist with the service's.
 * Shuffle and repeat choices live in shared preferences, so every read goes through getShuffleMode
 * and getRepeatMode, and changes are pushed to both playlist copies.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvirel.ustadzzainabukautsar.offline.AudioService.PlaybackState;
import com.obvirel.ustadzzainabukautsar.offline.CacheItem.CacheState;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.AdvanceReason;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.PlaylistExpander;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.PlaylistSource;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.RepeatMode;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both TrackListAdapter listeners, so
 * row taps and row context menus come back into playTrack and onCreateTrackContextMenu.
 */
public class Audio264994 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * One checker is shared by all instances; isParentReachable asks it about this activity with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * The pending pair carries a context-menu choice (1 ringtone, 2 notification, 3 alarm) and its
	 * row across permission dialogs and the system settings screen. -1 in either field means
	 * nothing is pending, and each outcome path resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * applyThemeColors overwrites both tints at the end of onCreate and again when
	 * onToolbarSwatchReady runs; primary marks active controls, secondary marks inactive
	 * indicators.
	 */
	private int primaryTint = -536870913;
	private int secondaryTint = -536870913;
	private int toolbarSwatchColor;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
	 * bindService is called. onStart checks both so it never binds twice, and onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and which groups
	 * onContextItemSelected acts on; shareMenuEnabled controls the toolbar share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick to alternate the elapsed-time label between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built during construction on the main thread, so runnables posted to it, such as the info
	 * dialog display, run on the UI thread even when posted from task callbacks.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded at creation time.
	 */
	private int lastRotation = -1;
	/**
	 * Reconciles the activity and the service once the binding completes, so seek bar, blink
	 * state, playlist and mode indicators all match the service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
			// other binder type fails this cast.
			Audio264994.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio264994.this.serviceBound = true;
			Audio264994.this.updateSeekBar();
			// If the service is already paused, the time label starts blinking at once instead of
			// waiting for the next STATE_CHANGED broadcast.
			if(Audio264994.this.audioService.getState() == PlaybackState.Paused && Audio264994.this.blinker != null) {
				Audio264994.this.blinker.start();
			}
			if(Audio264994.this.playlist != null && Audio264994.this.audioService != null) {
				Playlist servicePlaylist = Audio264994.this.audioService.getPlaylist();
				// When the service holds a non-empty playlist that matches ours, the activity
				// adopts the service's instance so both share one current index and playback
				// state. A non-matching playlist in the service is left untouched. An empty or
				// absent one is replaced by ours.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(Audio264994.this.playlist.matches(servicePlaylist)) {
						Audio264994.this.playlist = servicePlaylist;
						Audio264994.this.audioService.startIndex = 0;
						Audio264994.this.audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter)Audio264994.this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio264994.this.audioService.setPlaylist(Audio264994.this.playlist);
					Audio264994.this.audioService.startIndex = 0;
					Audio264994.this.audioService.setAutoPlay(false);
				}

				// A pending list refresh starts the first track once and then clears the flag, so
				// reconnecting does not restart playback.
				if(Audio264994.this.needsListRefresh) {
					Audio264994.this.playTrack(0);
					Audio264994.this.needsListRefresh = false;
				}
			}

			// Indicators are repainted from the stored preferences because applyThemeColors gives
			// both icons the secondary tint regardless of mode.
			Audio264994.this.updateShuffleIndicator(Audio264994.this.getShuffleMode());
			Audio264994.this.updateRepeatIndicator(Audio264994.this.getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy nulls it.
			Audio264994.this.serviceBound = false;
		}
	};
	private boolean cacheServiceBound;
	/**
	 * On connect, the cache service is asked to load this screen's cache file by name. On
	 * disconnect, the playlist loader session is dropped with the binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Audio264994.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio264994.this.cacheServiceBound = true;
			Audio264994.this.audioCacheService.requestCacheFile("Audio264994_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			Audio264994.this.cacheServiceBound = false;
			Audio264994.this.playlistLoader = null;
		}
	};
	/**
	 * Runs while playback is paused: started on the Paused state and by a paused service at
	 * connect, stopped on Preparing, Playing, Stopped and in onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if(Audio264994.this.currentTimeView != null) {
				if(Audio264994.this.blinkVisible) {
					Audio264994.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio264994.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				// blinkVisible starts false, so the first tick hides the label and flips the flag,
				// and the next tick shows it again.
				Audio264994.this.blinkVisible = !Audio264994.this.blinkVisible;
			}

		}
	});
	/**
	 * Polls the service position about once a second. It reposts itself only while the service
	 * reports isPlaying, so the loop ends on its own after pause or stop; updateSeekBar starts it
	 * again.
	 */
	private Runnable seekUpdater = new Runnable() {
		public void run() {
			if(Audio264994.this.audioService != null) {
				if(Audio264994.this.seekBar != null) {
					int position = Audio264994.this.audioService.getPosition();
					// The service returns -1 when it has no position; the label then reads 0:00
					// instead of a formatted -1.
					if(position != -1) {
						Audio264994.this.seekBar.setProgress(position);
						Audio264994.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio264994.this.seekBar.setProgress(position);
						Audio264994.this.setCurrentTime("0:00");
					}

					if(Audio264994.this.audioService.isPlaying()) {
						Audio264994.this.seekBar.postDelayed(Audio264994.this.seekUpdater, 1000L);
					}
				}

			}
		}
	};
	/**
	 * Last text given to setTrackTitle; it is saved in instance state and compared against the
	 * no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio264994.CacheSyncTask cacheSyncTask;
	/**
	 * Root view of track-info dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach
	 * its fields and scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo strings and scroll offset are the contents of dialog 2; showTrackInfo fills
	 * them, onPrepareDialog shows them, and instance state carries them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched while progress dialog 3 is open; it is parceled into
	 * instance state so a recreated activity can resume the fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * Running details fetch; the progress dialog's cancel and onDestroy cancel it with
	 * interruption.
	 */
	MetadataTask trackInfoTask;
	/**
	 * volatile, so a value written on another thread is visible to isNewHtml, which compares a
	 * stream URI against it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager; it chooses between the manager path and direct building, and it gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean needsListRefresh;
	private boolean pausedForRetain;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh toolbar item, null until onCreateOptionsMenu runs or when the refresh action is not
	 * wanted.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
	 * can expand the action view later; also saved in instance state.
	 */
	private boolean refreshProgressShown;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; after a service connect or sync it may be the same instance the
	 * service plays.
	 */
	private Playlist playlist;
	private CacheSession playlistLoader;
	private AudioCacheService audioCacheService;
	/**
	 * These view references are looked up lazily. onStop clears the seek bar and title references,
	 * and playTrack clears the title, so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Builds the share text for one item. With a title present it appends the non-empty album,
	 * artist and year in that order inside parentheses, then a space and the URI for remote items.
	 * For title "T", album "B", artist "A", no year and a local item the argument is "T (B, A)".
	 * An empty title falls back to the bare URI without the parentheses or suffix, and a null item
	 * gives an empty argument.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if(item != null) {
			title = item.title;
			if(title == null || title.length() <= 0) {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if(hasAlbum) {
						title = title + album;
						if(hasArtist) {
							title = title + ", " + artist;
						}

						if(hasYear) {
							title = title + ", " + year;
						}
					} else if(hasArtist) {
						title = title + artist;
						if(hasYear) {
							title = title + ", " + year;
						}
					} else if(hasYear) {
						title = title + year;
					}

					title = title + ")";
				}

				if(item.isRemote()) {
					if(title.length() > 0) {
						title = title + " ";
					}

					title = title + item.uri;
				}
			}
		}

		// The composed title is wrapped in the listening_to resource string, which the callers
		// then check for emptiness.
		return this.getString(R.string.listening_to, title);
	}

	/**
	 * Second permission step after canWriteSettings succeeds: it records the request in the
	 * pending fields, then either runs setAsSound at once or asks for external-storage write
	 * access and lets onRequestPermissionsResult finish.
	 */
	private void requestPermissionAndSet(final int type, int position) {
		this.pendingType = type;
		this.pendingTrackIndex = position;
		// A non-zero check result means the permission is not granted.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the platform wants an explanation, a confirm dialog comes first. OK (-1)
			// requests the permission with the pending type as request code, while Cancel (-2),
			// any other button and dismissal clear the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						switch(which) {
						case -2:
							Audio264994.this.pendingType = -1;
							Audio264994.this.pendingTrackIndex = -1;
							break;
						case -1:
							ActivityCompat.requestPermissions(Audio264994.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio264994.this.pendingType);
							break;
						default:
							Audio264994.this.pendingType = -1;
							Audio264994.this.pendingTrackIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Audio264994.this.pendingType = -1;
						Audio264994.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// The request code is the menu type, so onRequestPermissionsResult maps codes 1, 2
				// and 3 back to the requested sound kind.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// Menu type 3 becomes sound code 4 here because setAsSound and getTypeLabel use 1, 2
			// and 4, and getTypeLabel throws on 3.
			switch(type) {
			case 1:
				this.setAsSound(position, 1);
				break;
			case 2:
				this.setAsSound(position, 2);
				break;
			case 3:
				this.setAsSound(position, 4);
			}

			this.pendingType = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
	 * acceptable age in milliseconds. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.action.LOAD", null, this, Audio264994_PlaylistManager.class);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264994_playlist.json");
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		this.startService(intent);
	}

	/**
	 * info is compared by identity with AudioResult.empty(), so only that shared instance counts as
	 * "no data". The stream title goes under the track title after a blank line, and the listener
	 * and bitrate lines fill the stream section.
	 */
	private void showTrackInfo(AudioItem track, AudioResult info) {
		if(info != null && info != AudioResult.empty()) {
			String sep = System.getProperty("line.separator");
			if(info.getSongTitle().length() > 0) {
				this.trackInfoTitle = track.title + sep + sep + info.getSongTitle();
			} else {
				this.trackInfoTitle = track.title;
			}

			// A non-zero status selects the online label; each listener and bitrate value then
			// goes on its own line below.
			this.trackInfoShoutcast = info.status != 0?this.getString(R.string.metadata_status_online):this.getString(R.string.metadata_status_offline);
			this.trackInfoShoutcast = this.trackInfoShoutcast + sep + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			this.trackInfoShoutcast = this.trackInfoShoutcast + sep + this.getString(R.string.metadata_peak_listeners, info.peakListeners);
			this.trackInfoShoutcast = this.trackInfoShoutcast + sep + this.getString(R.string.metadata_max_listeners, info.maxListeners);
			this.trackInfoShoutcast = this.trackInfoShoutcast + sep + this.getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			this.trackInfoTitle = track.title;
			this.trackInfoShoutcast = "";
		}

		// Artist, album and year are cleared on every path, so dialog 2 hides those three sections
		// for tracks shown through here.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = track.description;
	}

	/**
	 * Entry point for the details-fetch listeners. It clears the running task and pending track,
	 * then posts the display to the UI thread, where the progress dialog is removed and dialog 2
	 * is shown at the top of its scroll range.
	 */
	void showTrackInfoDialog(final AudioItem track, final AudioResult info) {
		this.trackInfoTask = null;
		this.pendingTrack = null;
		if(this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				public void run() {
					Audio264994.this.removeDialog(3);
					Audio264994.this.showTrackInfo(track, info);
					Audio264994.this.trackInfoScrollY = 0;
					Audio264994.this.showingTrackInfo = true;
					Audio264994.this.showDialog(2);
					Audio264994.this.isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current icon and paints it with the primary tint; SEQUENTIAL and any other
	 * value reset the shuffle icon with the dimmed secondary tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			switch(mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Applies a shuffle mode to the activity playlist and the service playlist, repaints the
	 * indicator, stores the mode under PLAYLIST_MODE and toasts the message when there is one.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if(mode == ShuffleMode.SHUFFLE) {
				// Turning shuffle on reorders the activity playlist immediately; turning it off
				// changes only the mode field.
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// only shuffle the service copy when it isn't the playlist already shuffled above
			if(mode == ShuffleMode.SHUFFLE && (this.playlist != null?!servicePlaylist.hasSameOrder(this.playlist):true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(mode);
		// Written to the same preferences file that getShuffleMode reads, so the choice persists
		// and every later read returns it; commit writes synchronously.
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon, and both get the
	 * primary tint; OFF and unknown values get the plain icon with the secondary tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			switch(mode) {
			case OFF:
				repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Pushes a repeat mode to the service and the activity playlist, repaints the indicator,
	 * stores it under REPEAT_MODE in the shared preferences file and toasts the message if one was
	 * given.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Both buttons share one handler, so handlers must tell them apart by the which argument (-1
	 * positive, -2 negative); the cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. "Playing" counts only when the service is playing
	 * this playlist, so audio from another playlist still leaves the play button showing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && this.isPlayingThisPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null URI counts as new.
	 */
	private boolean isNewHtml(String codeString) {
		return codeString != null && !codeString.equals(this.lastBadHtml);
	}

	/**
	 * First permission step on API 23 and later: OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult continues from there, while Cancel
	 * or dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(int typeCode, int position) {
		this.pendingType = typeCode;
		this.pendingTrackIndex = position;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				switch(which) {
				case -2:
					Audio264994.this.pendingType = -1;
					Audio264994.this.pendingTrackIndex = -1;
					break;
				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
					Audio264994.this.startActivityForResult(intent, 50);
					break;
				default:
					Audio264994.this.pendingType = -1;
					Audio264994.this.pendingTrackIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Audio264994.this.pendingType = -1;
				Audio264994.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the service. When the service holds a separate matching
	 * playlist, it first carries the service's current track and playback state over, and when the
	 * service holds a non-matching playlist, it returns without touching the service.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.sync();
				if(!servicePlaylist.isSameInstance(this.playlist)) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if(current != null) {
							index = newPlaylist.indexOf(current);
							if(index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one outside the new list leaves the new playlist's own
					// current index unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = this.audioService.getState();
			}

			// Reached also when the service had no playlist, so a null service playlist simply
			// receives the new one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared Toast is created on first use and
	 * retargeted.
	 */
	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}

	}

	/**
	 * color -1 means derive the primary tint from the toolbar theme's text color, otherwise the
	 * given color is used. The secondary tint is a dimmed form of the primary when the toolbar
	 * theme resolves and equals it otherwise. Primary goes on the transport controls, title and
	 * times, and secondary goes on both mode indicators.
	 */
	private void applyThemeColors(int color) {
		if(color == -1) {
			int appBar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(appBar != 0) {
				this.primaryTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, appBar));
			}
		} else {
			this.primaryTint = color;
		}

		this.secondaryTint = this.primaryTint;
		int appBar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(appBar != 0) {
			this.secondaryTint = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, appBar), this.primaryTint);
		}

		ImageView playView = (ImageView)this.findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(this.primaryTint);
		}

		TextView timeView = (TextView)this.findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(this.primaryTint);
		}

		ImageView prevView = (ImageView)this.findViewById(R.id.prev);
		if(prevView != null) {
			prevView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)this.findViewById(R.id.next);
		if(nextView != null) {
			nextView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			shuffleView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			repeatView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView timeView2 = (TextView)this.findViewById(R.id.time_total);
		if(timeView2 != null) {
			timeView2.setTextColor(this.primaryTint);
		}

	}

	/**
	 * Validates one track for use as a system sound and, if it passes, hands it with the playlist
	 * folder and type code to SetRingtoneService. The checks run in order: external storage
	 * mounted, playlist present, index valid, not a live stream, and telephony present when the
	 * code is 1 (ringtone). Each failure shows its own long toast.
	 */
	private void setAsSound(int position, int typeCode) {
		String state = Environment.getExternalStorageState();
		if("mounted".equals(state)) {
			if(this.playlist != null) {
				AudioItem track = null;
				if(this.playlist.isValidIndex(position)) {
					track = this.playlist.getItem(position);
				}

				if(track != null) {
					if(track.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(typeCode)), Toast.LENGTH_LONG).show();
					} else if(!this.hasTelephony() && typeCode == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", typeCode);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(typeCode)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Looks the view up once and then reuses it; nothing happens if the layout lacks the view.
	 */
	private void setTotalTime(String time) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	/**
	 * Starts the row at position: it marks it current in the playlist, gives the playlist to the
	 * service and sends the play action with the track index. startService keeps the service
	 * running beyond the binding, and the activity binds only if not already bound. recyclerView
	 * must be non-null here because its adapter is read without a check.
	 */
	private void playTrack(int position) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
		AudioItem track = null;
		if(adapter != null) {
			// The track comes from the adapter, not the playlist, so nothing plays unless the
			// adapter has an item at that row.
			track = (AudioItem)adapter.getItem(position);
		}

		if(track != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Clearing the cached title view makes the next updateSeekBar pull the service's
			// now-playing text, because it sets the title only when this reference is null.
			this.trackTitleView = null;
			if(!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}

	}

	private void setCurrentTime(String time) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	/**
	 * Maps the sound codes used by setAsSound (1 ringtone, 2 notification, 4 alarm) to label text;
	 * every other code, 3 included, throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label;
		switch(type) {
		case 1:
			label = this.getString(R.string.ringtone);
			break;
		case 2:
			label = this.getString(R.string.notification_sound);
			break;
		case 4:
			label = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * The text is kept in statusText so it survives recreation and can be compared with the
	 * no_track string.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}

	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. A temporary
	 * playlist with the same path and current modes is passed through the static
	 * setCurrentPlaylist before the intent starts. The manager saves the result to the JSON file
	 * and broadcasts PLAYLIST_EXPANDED or ERROR, and the refresh action stays expanded until one
	 * of them hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio264994_PlaylistManager.class);
		PlaylistExpander pb = new PlaylistExpander(this);
		pb.path = "Audio264994/playlist_747250_245788_264994";
		pb.source = PlaylistSource.AUTOMATIC;
		pb.shuffleMode = this.getShuffleMode();
		pb.repeatMode = this.getRepeatMode();
		pb.ownerClassName = this.getClass().getName();
		Playlist temporaryPlaylist = pb.build();
		Audio264994_PlaylistManager.setCurrentPlaylist(temporaryPlaylist);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264994_track_files);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264994_track_titles);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264994_track_descriptions);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264994_track_types);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264994_playlist.json");
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	private void refreshTrackList() {
		if(this.recyclerView != null) {
			if(this.recyclerView.getAdapter() == null) {
				// The first call creates the adapter with this activity as both click and
				// context-menu listener; later calls only swap the playlist so the adapter keeps
				// its state.
				this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio264994));
			} else {
				TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// Restores the list scroll to the first fully visible row that savePosition stored
			// under listIndex, defaulting to row 0.
			SharedPreferences sharedPrefs = this.getPreferences(0);
			if(sharedPrefs != null) {
				int index = sharedPrefs.getInt("listIndex", 0);
				if(this.layoutManager != null) {
					this.layoutManager.scrollToPosition(index);
				}
			}

			if(this.needsListRefresh && this.playlist != null && this.audioService != null) {
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean samePlaylist = this.playlist.matches(servicePlaylist);
				// && binds tighter than ||, so this plays track 0 when the service is stopped, or
				// when it is paused on a different playlist; a paused service on this same
				// playlist is left alone.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}

				this.needsListRefresh = false;
			}

		}
	}

	/**
	 * The stored REPEAT_MODE wins and defaults to OFF when nothing is stored; valueOf throws if
	 * the stored text names no constant. The playlist, service and OFF fallbacks are used only if
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			mode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode using PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			mode = ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), in this activity's
	 * private preferences, plus the playlist's playback state and current index when a playlist
	 * exists.
	 */
	private void savePosition() {
		if(this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
			}

			SharedPreferences sharedPrefs = this.getPreferences(0);
			if(sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * True only when the service exists, this activity has a playlist and the service's playlist
	 * matches it.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * From API 23 changing system settings needs the user's explicit grant; earlier versions
	 * always allow it here.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only phone type 0 (none) counts as a
	 * device without a phone radio, which hides and refuses the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
		return tm == null || tm.getPhoneType() != 0;
	}

	/**
	 * Without a menu item yet, the request is stored in refreshProgressShown and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshProgressShown = false;
		} else {
			this.refreshProgressShown = true;
		}

	}

	private void hideRefreshAction() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshProgressShown = false;
	}

	/**
	 * Refinds the seek bar on every call and enables it only while the service plays this
	 * playlist. With a track loaded it sets the range from the duration, fills title and times,
	 * and starts the one-second poll when playing. It also installs a listener that seeks only on
	 * user drags and refreshes the play and pause buttons.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if(this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					// -1 from the service means unknown, shown as progress 0 and 0:00; the same
					// rule applies to the duration below.
					if(position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int duration = this.audioService.getDuration();
					if(duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}

					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.seekUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// The label follows the user's drag even when another playlist is playing,
						// but the service only seeks while it plays this playlist.
						if(fromUser && Audio264994.this.audioService != null) {
							if(Audio264994.this.isPlayingThisPlaylist()) {
								Audio264994.this.audioService.seekTo(progress);
							}

							Audio264994.this.setCurrentTime(TimeFormatter.format(progress));
						}

					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * Hands the current playlist to the manager through the static slot and asks it to save that
	 * playlist to the JSON file.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.action.SAVE", null, this, Audio264994_PlaylistManager.class);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264994_playlist.json");
		Audio264994_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Negative positions are ignored; any other row starts through playTrack.
	 */
	public void onTrackSelected(int position) {
		if(position >= 0) {
			this.playTrack(position);
			Audio264994.getEventName();
			this.getActivityTitleForAnalytics();
		}

	}

	/**
	 * Builds a row's context menu in which the group id encodes the action and the item id encodes
	 * the row, which onContextItemSelected reads back. For row 5, Share is group 4 with item id 5.
	 * The ringtone entry also requires telephony.
	 */
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if(this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem audioItem = this.playlist.getItem(index);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}

	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio264994_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from a string-array resource.
	 */
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If the grant now holds and a
	 * request is pending, the flow continues into the storage-permission step; otherwise the
	 * pending request is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingType != -1 && this.pendingTrackIndex != -1) {
					this.requestPermissionAndSet(this.pendingType, this.pendingTrackIndex);
				}
			} else {
				this.pendingType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the music-control buttons by view id.
	 */
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(this.audioService != null) {
					// Play always hands the activity's playlist to the service and starts at its
					// current index, or 0 with no playlist, so pressing play switches the service
					// to this list.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
					intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio264994.getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else {
				Intent intent;
				if(id == R.id.prev) {
					// While the service plays this list it moves the track itself. Otherwise only
					// the activity playlist's cursor moves and the rows are redrawn, without
					// starting playback.
					if(this.isPlayingThisPlaylist()) {
						intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if(this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if(id == R.id.next) {
					if(this.isPlayingThisPlaylist()) {
						intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if(this.playlist != null) {
						this.playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if(id == R.id.indicator_shuffle) {
					ShuffleMode mode = this.getShuffleMode();
					// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
					if(mode == ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
				} else if(id == R.id.indicator_repeat) {
					RepeatMode nextMode = this.getRepeatMode();
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
					// toast for each step.
					switch(nextMode) {
					case OFF:
						nextMode = RepeatMode.ONE_TRACK;
						this.setRepeatMode(nextMode, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						nextMode = RepeatMode.ALL_TRACKS;
						this.setRepeatMode(nextMode, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						nextMode = RepeatMode.OFF;
						this.setRepeatMode(nextMode, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
			}

		}
	}

	/**
	 * The item id is the row index, and an id of -1 goes straight to the superclass. Known groups
	 * return true; the default case returns the superclass result directly.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if(position != -1) {
			switch(item.getGroupId()) {
			case 1:
				// Groups 1 to 3 first secure write-settings access, then external-storage access,
				// before setAsSound runs.
				if(this.ringtoneEnabled) {
					if(this.canWriteSettings()) {
						this.requestPermissionAndSet(1, position);
					} else {
						this.requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if(this.notificationEnabled) {
					if(this.canWriteSettings()) {
						this.requestPermissionAndSet(2, position);
					} else {
						this.requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if(this.alarmEnabled) {
					if(this.canWriteSettings()) {
						this.requestPermissionAndSet(3, position);
					} else {
						this.requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if(this.shareEnabled) {
					Intent shareIntent = null;
					if(this.playlist != null) {
						AudioItem subject = this.playlist.getItem(position);
						if(subject != null) {
							String shareText = this.describeTrack(subject);
							// The share fallback names the app when the described text comes out
							// empty.
							if(shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if(this.playlist != null) {
					AudioItem infoItem = this.playlist.getItem(position);
					if(infoItem != null) {
						infoItem.type.isLiveStream();
						// The details fetch itself starts in onPrepareDialog for dialog 3, which
						// reads pendingTrack.
						this.pendingTrack = infoItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if(this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(position);
					// Download groups 11 and 12 differ only in the autoplay flag. Both skip
					// non-downloadable items and live streams, and both use the bound cache
					// service when present or an intent to AudioCacheService otherwise.
					if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.requestDownload(downloadItem.uri, false, true);
						} else {
							Intent intent2 = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", downloadItem.uri);
							intent2.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
							this.startService(intent2);
						}

						Audio264994.getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if(this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(position);
					if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.requestDownload(downloadItem.uri, false, false);
						} else {
							Intent intent3 = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent3.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", downloadItem.uri);
							intent3.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
							this.startService(intent3);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the request is dropped.
				if(this.playlist != null && this.audioCacheService != null) {
					AudioItem cancelItem = this.playlist.getItem(position);
					if(cancelItem != null) {
						this.audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			case 14:
				this.playTrack(position);
				Audio264994.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrack(position);
				Audio264994.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause (16) and stop (17) act only when the service plays this playlist and the
				// row is its current track; other rows are ignored.
				if(this.audioService != null && this.playlist != null) {
					boolean isCurrent = true;
					if(!this.playlist.matches(this.audioService.getPlaylist())) {
						isCurrent = false;
					}

					if(!this.playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}

					if(isCurrent) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent5 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent5);
					}
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null) {
					boolean isCurrent = true;
					if(!this.playlist.matches(this.audioService.getPlaylist())) {
						isCurrent = false;
					}

					if(!this.playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}

					if(isCurrent) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent7 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent7);
					}
				}
				break;
			case 18:
				// Restart seeks the current track to the start. For any row, with the cache
				// service bound, it also resets the stored progress to 0, and the rows are redrawn
				// when anything changed.
				if(this.audioService != null && this.playlist != null) {
					boolean isCurrent = true;
					if(!this.playlist.matches(this.audioService.getPlaylist())) {
						isCurrent = false;
					}

					if(!this.playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}

					boolean needToUpdate = false;
					if(isCurrent) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if(this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						}

						needToUpdate = true;
					} else if(this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						needToUpdate = true;
					}

					if(needToUpdate) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(this.playlist != null) {
					AudioItem deleteItem = this.playlist.getItem(position);
					if(deleteItem != null) {
						if(this.audioCacheService != null) {
							this.audioCacheService.deleteDownload(deleteItem.uri);
						} else {
							Intent intent11 = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent11.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", deleteItem.uri);
							this.startService(intent11);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Order matters: controls are inflated and wired first, then the list is set up, instance
	 * state is restored, and finally the playlist is built directly or requested from the manager.
	 * Theme colors come last, once all the views exist.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio264994_activity_title);
		// Inflates the shared music-controls layout into the stub and hides the stub if inflation
		// returns nothing.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton v = (ImageButton)this.findViewById(R.id.prev);
		if(v != null) {
			v.setOnClickListener(this);
		}

		v = (ImageButton)this.findViewById(R.id.next);
		if(v != null) {
			v.setOnClickListener(this);
		}

		v = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(v != null) {
			v.setOnClickListener(this);
		}

		v = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(v != null) {
			v.setOnClickListener(this);
		}

		// recyclerView is used without null checks here and in playTrack, onClick and the
		// receivers, so the layout must contain it.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(this.accentColor == -1) {
			this.accentColor = AppInfo.getAppNameResId(this);
		}

		boolean needPendingTrack = false;
		// Restores the track-info dialog state, the pending details fetch, the title text and the
		// refresh-action flags. A pending track or an open info dialog both count as needing the
		// pending track.
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingTrack != null) {
				needPendingTrack = true;
			} else if(this.showingTrackInfo) {
				needPendingTrack = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.needsListRefresh = false;
		// If the manager is not already busy, expandable playlists are loaded through it and fixed
		// ones are built directly. For loads, the maximum age is one day (86,400,000 ms) on a
		// plain start and 0 when info-dialog state was restored.
		if(!Audio264994_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264994_track_types, R.array.Audio264994_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				boolean needCheck = false;
				if(!this.showingTrackInfo && !needPendingTrack) {
					needCheck = true;
				}

				long maxAge = 0L;
				if(needCheck) {
					maxAge = 86400000L;
				} else {
					maxAge = 0L;
				}

				this.loadPlaylist(maxAge);
			} else {
				PlaylistExpander pb = new PlaylistExpander(this);
				pb.path = "Audio264994/playlist_747250_245788_264994";
				pb = pb.fromResources(this, R.array.Audio264994_track_files, R.array.Audio264994_track_titles, R.array.Audio264994_track_descriptions, R.array.Audio264994_track_types);
				pb.source = PlaylistSource.AUTOMATIC;
				pb.shuffleMode = this.getShuffleMode();
				pb.repeatMode = this.getRepeatMode();
				pb.ownerClassName = this.getClass().getName();
				this.playlist = pb.build();
				this.refreshTrackList();
			}
		} else {
			// While the manager is busy, a fresh start only recomputes the expandable flags and
			// shows refresh progress if an expansion is running; the playlist then arrives by
			// broadcast.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264994_track_types, R.array.Audio264994_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if(Audio264994_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// Makes the volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentWrapper = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentWrapper);
		WindowManager wm = (WindowManager)this.getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			this.lastRotation = display.getRotation();
		}

		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track details, and its view is kept for onPrepareDialog; OK and cancel both
	 * clear showingTrackInfo. Dialog 3 is the indeterminate progress dialog shown while details
	 * load.
	 */
	protected Dialog onCreateDialog(int id) {
		Object dialog;
		switch(id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Audio264994.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Audio264994.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes dialog 3, so a fresh
			// instance is created for the next request.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(Audio264994.this.trackInfoTask != null) {
						Audio264994.this.trackInfoTask.cancel(true);
						Audio264994.this.trackInfoTask = null;
						Audio264994.this.pendingTrack = null;
						Audio264994.this.removeDialog(3);
					}

				}
			});
			return progressDialog;
		default:
			dialog = super.onCreateDialog(id);
		}

		return (Dialog)dialog;
	}

	/**
	 * Share is forced onto the toolbar when enabled. Refresh stays only while the playlist is
	 * expandable, and a refresh requested before the menu existed is replayed here.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if(this.shareMenuEnabled) {
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(2);
				if(shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.refreshProgressShown) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the details fetch and the blinker and drops the service reference; unbinding already
	 * happened in onStop.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrack = null;
		if(this.blinker != null) {
			this.blinker.stop();
		}
		this.audioService = null;
	}

	/**
	 * Handles toolbar items. The shuffle entries set the mode but report unhandled, so the
	 * superclass also receives them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			this.savePosition();
			this.expandPlaylist();
			Audio264994.getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			String shareText = "";
			// Share prefers the service's now-playing text, unless it is the no_track string,
			// followed by the remote URI. With no loaded track it describes the playlist's current
			// item, and when both are empty it falls back to the app name.
			if(this.audioService != null && this.audioService.hasTrack()) {
				String trackTitle = this.audioService.getNowPlayingText();
				if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, trackTitle);
				}

				AudioItem audioItem = this.audioService.getCurrentItem();
				if(audioItem != null && audioItem.isRemote()) {
					if(shareText.length() > 0) {
						shareText = shareText + " ";
					}

					shareText = shareText + audioItem.uri;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem audioItem1 = this.playlist.getCurrentItem();
				shareText = this.describeTrack(audioItem1);
			}

			if(shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if(this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(stopIntent);
			}

			handled = true;
		}

		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Saves the scroll position and playback summary every time the screen leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();
		this.savePosition();
		this.pausedForRetain = false;
	}

	/**
	 * For dialog 2, each section's heading, divider and text are shown only when its text is
	 * non-empty. For dialog 3, the details fetch for pendingTrack is started.
	 */
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView v = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(v != null) {
					if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						v.setText(this.trackInfoTitle);
					} else {
						v.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingLabel = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeadingLabel != null) {
						artistHeadingLabel.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeadingLabel != null) {
						artistHeadingLabel.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeadingLabel = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeadingLabel != null) {
						albumHeadingLabel.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeadingLabel != null) {
						albumHeadingLabel.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeadingLabel = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeadingLabel != null) {
						yearHeadingLabel.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeadingLabel != null) {
						yearHeadingLabel.setVisibility(View.GONE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeadingLabel != null) {
						shoutcastHeadingLabel.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeadingLabel != null) {
						shoutcastHeadingLabel.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingLabel = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeadingLabel != null) {
						descriptionHeadingLabel.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll restore is posted so it runs after the dialog has laid
							// out its content.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, Audio264994.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeadingLabel != null) {
						descriptionHeadingLabel.setVisibility(View.GONE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			final AudioItem item = this.pendingTrack;
			if(item != null) {
				// Live streams fetch online metadata unless their URI equals lastBadHtml, in which
				// case the dialog opens at once with the shared empty result.
				if(item.type.isLiveStream()) {
					if(this.isNewHtml(item.uri)) {
						this.pendingTrack = item;
						OnlineMetadataTask.LoadListener metadataListener = new Audio264994MetadataListener(this, item);
						OnlineMetadataTask fetchTask = new OnlineMetadataTask(metadataListener);
						this.trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					} else {
						this.showTrackInfoDialog(item, AudioResult.empty());
					}
				} else {
					this.pendingTrack = item;
					TrackInfoListener tagListener = new Audio264994TrackInfoListener(this, item);

					// Bundled assets are opened through the asset manager with the playlist folder
					// prepended, for example folder "music" and URI "a.mp3" give "music/a.mp3".
					// Other items pass their URI string to the tag reader.
					if(item.isAsset()) {
						FileInfoTask assetTask = new FileInfoTask(tagListener);
						this.trackInfoTask = assetTask;

						try {
							String infoStr = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							if(folder != null && !"".equals(folder)) {
								infoStr = folder + "/" + infoStr;
							}

							AssetFileDescriptor fd = this.getAssets().openFd(infoStr);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrack = null;
							if(this.uiHandler != null) {
								this.uiHandler.post(new Audio264994ShowInfoTask(this, item));
							}
						}
					} else {
						FileInfoTask remoteTask = new FileInfoTask(tagListener);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else if(this.uiHandler != null) {
				this.uiHandler.post(new Audio264994ErrorTask(this));
			}
		}

	}

	/**
	 * Checks the radio entries in the shuffle and repeat submenus that match the stored modes
	 * before the menu opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu shuffleSubmenu = item.getSubMenu();
			if(shuffleSubmenu != null) {
				ShuffleMode shuffleMode = this.getShuffleMode();
				MenuItem menuItem = shuffleSubmenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {
				RepeatMode repeatMode = this.getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch(repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					resId = R.id.repeat_mode_off;
				}

				MenuItem menuItem = submenu.findItem(resId);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes equal menu types 1 to 3, and grant result 0 means granted. Denial or an empty
	 * result does nothing, and the pending request is cleared on every path, including codes
	 * passed to the superclass.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsSound(this.pendingTrackIndex, 1);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsSound(this.pendingTrackIndex, 2);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsSound(this.pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, an EXPANDED manager status triggers a new expansion and a SAVED
	 * status triggers a load with a one-day maximum age.
	 */
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus plStatus = Audio264994_PlaylistManager.getStatus(this);
			if(plStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(plStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept for a configuration change before delegating.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		this.pausedForRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves track-info and refresh state for recreation. The scroll offset is written only while
	 * dialog 2 is showing, so otherwise a restore reads the default 0.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(this.pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshProgressShown);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the playback service, creating it if needed, and registers the service, ringtone and
	 * playlist-manager receivers. Each step is guarded so a repeated onStart does not bind or
	 * register twice, and the seek bar is refreshed last.
	 */
	protected void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		if(!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent iReceiver = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this, AudioService.class);
			iReceiver.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
			this.bindService(iReceiver, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if(this.audioReceiver == null) {
			IntentFilter iReceiver1 = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
			iReceiver1.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iReceiver1.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
			iReceiver1.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
			iReceiver1.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");
			iReceiver1.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if(this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, iReceiver1);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter iReceiver2 = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
			iReceiver2.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
			iReceiver2.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, iReceiver2);
			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter iReceiver3 = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iReceiver3.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iReceiver3.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iReceiver3.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iReceiver3.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.ERROR");
			iReceiver3.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, iReceiver3);
			}
		}

		this.updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds, unregisters all three receivers and drops cached views. An in-progress binding is
	 * unbound too, because bindService already registered the connection.
	 */
	protected void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Audio264994_PlaylistManager.isSaving(this)) {
			this.savePlaylistState();
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if(this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if(this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	/**
	 * swatchColor -1 means no swatch, leaving the controls background unchanged. textColor goes to
	 * applyThemeColors, where -1 again means use the theme.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if(swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		this.applyThemeColors(textColor);
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Background pass that brings cache records in line with storage and playback. Cached entries
	 * whose file is gone are unmarked, queued downloads are re-requested, and playing or streaming
	 * marks move to the track the service is really on. The result is true when any record
	 * changed. activity must be assigned before execute, since both callbacks dereference it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio264994 activity;

		protected final Object doInBackground(Object... args) {
			boolean result = false;
			if(this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean storageReadable = CacheSettings.isAvailable();
				boolean storageWritable = CacheSettings.isAvailable();
				if(this.activity.audioService != null) {
					boolean isPlayingPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					// Without this playlist in the service, the current item is AudioItem.empty()
					// and the per-item track comparison uses it.
					if(isPlayingPlaylist) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = this.activity.playlist.size();

					for(int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean sameTrack = item.isSameTrack(currentItem);
							if(this.activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if(cacheItem.cached) {
									// a cached entry stays valid only if storage is readable and its file still exists
									boolean fileFound = storageReadable && this.activity.audioCacheService != null && uri != null && uri.length() > 0 && (new File(this.activity.audioCacheService.getPath(uri))).exists();
									if(!fileFound) {
										this.activity.audioCacheService.setCached(uri, false);
										result = true;
									}
								}

								CacheState status = cacheItem.state;
								// Queued entries are re-requested without autoplay, but only for
								// downloadable non-stream items.
								if(storageWritable && status == CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if(status == CacheState.PLAYING || status == CacheState.STREAMING) {
									if(!isPlayingPlaylist || !sameTrack) {
										this.activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// mirror the service state; a stopped service leaves it as set above.
							if(isPlayingPlaylist && sameTrack) {
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
										result = true;
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
										result = true;
									}
								} else if(this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// With no playback service, only the file-existence check runs.
					int count = this.activity.playlist.size();

					for(int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(this.activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if(cacheItem.cached) {
									boolean fileFound = storageReadable && this.activity.audioCacheService != null && uri != null && uri.length() > 0 && (new File(this.activity.audioCacheService.getPath(uri))).exists();
									if(!fileFound) {
										this.activity.audioCacheService.setCached(uri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			} else if(this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}

			return new Boolean(result);
		}

		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when the pass changed something and was not cancelled.
		 */
		protected final void onPostExecute(Object resultObject) {
			Boolean result = (Boolean)resultObject;
			if(!this.isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlist-manager broadcasts: a loaded or expanded playlist replaces the activity's,
	 * a missing saved playlist triggers expansion, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares against the old list; a
				// service with no playlist also counts as playing it.
				boolean isPlayingPlaylist = Audio264994.this.audioService != null && (Audio264994.this.audioService.getPlaylist() == null || Audio264994.this.audioService.getPlaylist().matches(Audio264994.this.playlist));
				Playlist.RepeatMode repeatMode = Audio264994.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio264994.this.getShuffleMode();
				Playlist tempPlaylist = Audio264994_PlaylistManager.getCurrentPlaylist();
				if(tempPlaylist != null) {
					Audio264994.this.playlist = tempPlaylist;
					// Stored modes override the ones in the loaded file, so the user's last choice
					// wins.
					Audio264994.this.playlist.repeatMode = repeatMode;
					Audio264994.this.playlist.shuffleMode = shuffleMode;
					Audio264994.this.syncPlaylist(Audio264994.this.playlist);
					Audio264994.this.refreshTrackList();
					Audio264994.this.updateShuffleIndicator(Audio264994.this.getShuffleMode());
					Audio264994.this.updateRepeatIndicator(Audio264994.this.getRepeatMode());
					// Loaded playlists are saved back at once. The expanded branch below skips
					// this because expandPlaylist asked the manager to save after expanding.
					Audio264994.this.savePlaylistState();
					if(isPlayingPlaylist) {
						Audio264994.this.audioService.setPlaylist(Audio264994.this.playlist);
						Audio264994.this.audioService.startIndex = 0;
					}

					Audio264994.this.updateSeekBar();
					if(Audio264994.this.audioService != null && Audio264994.this.isPlayingThisPlaylist() && Audio264994.this.audioService.getState() == PlaybackState.Paused) {
						if(Audio264994.this.blinker != null) {
							Audio264994.this.blinker.start();
						}
					}
				}
			} else if("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio264994.this.expandPlaylist();
			} else if("com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingPlaylist = Audio264994.this.audioService != null && (Audio264994.this.audioService.getPlaylist() == null || Audio264994.this.audioService.getPlaylist().matches(Audio264994.this.playlist));
				Playlist.RepeatMode repeatMode = Audio264994.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio264994.this.getShuffleMode();
				Playlist tempPlaylist = Audio264994_PlaylistManager.getCurrentPlaylist();
				if(tempPlaylist != null) {
					Audio264994.this.playlist = tempPlaylist;
					Audio264994.this.playlist.repeatMode = repeatMode;
					Audio264994.this.playlist.shuffleMode = shuffleMode;
					Audio264994.this.syncPlaylist(Audio264994.this.playlist);
					Audio264994.this.refreshTrackList();
					Audio264994.this.updateShuffleIndicator(Audio264994.this.getShuffleMode());
					Audio264994.this.updateRepeatIndicator(Audio264994.this.getRepeatMode());
					if(isPlayingPlaylist) {
						Audio264994.this.audioService.setPlaylist(Audio264994.this.playlist);
						Audio264994.this.audioService.startIndex = 0;
					}
				}

				Audio264994.this.hideRefreshAction();
			} else if(!"com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.obvirel.ustadzzainabukautsar.offline.Audio264994.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
					case ERROR_EXPANDING:
						Audio264994.this.hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action)) {
				;
			}

		}
	}

	/**
	 * Follows service broadcasts, but only while the service plays this playlist; everything else
	 * is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Audio264994.this.isPlayingThisPlaylist()) {
				int position;
				if("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
					intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
					PlaybackState state = PlaybackState.valueOf(stateName);
					// Preparing shows the now-playing text and resets the time, Playing reruns
					// updateSeekBar, Paused starts the time label blinking, and Stopped resets
					// progress and blanks the title unless it already reads no_track.
					switch(state) {
					case Preparing:
						if(Audio264994.this.audioService != null) {
							Audio264994.this.setTrackTitle(Audio264994.this.audioService.getNowPlayingText());
						}

						Audio264994.this.updatePlayPauseButtons(true);
						if(Audio264994.this.blinker != null && Audio264994.this.currentTimeView != null) {
							Audio264994.this.blinker.stop();
							Audio264994.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						if(Audio264994.this.seekBar != null) {
							Audio264994.this.seekBar.setProgress(0);
						}

						Audio264994.this.setCurrentTime("0:00");
						break;
					case Playing:
						Audio264994.this.updateSeekBar();
						Audio264994.this.updatePlayPauseButtons(true);
						if(Audio264994.this.blinker != null && Audio264994.this.currentTimeView != null) {
							Audio264994.this.blinker.stop();
							Audio264994.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						Audio264994.this.updatePlayPauseButtons(false);
						if(Audio264994.this.blinker != null) {
							Audio264994.this.blinker.start();
						}
						break;
					case Stopped:
						if(Audio264994.this.seekBar == null) {
							Audio264994.this.seekBar = (SeekBar)Audio264994.this.findViewById(R.id.seekbar);
						}

						if(Audio264994.this.seekBar != null) {
							Audio264994.this.seekBar.setProgress(0);
						}

						Audio264994.this.setCurrentTime("0:00");
						Audio264994.this.updatePlayPauseButtons(false);
						if(Audio264994.this.blinker != null && Audio264994.this.currentTimeView != null) {
							Audio264994.this.blinker.stop();
							Audio264994.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						if(Audio264994.this.statusText != null && !Audio264994.this.statusText.equals(Audio264994.this.getString(R.string.no_track))) {
							Audio264994.this.setTrackTitle("");
						}
						break;
					default:
						break;
					}

					// Rows are redrawn after every state change so the per-row status follows the
					// service.
					RecyclerView.Adapter adapter = Audio264994.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
					if(Audio264994.this.seekBar != null) {
						position = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
						Audio264994.this.seekBar.setProgress(position);
						Audio264994.this.setCurrentTime(TimeFormatter.format(position));
					}
				} else if("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. Non-empty text arriving while the service is
					// stopped, with a title other than no_track, blanks the title.
					if(text != null && text.length() != 0) {
						if(Audio264994.this.audioService != null && Audio264994.this.audioService.getState() == PlaybackState.Stopped && Audio264994.this.statusText != null && !Audio264994.this.statusText.equals(Audio264994.this.getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = Audio264994.this.getString(R.string.no_track);
					}

					Audio264994.this.setTrackTitle(text);
				} else if(!"com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action) && "com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
					if(message != null) {
						Audio264994.this.setTrackTitle(message);
					}
				}
			}

		}
	}
}
