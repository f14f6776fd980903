/*
 * Shows one audio playlist with play, pause, seek, skip, shuffle and repeat controls, plus
 * per-track actions: track info, setting a track as ringtone, notification or alarm sound,
 * sharing, and cache operations. Playback runs in a bound AudioService. onStart binds it and
 * registers three broadcast receivers, and onStop unbinds it and unregisters them. The activity
 * sends commands to the service as start intents and updates its controls from the service's
 * broadcasts. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio264993_PlaylistManager, with results arriving through
 * PlaylistManagerReceiver. Shuffle and repeat modes are stored in a shared preferences file that
 * is read back as the source of truth.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.obvirel.ustadzzainabukautsar.offline.Playlist.PlaylistExpander;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.PlaylistSource;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.RepeatMode;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.ShuffleMode;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.AdvanceReason;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and it receives track taps and
 * context-menu requests from TrackListAdapter through onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Audio264993 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameResId, and the share
	 * paths use it to put the app name into the fallback text.
	 */
	int appThemeId = -1;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A bgColor of -1 means the swatch has no background colour, so the control bar keeps its
		// current colour and only the text colour is applied.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		// applyThemeColors treats -1 as "use the toolbar theme's text colour", so a missing swatch
		// text colour falls back to the theme.
		applyThemeColors(textColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static boolean autoPlayEnabled = true;

	/**
	 * Request codes for the three sound-setting flows. They are stored in pendingRequestCode,
	 * passed to requestPermissions, and mapped back to RingtoneManager types in
	 * onRequestPermissionsResult and handleStoragePermission.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

	private int toolbarColor;

	/**
	 * These two fields hold a sound-setting request while a permission dialog or the system
	 * settings screen is open; -1 means nothing is pending. Despite its name, pendingSoundType
	 * holds the track position (the context-menu item id) that is later passed to setAsSound.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private Toast statusToast = null;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;

	/**
	 * Initial colours only; applyThemeColors replaces both during onCreate and again when a
	 * toolbar swatch arrives.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconTint = 0xDFFFFFFF;

	// Service binding
	private boolean serviceBound = false;
	/**
	 * True from bindService until the binding is released in onStop. onStop unbinds when either
	 * flag is set, so a bind that has not connected yet is also released, and onStart checks both
	 * flags to avoid binding twice.
	 */
	private boolean serviceStarting = false;
	/**
	 * On connect this hands the activity's playlist to the service or adopts the service's own
	 * list, then refreshes the seek bar and the shuffle and repeat indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object; the cast assumes the service
			// returns a ServiceBinder.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			// Called here because the seek bar setup needs audioService, which is null until this
			// callback runs.
			setupSeekBar();

			// Blink the time while the player is paused
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			// Reconciles the two playlists. If the service already holds a non-empty list that
			// matches this screen's list, the activity adopts the service's instance so both share
			// one current index and state. If the service holds nothing, the activity's list is
			// handed over. A non-empty but different service list is left untouched.
			if (Audio264993.this.playlist != null && audioService != null) {
				Playlist liveList = audioService.getPlaylist();
				if (liveList != null && liveList.size() != 0) {
					if (Audio264993.this.playlist.matches(liveList)) {
						Audio264993.this.playlist = liveList;
						// Resets the service's start index and turns its auto play off, so
						// adopting the list does not change what the service is doing.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(liveList);
						}
					}
				} else {
					audioService.setPlaylist(Audio264993.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Plays the first track once, then clears the flag so a later reconnection does
				// not start playback again.
				if (expandOnResume) {
					playTrack(0);
					expandOnResume = false;
				}
			}
			// Indicators reflect the persisted preferences rather than the playlist objects,
			// because both getters read the preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// Same binder pattern as the audio connection. Once connected, the cache service is
			// asked to use this screen's own cache file name.
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.requestCacheFile("Audio264993_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops any cache session that was pending against the lost service.
			pendingTask = null;
		}
	};

	private CacheSession pendingTask;

	/**
	 * Besides updating the view, this records the text in statusText, which is saved across
	 * recreation and compared with the no_track string when playback stops. The view is looked up
	 * lazily because onStop nulls it.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Lazy lookup; the view reference is cached after the first successful find.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Each BlinkTimer tick flips blinkState and shows or hides the current-time view, so the
	 * paused position flashes. Ticks do nothing while the view has not been found yet.
	 */
	private boolean blinkState = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Besides stopping the timer, this forces the view visible so the time is never left hidden in
	 * the middle of a blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-posts itself every 1000 ms for as long as the service reports playing, so the loop ends
	 * by itself on pause or stop. A position of -1 means the service has no position, and "0:00"
	 * is shown instead.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int current = audioService.getPosition();
				if (current != -1) {
					seekBar.setProgress(current);
					setCurrentTimeText(TimeFormatter.format(current));
				} else {
					seekBar.setProgress(current);
					setCurrentTimeText("0:00"); //$NON-NLS-1$
				}

				// Auto-update every second while playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Builds "audio_event" from "Audio" lower-cased plus the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Builds the share sentence for one track. A non-empty title gets the available artist, album
	 * and year appended in parentheses and separated by commas. For example, title "Talk" with
	 * only album "Vol 2" gives "Talk (Vol 2)". Remote items also get a space and their uri. An
	 * empty title falls back to the uri alone, or to "". The result is always wrapped in
	 * R.string.listening_to.
	 */
	private String getShareText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the fields that are present go into the parentheses; the nested branches
				// make sure no leading or double comma appears.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// Remote tracks have their uri appended so the recipient can reach the stream.
				// text is non-empty at this point because the title was non-empty.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				// With no usable title, the uri alone becomes the text and no detail parentheses
				// are added.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this screen's playlist to the service first, replacing
					// whatever it was playing, then requests the list's current index (0 when
					// there is no playlist).
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list it moves the track itself. Otherwise only
				// the local cursor moves and the list is redrawn to show the new current row; no
				// playback starts.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as prev. The local path advances with MANUAL as the reason, so the
				// playlist's advance rules apply to the cursor.
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Two-state toggle: SEQUENTIAL goes to SHUFFLE, and any other value goes to
				// SEQUENTIAL.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Applies the shuffle mode to both the activity's list and the service's list, then persists
	 * it. The service list is reshuffled only when its order differs from the freshly shuffled
	 * local list. When both fields point to the same instance, which happens after
	 * onServiceConnected adopts the service list, it is therefore not shuffled a second time.
	 */
	private void setPlaylistMode(ShuffleMode newMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist liveList = null;
		if (audioService != null) {
			liveList = audioService.getPlaylist();
		}
		if (liveList != null) {
			liveList.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!liveList.hasSameOrder(playlist)) {
						liveList.shuffle();
					}
				} else {
					liveList.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		// This preferences file is the one getShuffleMode and getRepeatMode read. commit() writes
		// synchronously, so the next getter call sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		// Menu-driven changes pass null, so they update silently without a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Pushes the repeat mode to the service, the local list, the indicator and the preferences. It
	 * does not need the service or the playlist to exist.
	 */
	private void setRepeatMode(RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The active SHUFFLE state is tinted with accentColor and keeps whatever drawable the view
	 * already has. SEQUENTIAL and any other value reset the icon and use the dimmer iconTint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the accent
	 * colour, while OFF and unknown values use iconTint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reuses one Toast instance so rapid mode changes replace the visible text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * The pause button shows only when the service is playing this screen's playlist. Playback of
	 * another list therefore still shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Both are set in onCreate. recyclerView is used without null checks elsewhere, so the
	 * audio_main layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Created with the activity on the main thread, so the runnables posted through it, such as
	 * those from showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio"; //$NON-NLS-1$
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio264993_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio264993_activity_title);

		// Inflates the control bar into the stub. With NO_ID, the inflated root keeps the id from
		// its own layout instead of taking the stub's id.
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null) {
		    controlStub.setLayoutResource(R.layout.music_controls);
		    controlStub.setInflatedId(View.NO_ID);
		    View controlView = controlStub.inflate();
		    if (controlView == null) {
		    	controlStub.setVisibility(View.GONE);
		    }
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track-info dialog or fetch is being restored. The playlist load then
		// uses a max age of 0 instead of a day.
		boolean showPopupImmediately = false;

		if (appThemeId == -1) {
			appThemeId = AppInfo.getAppNameResId(this);
		}

		// Restores the track-info dialog state, the status text and the refresh-action flags saved
		// by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			trackInfoPendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			showPopupImmediately = showingTrackInfo || trackInfoPendingItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Cleared on every create, so auto-play of the first track never carries over from a
		// previous instance.
		expandOnResume = false;

		// Starts new playlist work only when the manager is not already loading or expanding. An
		// expandable list is loaded from its saved file with a max age of 1000*60*60*24 =
		// 86,400,000 ms, one day. A fixed list is built synchronously from the four resource
		// arrays and shown at once.
		if (!Audio264993_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio264993_track_types, R.array.Audio264993_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !showPopupImmediately ? (long) 1000 * 60 * 60 * 24 : 0);
			} else {
				// Non-expandable path: the whole playlist comes from the track resource arrays and
				// is tagged with the current persisted modes and this class as owner.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio264993/playlist_747250_245788_264993";
				PlaylistExpander tracks = expander.fromResources(this, R.array.Audio264993_track_files,
						R.array.Audio264993_track_titles, R.array.Audio264993_track_descriptions,
						R.array.Audio264993_track_types);
				tracks.source = PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// The manager is already busy, for example for a previous instance. No new request is
			// sent: a fresh start recomputes the flags, and the refresh spinner is shown while an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio264993_track_types, R.array.Audio264993_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio264993_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Applies the theme-derived colours now; onToolbarSwatchReady may replace them later with
		// swatch colours.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-reads the player type setting each time the screen becomes visible.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed. The START action and the
		// PLAYER_TYPE extra travel with the bind intent.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent audioIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets it back to null, so every registration is paired with one unregistration.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the service connects, so the seek bar usually starts disabled;
		// onServiceConnected calls it again once audioService is set.
		setupSeekBar();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Maps the permission request code back to a RingtoneManager type and applies it to the
		// stored track position, but only when the first result is granted. The pending fields are
		// cleared afterwards whatever the outcome, including for unrelated codes.
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSION_REQUEST_SET_ALARM_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * The Playlist object is passed through a static setter on the manager instead of the intent;
	 * the intent carries only the action and the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.action.SAVE", null, this, Audio264993_PlaylistManager.class);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264993_playlist.json"); //$NON-NLS-1$
		Audio264993_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved playlist file. The result comes back as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long timeIntervalMilliseconds) {
		Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.action.LOAD", null, this, Audio264993_PlaylistManager.class);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264993_playlist.json"); //$NON-NLS-1$

		// A saved playlist older than this is treated as stale
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", timeIntervalMilliseconds);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist that carries path, source, modes and owner, and puts the
	 * four resource array ids into extras for the manager to build the tracks.
	 * SAVE_AFTER_EXPANDING is set, and the refresh spinner stays up until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives. The application context keeps the intent independent of this
	 * activity.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio264993_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio264993/playlist_747250_245788_264993";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio264993_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio264993_track_files);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio264993_track_titles);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio264993_track_descriptions);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio264993_track_types);
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264993_playlist.json"); //$NON-NLS-1$
		intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Moves the local cursor, then plays only if the adapter has an item at that index and the
	 * service reference exists. trackTitleView is nulled so that setupSeekBar, which sets the
	 * title only when that field is null, reloads the title from the service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (listAdapter != null) {
			selectedItem = (AudioItem) listAdapter.getItem(index);
		}
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", index);
				startService(playIntent);
				trackTitleView = null;
				// Without a live binding, the play intent is also used to bind, and the seek bar
				// is then set up in onServiceConnected instead of here.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					setupSeekBar();
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call because onStop nulls it. It is enabled only while
	 * the service plays this playlist, with max set to the service duration. A position or
	 * duration of -1 displays as "0:00", and the progress loop starts one second later if playback
	 * is running.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int current = audioService.getPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00"); //$NON-NLS-1$
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00"); //$NON-NLS-1$
					}
					// Auto-update every second while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only when this playlist is the one playing. In every
				// case the current-time label follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Gate used across the screen: true only when both the service and the playlist exist and the
	 * service's list matches this one.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist liveList = audioService.getPlaylist();
			return playlist.matches(liveList);
		}
		return false;
	}

	/**
	 * True only for a non-empty uri whose cache path from the cache service exists on disk; false
	 * while the cache service is unbound.
	 */
	private boolean isCacheFilePresent(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Installs a newly loaded list in the service while keeping the playing position. Callers have
	 * already assigned newList to the playlist field. When the service list is a different
	 * instance that does not match newList, nothing changes. Otherwise the index is kept if it
	 * still points at the playing item, or else newList is searched by item and then by uri.
	 */
	private void syncPlaylistWithService(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist liveList = audioService.getPlaylist();
			if (liveList != null) {
				Playlist.sync();
				// When the service already holds this same instance, index carrying is skipped and
				// only the playback state is copied below.
				if (!liveList.isSameInstance(playlist)) {
					if (!liveList.matches(newList)) {
						return;
					}
					int playIndex = liveList.getCurrentIndex();
					// Example: the service plays the item with uri X, and the old list's index no
					// longer points to it. If newList has no equal item but holds uri X at index
					// 5, playIndex becomes 5 and newList's cursor moves there.
					if (playIndex == -1 || !AudioItem.areSame(liveList.getItem(playIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playIndex = newList.indexOf(playingItem);
							if (playIndex == -1) {
								playIndex = newList.indexOfUri(playingItem.uri);
							}
						} else {
							playIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves newList's own cursor unchanged.
					if (newList.isValidIndex(playIndex)) {
						newList.setCurrentIndex(playIndex);
					}
				}
				newList.playbackState = audioService.getState();
			}
			// A null service list skips all matching and receives newList directly.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * position is a track index in the playlist. The request reaches SetRingtoneService only when
	 * external storage is mounted, the index is valid, the track is not a live stream, and, for
	 * ringtones, the device has phone hardware; each failure shows its own toast instead.
	 */
	private void setAsSound(int position, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) { // Are we able to write to external storage?
			if (playlist != null) {
				AudioItem track = null;

				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						// Ringtones are refused on devices without telephony; notification and
						// alarm sounds are still allowed there.
						if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Play selected track
		if (position >= 0) {
			// Negative positions are ignored, so only real rows start playback.
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Last text shown in the title view; saved across recreation.
	 */
	private String statusText;

	/**
	 * playlistExpandable marks a manager-backed playlist. needRefreshAction decides whether the
	 * options menu keeps the refresh item. startProgressWhenReady remembers a spinner request made
	 * before the menu existed.
	 */
	private boolean playlistExpandable;
	private boolean expandOnResume;
	private boolean retainedForConfigChange;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * Collapses the refresh item's action view and drops any deferred request, so a menu created
	 * later does not show the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * If the options menu has not been created yet, the request is deferred through
	 * startProgressWhenReady, which onCreateOptionsMenu honours.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Text shown in the track-info dialog. All of it is saved and restored so the dialog can be
	 * rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	private View trackInfoView;
	/**
	 * trackInfoPendingItem is the track whose info is being fetched. trackInfoLoader is the
	 * running task, cancelled from the progress dialog or in onDestroy.
	 */
	AudioItem trackInfoPendingItem;
	MetadataTask trackInfoLoader;

	/**
	 * A result other than AudioResult.empty() (compared by reference) puts the song title under
	 * the track title after a blank line. It also builds a five-line statistics text: online or
	 * offline, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
	 * always cleared here, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, AudioResult result) {
		if (result != null && result != AudioResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(result.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Can be called from a loader's callback, so the dialog work is posted to the UI-thread
	 * handler. The loader and pending item are cleared first so that onSaveInstanceState no longer
	 * saves a fetch in progress.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult result) {
		trackInfoLoader = null;
		trackInfoPendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog before the info popup opens. Removing rather
					// than dismissing makes onCreateDialog build a fresh progress dialog next
					// time.
					removeDialog(GETTING_TRACK_INFO);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_POPUP);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_POPUP:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case GETTING_TRACK_INFO:
			// Cancelling the progress dialog cancels a running loader and removes the dialog.
			// Without a loader the cancel does nothing more.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						trackInfoPendingItem = null;
						removeDialog(GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_POPUP) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the dialog's
							// views are laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO) {
			// Opening this dialog starts the metadata fetch for trackInfoPendingItem. A stream's
			// result comes back through showTrackInfo, a file's tags through its own listener.
			final AudioItem item = trackInfoPendingItem;
			// Streams are fetched online only when their uri differs from lastBadHtml; otherwise
			// the popup opens at once with an empty result and shows only the title and
			// description.
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoPendingItem = item;
						OnlineMetadataTask.LoadListener listener = new Audio264993MetadataListener(this, item);
						OnlineMetadataTask task = new OnlineMetadataTask(listener);
						trackInfoLoader = task;
						task.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, AudioResult.empty());
					}
				} else {
					trackInfoPendingItem = item;
					TrackInfoListener listener = new Audio264993TrackInfoListener(this, item);
					// Assets are opened from the playlist folder when it is non-empty. For
					// example, folder "audio" and uri "a.mp3" open "audio/a.mp3". If opening
					// fails, the fetch state is cleared and Audio264993ShowInfoTask is posted
					// instead.
					if (item.isAsset()) {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoLoader = task;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) { //$NON-NLS-1$
								filename = folder + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							trackInfoPendingItem = null;
							if (handler != null) {
								handler.post(new Audio264993ShowInfoTask(this, item));
							}
						}
					} else {
						// Items that are not assets pass their uri string straight to
						// FileInfoTask.
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoLoader = task;
						task.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so Audio264993ErrorTask is
				// posted.
				if (handler != null) {
					handler.post(new Audio264993ErrorTask(this));
				}
			}
		}
	}

	/**
	 * True for any non-null uri not equal to lastBadHtml, which includes every non-null uri while
	 * lastBadHtml is null.
	 */
	private boolean isNewBadHtml(String bad7Html) {
		return bad7Html != null && ! bad7Html.equals(lastBadHtml);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasPhoneHardware()) {
				menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Items with id -1 carry no track position here and are left to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		// Each sound-setting group first needs write-settings access, then storage permission. The
		// item id travels through both steps as the track position.
		case MENU_GROUP_RINGTONE:
			if (showRingtoneOption) {
				if (canWriteSettings()) {
					handleStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (showNotificationOption) {
				if (canWriteSettings()) {
					handleStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
				}
			}
			break;
		case MENU_GROUP_ALARM_SOUND:
			if (showAlarmOption) {
				if (canWriteSettings()) {
					handleStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
				}
			}
			break;
		case MENU_GROUP_SHARE:
			if (showShareOption) {
				Intent shareIntent;
				if (playlist != null) {
					// Shares the selected track's text. An empty text falls back to "listening to"
					// plus the app name.
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						String text = getShareText(track);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(this, appThemeId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					shareIntent = null;
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Stores the track and opens the progress dialog. The fetch itself starts in
		// onPrepareDialog for GETTING_TRACK_INFO.
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					track.type.isLiveStream();
					trackInfoPendingItem = track;
					showDialog(GETTING_TRACK_INFO);
				}
			}
			break;
		case MENU_GROUP_CACHE_NOW:
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				// Cache-now and cache-later act only on downloadable tracks that are not live
				// streams. The bound cache service is called directly, and the third argument
				// (true here, false below) matches the AUTOPLAY extra of the intent fallback.
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(track.uri, false, true);
					} else {
						Intent downloadIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case MENU_GROUP_CACHE_LATER:
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(track.uri, false, false);
						break;
					}
					Intent downloadIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", track.uri);
					downloadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			break;
		case MENU_GROUP_CACHE_CANCEL_QUEUED:
			// Cancelling a queued download needs the bound cache service; there is no intent
			// fallback.
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
				}
			}
			break;
		case MENU_GROUP_CACHE_TABLE_CLICK_PLAY:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_CACHE_STREAM_CLICK_PLAY:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_PAUSE:
			// Pause and stop act only when this playlist is playing and the item is its current
			// track, so actions on other rows are ignored.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case MENU_GROUP_RESTART:
			// For the current track of this playlist the service seeks to 0 and the saved cache
			// progress resets. For other tracks only the saved progress resets, which needs the
			// cache service. The list is redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean changed;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				} else {
					changed = false;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_GROUP_DELETE_CACHED:
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					// With the cache service bound, the delete happens directly and the intent
					// fallback is skipped.
					if (audioCacheService != null) {
						audioCacheService.deleteDownload(track.uri);
						break;
					}
					Intent deleteIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", track.uri);
					startService(deleteIntent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		// Every handled group consumes the event; only unknown groups reach the superclass.
		return true;
	}

	private boolean hasPhoneHardware() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone hardware, so only a reported
		// PHONE_TYPE_NONE hides the ringtone option.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Dialog ids for the managed dialog calls; they must differ from each other.
	 */
	private static final int TRACK_INFO_POPUP = 2;
	private static final int GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. The sound groups reuse the values 1 to 3 of the permission request
	 * codes, but the two sets are used in different places.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;

	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_NOW = 11;
	private static final int MENU_GROUP_CACHE_LATER = 12;
	private static final int MENU_GROUP_CACHE_CANCEL_QUEUED = 13;
	private static final int MENU_GROUP_CACHE_TABLE_CLICK_PLAY = 14;
	private static final int MENU_GROUP_CACHE_STREAM_CLICK_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE_CACHED = 19;

	@Override
	protected void onPause() {
		// Saves the list scroll position and playback state whenever the screen leaves the
		// foreground.
		super.onPause();
		saveListState();
		retainedForConfigChange = false;
	}

	@Override
	protected void onRestart() {
		// After returning from the stopped state, an expandable list is refreshed according to the
		// manager's last status. EXPANDED triggers a new expansion, and SAVED reloads the saved
		// file with a one-day max age.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio264993_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist((long) 1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
	 * private preferences. The playback state name and current index are stored too. refreshList
	 * reads listIndex back to restore the scroll position.
	 */
	private void saveListState() {
		int index = 0;

		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index); //$NON-NLS-1$
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name()); //$NON-NLS-1$
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once with this screen's row layout, and later calls only swap
			// in the new playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio264993));
			} else {
				TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0); //$NON-NLS-1$
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// Auto-play after an expansion: the first track plays when the service is stopped, or
			// when it is paused on another playlist. It never interrupts playback already running.
			if (expandOnResume && playlist != null && audioService != null) {
				boolean playPlaylistNow = false;
				boolean playingRightPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playPlaylistNow = true;
				} else if (audioService.isPaused()) {
					if (!playingRightPlaylist) {
						playPlaylistNow = true;
					}
				}
				if (playPlaylistNow) {
					playTrack(0);
				}
				expandOnResume = false;
			}
		}
	}

	/**
	 * Switches that control which context-menu options and toolbar share action appear; all start
	 * enabled.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is kept as an always-visible action. The refresh item is kept only when
		// needRefreshAction is set, and its reference is stored so show and hide can expand or
		// collapse it. A spinner request made before the menu existed is applied here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			String text = "";
			// Prefers the service's now-playing text, skipping the no_track placeholder and
			// appending the uri for remote items. Without a service track it uses the playlist's
			// current item, and an empty result falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getShareText(playlist.getCurrentItem());
			}
			String shareText = text.length() == 0
					? getString(R.string.listening_to, AppInfo.getAppName(this, appThemeId)) : text;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int checkedId;
				switch (mode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Bundle keys used by onCreate and onSaveInstanceState; both sides must use the same
	 * constants.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo"; //$NON-NLS-1$
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle"; //$NON-NLS-1$
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum"; //$NON-NLS-1$
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist"; //$NON-NLS-1$
	private static final String TRACK_INFO_YEAR = "TrackInfoYear"; //$NON-NLS-1$
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast"; //$NON-NLS-1$
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription"; //$NON-NLS-1$
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY"; //$NON-NLS-1$
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable"; //$NON-NLS-1$
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady"; //$NON-NLS-1$
	private static final String STATUS_TEXT = "StatusText"; //$NON-NLS-1$
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction"; //$NON-NLS-1$
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo"; //$NON-NLS-1$
	private static final String LAST_BAD_HTML = "LastBad7Html"; //$NON-NLS-1$

	/**
	 * volatile so a write from any thread is seen by later reads on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Receives both outcome broadcasts from SetRingtoneService and takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ignore
			} else if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action)) {
				// Ignore
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service is playing this screen's
			// playlist, so another screen's playback never changes these controls.
			if (isPlayingThisPlaylist()) {
				if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
					intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);

					// The STATE extra must hold a PlaybackState name; valueOf throws for null or
					// unknown text.
					switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing already shows the pause button and resets the time display to
					// "0:00" before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00"); //$NON-NLS-1$
						break;
					// Stopped resets the seek bar and time and shows the play button. The title is
					// cleared unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00"); //$NON-NLS-1$
						updatePlayPauseButtons(false);
						stopBlinking();

						// Reset track title if non-default text was playing
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText(""); //$NON-NLS-1$
						}
						break;
					case Playing:
						// setupSeekBar refreshes the maximum and restarts the one-second progress
						// loop for the newly playing track.
						setupSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused shows the play button and starts the time blink, which lasts
						// until stopBlinking or onStop.
						updatePlayPauseButtons(false);

						// Blink the time while the player is paused
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
					}
					// Redraws the rows after any state change so their playback indicators follow
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The service supplies the new position in SEEK_POSITION; without it the
						// bar goes to 0.
						int progress = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				} else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track string. While stopped, any other incoming
					// text is blanked unless the title already shows no_track.
					String text = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = ""; //$NON-NLS-1$
						}
					}
					setTrackTitleText(text);
				} else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
					// Errors are shown in the track title view; a missing message leaves the title
					// unchanged.
					String text = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitleText(text);
					}
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a fetch is running, so onCreate can reopen the
		// progress dialog and restart the fetch.
		if (trackInfoPendingItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoPendingItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// offset stored earlier is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist on every stop unless the manager is already saving or
		// expanding. The cache task is cancelled, the service binding and the three receivers are
		// released, the blink stops, and the cached views are dropped so they are found again
		// after restart.
		if (playlistExpandable && !Audio264993_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any thread that's gathering cache info
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Nulling trackTitleView makes the next setupSeekBar reload the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner; onCreateOptionsMenu or a new request shows it again when
		// needed.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels an unfinished track-info fetch so it cannot post a dialog for a destroyed
		// activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		trackInfoPendingItem = null;

		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout as this screen's content.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code for the system write-settings screen opened from
	 * requestWriteSettingsPermission.
	 */
	private static final int REQUEST_ACTION_APP_DETAILS = 50;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; the write-settings permission is checked directly. If
		// granted, the stored request continues to the storage permission step, and otherwise the
		// request is dropped.
		if (requestCode == REQUEST_ACTION_APP_DETAILS) {
			boolean havePermission = canWriteSettings();
			if (havePermission) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					handleStoragePermission(pendingRequestCode, pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		boolean hasPermission = true;
		// Below API 23 there is no runtime write-settings permission, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = ((Settings.System.canWrite(this)));
		}
		return hasPermission;
	}

	/**
	 * Stores the request, then explains why write-settings access is needed. OK opens the system
	 * write-settings screen for this package, and cancel, back or any other button clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingSoundType = itemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline")); //$NON-NLS-1$
						startActivityForResult(intent, REQUEST_ACTION_APP_DETAILS);
						break;
					default:
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
					}
				}
			},  new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingSoundType = -1;
				}
			});

	}

	/**
	 * Stores the request and checks storage permission. If missing, it shows a rationale dialog
	 * when the system suggests one, or requests the permission directly, and
	 * onRequestPermissionsResult finishes the request. If already granted, the sound is set at
	 * once and the pending fields are cleared.
	 */
	private void handleStoragePermission(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingSoundType = itemId;
		// Check if we have write permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								// Uses the stored request code, which equals requestCode unless
								// another request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Audio264993.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingSoundType = -1;
						}
				});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			// Maps the request code to its RingtoneManager type; an unknown code does nothing.
			case PERMISSION_REQUEST_SET_RINGTONE:
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM_SOUND:
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which value; the cancel
		// listener covers back presses and outside taps.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent){
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			boolean syncWithAudioService = true;
			if ("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, so the comparison uses the old list. &&
				// binds tighter than ||, so the result is false when there is no service or when
				// the service holds a non-null list that does not match. A null service list still
				// allows the sync.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					syncWithAudioService = false;
				}
				// The persisted modes override the modes stored in the loaded playlist.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist theList = Audio264993_PlaylistManager.getPlaylist();
				if (theList != null) {
					playlist = theList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Re-saves right after loading so the file holds the list with the current
					// modes applied.
					savePlaylist();
					// audioService is non-null here, because a null service sets the flag to false
					// above.
					if (syncWithAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					setupSeekBar();

					// Blink the time while the player is paused
					if (audioService !=null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// The service's state may already be Paused when the list arrives, so the
						// time blink starts here as well.
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file (missing or older than the requested max age), so the list
				// is rebuilt from resources.
				expandPlaylist();
			} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for PLAYLIST_LOADED, without the re-save because the expand
				// request already set SAVE_AFTER_EXPANDING. The spinner is hidden even when the
				// manager returns no list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					syncWithAudioService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist theList = Audio264993_PlaylistManager.getPlaylist();
				if (theList != null) {
					playlist = theList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (syncWithAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264993.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must hold a PlaylistStatus name. Only ERROR_EXPANDING is
					// acted on, by hiding the spinner.
					PlaylistStatus otherStatus = PlaylistStatus.valueOf(status);
					switch (otherStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background reconciliation of cache records with the files on disk and with the current
	 * playback. It returns whether any record changed, and onPostExecute redraws the list only in
	 * that case. The activity field must be assigned before execute() is called.
	 */
	final class TrackTitleLoader extends AsyncTask<Object, Object, Boolean> {
		Audio264993 activity;

		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean changedAnything = false;
			// Requires both the playlist and the cache service. The loops check isCancelled on
			// every item so a cancel from onStop ends them early.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepFiles = CacheSettings.isAvailable();
				// Both flags come from CacheSettings.isAvailable().
				boolean downloadQueued = CacheSettings.isAvailable();
				// Check for cached tracks here to off-load slow file operations
				if (activity.audioService != null) {
					boolean isMatch = activity.playlist.matches(activity.audioService.getPlaylist());
					// When this playlist is not the one playing, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem playingItem = isMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameTrack(playingItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked cached is cleared when keepFiles is off or its
								// file is missing from disk.
								if (cacheItem.cached && !(keepFiles && activity.isCacheFilePresent(uri))) {
									activity.audioCacheService.setCached(uri, false);
									changedAnything = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are requested again for download, but only for
								// downloadable tracks that are not live streams.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isMatch || !isPlayingItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changedAnything = true;
								}
							}

							// The playing item's record is set to STREAMING or PLAYING from the
							// service's streaming flag, or to PAUSED; a stopped service leaves it
							// alone.
							if (isMatch && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changedAnything = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changedAnything = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changedAnything = true;
								}
							}
						}
					}
				} else {
					// Without a service reference, only the cached flags are checked against the
					// files on disk.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).cached
									&& !(keepFiles && activity.isCacheFilePresent(uri))) {
								activity.audioCacheService.setCached(uri, false);
								changedAnything = true;
							}
						}
					}
				}
			}
			return new Boolean(changedAnything);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only when the task was not cancelled, something changed and the list view
			// still exists.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Cancelled and dropped in onStop.
	 */
	private TrackTitleLoader cacheStateTask;

	private int displayRotation = -1;

	/**
	 * accentColor comes from the swatch text colour, or from the toolbar theme's text colour when
	 * given -1 and the theme attribute resolves. iconTint is the theme's dimmed version of the
	 * accent and marks the inactive shuffle and repeat icons, while every other control uses
	 * accentColor.
	 */
	private void applyThemeColors(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
			}
		} else {
			accentColor = swatchTextColor;
		}

		// Starts equal to the accent, so without a resolvable toolbar theme the inactive icons
		// look like the active ones.
		iconTint = accentColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			iconTint = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, themeResId), accentColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackView = (TextView)findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(accentColor);
		}

		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(accentColor);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleView != null) {
			indicatorShuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeatView != null) {
			indicatorRepeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * Only the three RingtoneManager types are supported; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String targetName;
		switch(soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			targetName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			targetName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			targetName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType); //$NON-NLS-1$
		}
		return targetName;
	}

	/**
	 * The preferences file is the source of truth, with OFF as the default. valueOf throws for an
	 * unknown stored name. The fallbacks to the playlist, then the service, then OFF apply only
	 * when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode currentMode = null;
		SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			currentMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (currentMode == null) {
			if (playlist != null) {
				currentMode = playlist.repeatMode;
			} else if (audioService != null) {
				currentMode = audioService.getRepeatMode();
			} else {
				currentMode = RepeatMode.OFF;
			}

		}
		return currentMode;
	}

	/**
	 * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode currentMode = null;
		SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			currentMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (currentMode == null) {
			if (playlist != null) {
				currentMode = playlist.shuffleMode;
			} else if (audioService != null) {
				currentMode = audioService.getShuffleMode();
			} else {
				currentMode = ShuffleMode.SEQUENTIAL;
			}

		}
		return currentMode;
	}

}
