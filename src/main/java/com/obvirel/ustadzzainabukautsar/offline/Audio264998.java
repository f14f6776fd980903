/*
 * Runs a screen that lists a fixed set of audio tracks and controls their playback through a bound
 * AudioService. onCreate either builds the Playlist straight from resource arrays or asks
 * Audio264998_PlaylistManager to load or expand it. The manager answers by broadcast, and
 * PlaylistManagerReceiver installs the result, syncs it into the service and redraws the
 * RecyclerView. The service reports state, position, title text and errors by broadcast to
 * AudioServiceReceiver, which drives the seek bar, time labels, title and play/pause buttons.
 * onStart binds the service and registers the receivers, and onStop undoes both. Shuffle and
 * repeat modes live in shared preferences, and context-menu actions cover ringtone setting,
 * sharing, track info and caching.
 */
package com.obvirel.ustadzzainabukautsar.offline;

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

import java.io.File;
import java.io.IOException;

public class Audio264998 extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

  /**
   * One checker shared by every instance of this screen; isParentReachable asks it whether the
   * parent screen can be reached for the "material" style.
   */
  private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

  private static boolean sEnabled = true;

  /**
   * Lower-casing "Audio" and appending the suffix yields "audio_event"; the string is rebuilt on
   * each call.
   */
  private static String getEventPrefix() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
  }

  /**
   * Handles broadcasts from the audio service. Every branch is gated on isPlayingCurrentPlaylist,
   * so updates about a playlist other than this screen's leave the controls untouched. It is
   * created and registered in onStart and unregistered and nulled in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Audio264998.this.isPlayingCurrentPlaylist()) {
        if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
          intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
          // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
          // throws for any other string and for null.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            // A new track is loading. The title is taken from the service, the pause button is
            // shown ahead of playback, blinking stops with the time label left visible, and the
            // position resets to 0:00.
            case Preparing:
              if (Audio264998.this.audioService != null) {
                Audio264998.this.setTrackTitle(Audio264998.this.audioService.getNowPlayingText());
              }
              // updatePlayPauseButtons shows pause only when isPlayingCurrentPlaylist also holds,
              // which the outer check already guarantees here.
              Audio264998.this.updatePlayPauseButtons(true);
              if ((Audio264998.this.titleBlinker != null) && (Audio264998.this.timeCurrentView
                  != null)) {
                Audio264998.this.titleBlinker.stop();
                Audio264998.this.timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (Audio264998.this.seekBar != null) {
                Audio264998.this.seekBar.setProgress(0);
              }
              Audio264998.this.setCurrentTimeText("0:00");
              break;

            // initSeekBar re-reads duration and position from the service and, while it plays,
            // schedules progressUpdater to tick once a second.
            case Playing:
              Audio264998.this.initSeekBar();
              Audio264998.this.updatePlayPauseButtons(true);
              if ((Audio264998.this.titleBlinker != null) && (Audio264998.this.timeCurrentView
                  != null)) {
                Audio264998.this.titleBlinker.stop();
                Audio264998.this.timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;

            // While paused the blinker repeatedly toggles the current-time label so the frozen
            // position flashes.
            case Paused:
              Audio264998.this.updatePlayPauseButtons(false);
              if (Audio264998.this.titleBlinker != null) {
                Audio264998.this.titleBlinker.start();
              }
              break;

            // onStop nulls seekBar, so a Stopped broadcast after a restart must find the view
            // again before resetting it.
            case Stopped:
              if (Audio264998.this.seekBar == null) {
                Audio264998.this.seekBar = (SeekBar) Audio264998.this.findViewById(
                    R.id.seekbar);
              }
              if (Audio264998.this.seekBar != null) {
                Audio264998.this.seekBar.setProgress(0);
              }
              Audio264998.this.setCurrentTimeText("0:00");
              Audio264998.this.updatePlayPauseButtons(false);
              if ((Audio264998.this.titleBlinker != null) && (Audio264998.this.timeCurrentView
                  != null)) {
                Audio264998.this.titleBlinker.stop();
                Audio264998.this.timeCurrentView.setVisibility(View.VISIBLE);
              }
              // Blanks the title when it shows anything other than the no_track text, so a stopped
              // player does not keep showing an old track name.
              if ((Audio264998.this.statusText != null) && !Audio264998.this.statusText.equals(
                  Audio264998.this.getString(R.string.no_track))) {
                Audio264998.this.setTrackTitle("");
              }
              break;

            default:
              break;
          }
          // Redraws every row after any state change so the adapter can show the new playing,
          // paused or stopped marker; recyclerView is set in onCreate.
          RecyclerView.Adapter adapter = Audio264998.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
          if (Audio264998.this.seekBar != null) {
            // The position uses the same units as the seek bar's max, which initSeekBar sets from
            // getDuration, and TimeFormatter turns it into the label text.
            int position = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
            Audio264998.this.seekBar.setProgress(position);
            Audio264998.this.setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra(
              "com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
          // Empty or missing text shows the no_track string. Non-empty text is replaced by "" when
          // the service is stopped and the title is not already no_track, matching the Stopped
          // branch above.
          if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
            nowPlayingText = Audio264998.this.getString(R.string.no_track);
          } else if ((Audio264998.this.audioService != null)
              && (Audio264998.this.audioService.getState()
              == AudioService.PlaybackState.Stopped)
              && (Audio264998.this.statusText != null)
              && !Audio264998.this.statusText.equals(
              Audio264998.this.getString(R.string.no_track))) {
            nowPlayingText = "";
          }
          Audio264998.this.setTrackTitle(nowPlayingText);
        } else if (!"com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)
            && "com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
          // Only ERROR broadcasts reach this branch. A present message replaces the title, and a
          // missing one leaves the title unchanged.
          String message = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
          if (message != null) {
            Audio264998.this.setTrackTitle(message);
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * Receives the replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylistFromCache,
   * expandPlaylist and savePlaylist. The playlist itself is not carried in the intent: it is read
   * from Audio264998_PlaylistManager.getCurrentPlaylist(), a static slot shared with the manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before this.playlist is replaced, so it compares the service's playlist against
        // the old list. It is also true when the service has no playlist yet, so the service then
        // receives the new list.
        boolean isQueued = (Audio264998.this.audioService != null)
            && ((Audio264998.this.audioService.getPlaylist() == null)
            || Audio264998.this.audioService.getPlaylist().matches(
            Audio264998.this.playlist));   // Is playing/queued?
        // Modes come from shared preferences and overwrite whatever the loaded playlist carried,
        // so the user's last shuffle and repeat choice survives a reload.
        Playlist.RepeatMode repeatMode = Audio264998.this.loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio264998.this.loadShuffleMode();
        Playlist loadedPlaylist = Audio264998_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Audio264998.this.playlist = loadedPlaylist;
          Audio264998.this.playlist.repeatMode = repeatMode;
          Audio264998.this.playlist.shuffleMode = shuffleMode;
          // Carries the service's current track over into the freshly loaded list and, when the
          // lists match, hands that list to the service.
          Audio264998.this.syncServicePlaylist(Audio264998.this.playlist);
          Audio264998.this.refreshList();
          Audio264998.this.updateShuffleIcon(Audio264998.this.loadShuffleMode());
          Audio264998.this.updateRepeatIcon(Audio264998.this.loadRepeatMode());
          // Writes the list back, with the modes just applied, through the manager's SAVE action.
          Audio264998.this.savePlaylist();
          // Resets startIndex to 0 whenever the service gets this list, as every other hand-over
          // in this class does.
          if (isQueued) {
            Audio264998.this.audioService.setPlaylist(Audio264998.this.playlist);
            Audio264998.this.audioService.startIndex = 0;
          }
          Audio264998.this.initSeekBar();
          // onStop stops the blinker, so a paused player found after reloading needs it started
          // again.
          if ((Audio264998.this.audioService != null) && Audio264998.this.isPlayingCurrentPlaylist()
              && (Audio264998.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (Audio264998.this.titleBlinker != null) {
              Audio264998.this.titleBlinker.start();
            }
          }
        }
      } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Will have to expand contents and write file
        Audio264998.this.expandPlaylist();
      } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same install steps as PLAYLIST_LOADED, except that nothing is saved here: expandPlaylist
        // already asked the manager to save after expanding.
        boolean isQueued = (Audio264998.this.audioService != null)
            && ((Audio264998.this.audioService.getPlaylist() == null)
            || Audio264998.this.audioService.getPlaylist().matches(
            Audio264998.this.playlist));   // Is playing/queued?
        Playlist.RepeatMode repeatMode = Audio264998.this.loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio264998.this.loadShuffleMode();
        Playlist loadedPlaylist = Audio264998_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Audio264998.this.playlist = loadedPlaylist;
          Audio264998.this.playlist.repeatMode = repeatMode;
          Audio264998.this.playlist.shuffleMode = shuffleMode;
          Audio264998.this.syncServicePlaylist(Audio264998.this.playlist);
          Audio264998.this.refreshList();
          Audio264998.this.updateShuffleIcon(Audio264998.this.loadShuffleMode());
          Audio264998.this.updateRepeatIcon(Audio264998.this.loadRepeatMode());
          if (isQueued) {
            Audio264998.this.audioService.setPlaylist(Audio264998.this.playlist);
            Audio264998.this.audioService.startIndex = 0;
          }
        }
        // Stop progress bar
        Audio264998.this.stopRefreshAnimation();
      } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {

      } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // Of all the statuses, only ERROR_EXPANDING has an effect: it ends the spinner that
        // expandPlaylist started. A non-null status must name a PlaylistStatus constant or valueOf
        // throws.
        String statusName = intent.getStringExtra(
            "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              Audio264998.this.stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * The three receiver fields are null while unregistered. onStart registers one only when its
   * field is null, and onStop unregisters and nulls it, so each is registered at most once.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;

  private SetRingtoneReceiver setRingtoneReceiver;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * -1 until onCreate fills it from AppInfo.getAppNameResId; later passed to AppInfo.getAppName
   * when share text needs the app name.
   */
  int themeColor = -1;

  /**
   * This screen's list of tracks. It may be swapped for the service's own instance when the two
   * match, so both then work on one object.
   */
  private Playlist playlist;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * Last text given to setTrackTitle. It is kept even when the title view is missing, saved across
   * recreation, and compared with the no_track string.
   */
  private String statusText;

  /**
   * With pendingTrackIndex it holds the context action (1 ringtone, 2 notification, 3 alarm) and
   * the track position across the permission dialogs and the system settings screen. -1 means
   * nothing pending, and every outcome resets both.
   */
  private int pendingRequestCode = -1;

  private int pendingTrackIndex = -1;

  /**
   * Refreshed in onStart from PodcastPreferences.getPlayerType.
   */
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * A single Toast is reused so quick successive mode changes replace the shown text instead of
   * queueing several toasts.
   */
  private Toast statusToast = null;

  /**
   * textColor and iconColor start at a fixed ARGB value and are replaced by applyThemeColors.
   * textColor marks active controls, and iconColor is the dimmed tint for inactive shuffle and
   * repeat icons.
   */
  private int textColor = -536870913;

  private int iconColor = -536870913;

  /**
   * Set from the toolbar palette in onToolbarSwatchReady and used as the controls bar background.
   */
  private int toolbarBackgroundColor;

  /**
   * Taken from the binder in playerConnection and dropped in onDestroy. Almost every caller checks
   * it for null because the bind completes asynchronously.
   */
  private AudioService audioService;

  /**
   * serviceBound turns true only once the connection is delivered. serviceBindRequested turns true
   * as soon as bindService is called, so onStart does not bind twice and onStop unbinds even if
   * the connection never arrived.
   */
  private boolean serviceBound = false;

  private boolean serviceBindRequested = false;

  /**
   * audioCacheService and cacheServiceBound are set by cacheConnection. Context actions fall back
   * to starting AudioCacheService by intent while the field is null.
   */
  private AudioCacheService audioCacheService;

  private boolean cacheServiceBound;

  private CacheRefreshTask cacheRefreshTask;

  /**
   * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
   * onCreateOptionsMenu keeps the share action.
   */
  private boolean ringtoneMenuEnabled = true;

  private boolean notificationMenuEnabled = true;

  private boolean alarmMenuEnabled = true;

  private boolean shareMenuEnabled = true;

  private boolean shareActionEnabled = true;

  /**
   * Toggled on each blink tick. It says what the next tick does: false hides the time label, true
   * shows it.
   */
  private boolean titleBlinkOn = false;

  /**
   * Bound to the thread that creates the activity, the main thread. Track-info callbacks post
   * dialog work through it.
   */
  private final Handler handler = new Handler();

  private int lastRotation = -1;

  /**
   * Each tick flips the current-time label between visible and invisible, starting with invisible.
   * Stopping leaves the label as it is, so every caller that stops it also makes the label
   * visible.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

    public void run() {
      if (Audio264998.this.timeCurrentView != null) {
        if (Audio264998.this.titleBlinkOn) {
          Audio264998.this.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          Audio264998.this.timeCurrentView.setVisibility(View.INVISIBLE);
        }
        Audio264998.this.titleBlinkOn = !Audio264998.this.titleBlinkOn;
      }
    }
  });

  /**
   * Polls the service position into the seek bar and label, then reposts itself 1000 ms later only
   * while the service is still playing, so the loop ends by itself on pause or stop. A position of
   * -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (Audio264998.this.audioService != null) {
        if (Audio264998.this.seekBar != null) {
          int position = Audio264998.this.audioService.getPosition();
          if (position != -1) {
            Audio264998.this.seekBar.setProgress(position);
            Audio264998.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Audio264998.this.seekBar.setProgress(position);
            Audio264998.this.setCurrentTimeText("0:00");
          }
          if (Audio264998.this.audioService.isPlaying()) {
            Audio264998.this.seekBar.postDelayed(Audio264998.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Receives the bound AudioService and reconciles the service's playlist with this screen's list.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder's serviceRef yields the service instance; the cast requires that the bound
      // service is an AudioService.
      Audio264998.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      Audio264998.this.serviceBound = true;
      Audio264998.this.initSeekBar();
      if (Audio264998.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        if (Audio264998.this.titleBlinker != null) {
          Audio264998.this.titleBlinker.start();
        }
      }

      // Check whether playlist matches the audio service playlist, and if the service
      // has none, give it this playlist
      if ((Audio264998.this.playlist != null) && (Audio264998.this.audioService != null)) {
        Playlist servicePlaylist = Audio264998.this.audioService.getPlaylist();
        // When the service has no tracks, it takes this list without autoplay. When the lists
        // match, this screen adopts the service's instance and the adapter is pointed at it, so
        // the current index and order are shared.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          Audio264998.this.audioService.setPlaylist(Audio264998.this.playlist);
          Audio264998.this.audioService.startIndex = 0;
          Audio264998.this.audioService.setAutoPlay(false);
        } else if (Audio264998.this.playlist.matches(servicePlaylist)) {
          Audio264998.this.playlist = servicePlaylist;
          Audio264998.this.audioService.startIndex = 0;
          Audio264998.this.audioService.setAutoPlay(false);
          TrackListAdapter adapter = (TrackListAdapter) Audio264998.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // When a refresh is waiting for the service, playback starts at track 0 and the flag is
        // cleared.
        if (Audio264998.this.pendingRefresh) {
          Audio264998.this.playTrack(0);
          Audio264998.this.pendingRefresh = false;
        }
      }
      // Icons are redrawn from the stored preferences, not from the service, once it is available.
      Audio264998.this.updateShuffleIcon(Audio264998.this.loadShuffleMode());
      Audio264998.this.updateRepeatIcon(Audio264998.this.loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Audio264998.this.serviceBound = false;
    }
  };

  /**
   * On connect it asks the cache service for the "Audio264998_cache.dat" file. On disconnect it
   * forgets the bound flag and cacheState.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      Audio264998.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      Audio264998.this.cacheServiceBound = true;
      Audio264998.this.audioCacheService.requestCacheFile("Audio264998_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Audio264998.this.cacheServiceBound = false;
      Audio264998.this.cacheState = null;
    }
  };

  private CacheSession cacheState;

  private SeekBar seekBar;

  private TextView timeTotalView;

  private TextView timeCurrentView;

  private TextView trackTitleView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * Stores the text first and then writes it to the title view. The view is looked up lazily
   * because playTrack and onStop null the cached reference to force a fresh lookup.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Looks up time_current on first use. When the view is missing the text is dropped.
   */
  private void setCurrentTimeText(String timeStr) {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(timeStr);
    }
  }

  /**
   * Looks up time_total on first use. When the view is missing the text is dropped.
   */
  private void setTotalTimeText(String timeStr) {
    if (this.timeTotalView == null) {
      this.timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (this.timeTotalView != null) {
      this.timeTotalView.setText(timeStr);
    }
  }

  /**
   * Marks the position as current in the playlist, hands the whole list to the service, and sends
   * its play action with the track index. The service intent goes out only when the adapter has an
   * item at that position and the service is connected; otherwise only the playlist's current
   * index changes.
   */
  private void playTrack(int position) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
    if ((item != null) && (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(
          this.audioService.getPlayAction(), null,
          this, this.audioService.getClass());
      intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", position);
      startService(intent);
      this.trackTitleView = null; // Force lookup after layout change
      // Binding with the same intent makes onServiceConnected call initSeekBar later. An
      // already-bound service gets it right away.
      if (!this.serviceBound) {
        this.serviceBindRequested = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        initSeekBar();
      }
    }
  }

  @Override
  public final void onTrackSelected(int trackIndex) {
    // A negative index from the adapter is ignored.
    if (trackIndex >= 0) {
      playTrack(trackIndex);
      getEventPrefix();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Each entry's item id is the track position, which onContextItemSelected reads back through
    // getItemId. The group id picks the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
    // share. An invalid position leaves the menu empty.
    if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices with a phone radio, because assignAudioAs
      // refuses ringtones without one.
      if (this.ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // False whenever the service or the playlist is null. Otherwise Playlist.matches decides
    // whether the service is working on this screen's list.
    return (this.audioService != null)
        && (this.playlist != null)
        && this.playlist.matches(this.audioService.getPlaylist());
  }

  /**
   * Applies the mode to both this screen's list and the service's list, redraws the icon, stores
   * the mode under "PLAYLIST_MODE", and shows a toast only for non-empty text. When shuffling, the
   * service's list is not shuffled again if it already has the same order as this list, for
   * example when both share one instance.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = (this.audioService != null)
        ? this.audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean doShuffle = true;
        if (this.playlist != null) {
          if (servicePlaylist.hasSameOrder(this.playlist)) {
            doShuffle = false;  // Shuffle order already exists for this playlist
          }
        }
        if (doShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getSharedPreferences(
        "com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // loadShuffleMode reads this key back, so the next toggle in onClick starts from the mode
        // just stored.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * Pushes the mode to the service and this list, redraws the icon, and stores it under
   * "REPEAT_MODE" in the same preferences file used by loadRepeatMode. Menu callers pass null
   * text, so no toast appears.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getSharedPreferences(
        "com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * Null or empty text shows nothing. The shared Toast is created lazily with empty text and then
   * reused with the new text.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (this.statusToast == null) {
        this.statusToast = Toast.makeText(Audio264998.this, "", Toast.LENGTH_SHORT);
      }
      if (this.statusToast != null) {
        this.statusToast.setText(text);
        this.statusToast.show();
      }
    }
  }

  /**
   * Playback from track 0 waits on this flag, which refreshList and onServiceConnected check;
   * onCreate clears it.
   */
  private boolean pendingRefresh;

  /**
   * Set when the activity hands over a non-configuration instance and cleared in onPause.
   */
  private boolean configChanging;

  /**
   * The refresh action item, or null when the menu has not been built or the refresh entry was
   * removed.
   */
  private MenuItem refreshMenuItem;

  /**
   * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
   * starts the spinner when it sees the flag.
   */
  private boolean startProgressWhenReady;

  /**
   * True when the list can be expanded, so the options menu keeps its refresh entry.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog (id 2) is up. It is saved across recreation and cleared by
   * that dialog's OK and cancel handlers.
   */
  boolean showingTrackInfo;

  private boolean playlistExpandable;

  /**
   * Vertical scroll of the track-info text, saved with the instance state and re-applied after the
   * dialog is filled.
   */
  int scrollY;

  /**
   * Text shown in the track-info dialog, filled by setTrackInfo and kept across recreation through
   * the saved state.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
      trackInfoDescription;

  /**
   * The metadata task currently loading track info. It is cancelled when the progress dialog is
   * cancelled or the activity is destroyed.
   */
  MetadataTask trackInfoTask;

  /**
   * The track whose info is being fetched. It is saved as a Parcelable so a recreated activity
   * knows a fetch was under way.
   */
  AudioItem pendingTrackInfoItem;

  private View trackInfoView;

  /**
   * Compared by isNewStatusHtml with a live stream uri; saved and restored with the instance
   * state.
   */
  volatile String lastBad7Html;

  /**
   * Builds a playlist shell carrying the path, source, modes and owner class, and stores it in the
   * manager's static slot. It then sends EXPAND with the four resource array ids, the target file
   * name, and a request to save afterwards. The reply arrives as PLAYLIST_EXPANDED or ERROR, and
   * the refresh spinner starts meanwhile.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.action.EXPAND",
        null, getApplicationContext(),
        Audio264998_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio264998/playlist_747250_245788_264998";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    // Stored before the EXPAND intent is sent, so the static slot already holds this shell when
    // the manager handles the request.
    Audio264998_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio264998_track_files);
    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio264998_track_titles);
    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio264998_track_descriptions);
    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio264998_track_types);
    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME",
        "Audio264998_playlist.json");
    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Asks the manager to load the stored list no older than maxAgeMs. The reply is PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED, the second leading to expandPlaylist.
   */
  private void loadPlaylistFromCache(long maxAgeMs) {
    Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.action.LOAD",
        null, this, Audio264998_PlaylistManager.class);
    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME",
        "Audio264998_playlist.json");
    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(intent);
  }

  /**
   * The manager saves whatever playlist sits in its static slot, so this screen's list is placed
   * there before SAVE is sent. A null playlist puts null there.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.action.SAVE",
        null, this, Audio264998_PlaylistManager.class);
    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME",
        "Audio264998_playlist.json");
    Audio264998_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Maps the service's current track onto the given playlist and hands that playlist
   * to the audio service.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // When the service already holds this activity's list instance there is no index to remap;
        // only the playback state is copied below.
        if (!servicePlaylist.isSameInstance(this.playlist)) {
          // A different, non-matching list stays with the service untouched: the method returns
          // before the hand-over at the end.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // Find the new track index of the currently playing audio file
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when its item is the one the service is playing.
          // Otherwise the playing item is searched in the new list, first by reference and then by
          // uri. For example, with the playing item at position 5 of the new list, the new current
          // index becomes 5.
          if ((index == -1)
              || !AudioItem.areSame(servicePlaylist.getItem(index),
              this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                // Couldn't find the item by reference, try by uri
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // A lookup that failed leaves index at -1, and isValidIndex then keeps the new list's
          // own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's state so the adapter can mark the current row as playing, paused or
        // stopped.
        newPlaylist.playbackState = this.audioService.getState();
      }
      // Reached also when the service had no playlist at all, so a first list is always handed
      // over.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  private boolean cachedFileExists(String uri) {
    // True only with a connected cache service, a non-empty uri, and an existing file at the path
    // the cache service maps that uri to.
    return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0)
        && new File(this.audioCacheService.getPath(uri)).exists();
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before Android 6.0 (API 23) the write-settings permission is granted at install, so only
    // newer versions ask Settings.System.canWrite.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean hasTelephony() {
    // Assumes a phone when no TelephonyManager is available. PHONE_TYPE_NONE marks devices without
    // a voice radio.
    boolean hasPhone = true;
    TelephonyManager tm = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      int phoneType = tm.getPhoneType();
      hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }
    return hasPhone;
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // Positive and negative buttons share one listener, which tells them apart by the which
    // argument. Back or outside-touch dismissal goes to the cancel listener.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * First stage of setting a track as a system sound on devices that gate write-settings. OK opens
   * the system write-settings screen for this package with request code 50, which onActivityResult
   * picks up. Negative or cancel clears the pending pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = position;
    DialogInterface.OnClickListener clickListener
        = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // YES button
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // NO button
            Audio264998.this.pendingRequestCode = -1;
            Audio264998.this.pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener
        = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        Audio264998.this.pendingRequestCode = -1;
        Audio264998.this.pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        clickListener, cancelListener);
  }

  private void assignAudioAs(int position, int settingsTypeMask) {
    // Each failure gets its own long toast: no mounted external storage, no playlist, no item at
    // the position, a live stream, or a ringtone on a device without a phone radio. Otherwise
    // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
    String sdState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(sdState)) {
      if (this.playlist != null) {
        AudioItem item = null;
        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Stream
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getTypeName(settingsTypeMask)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && (settingsTypeMask == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER",
                this.playlist.folder);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE",
                settingsTypeMask);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getTypeName(settingsTypeMask)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Second stage after write-settings is allowed: it needs WRITE_EXTERNAL_STORAGE. When granted it
   * dispatches at once on code 1, 2 or 3 and clears the pending pair. Otherwise, after an optional
   * rationale dialog, it requests the permission using the action code as request code, so
   * onRequestPermissionsResult can switch on it.
   */
  private void setAsMediaType(int requestCode, int position) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Actually need to request permission
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener clickListener
            = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // YES button
                ActivityCompat.requestPermissions(Audio264998.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    Audio264998.this.pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // NO button
                Audio264998.this.pendingRequestCode = -1;
                Audio264998.this.pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            Audio264998.this.pendingRequestCode = -1;
            Audio264998.this.pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request),
            clickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
        // requestCode will be passed to permission callback
      }
    } else {
      // The codes match the context-menu groups: 1 ringtone, 2 notification sound, 3 alarm. Any
      // other code sets nothing.
      switch (requestCode) {
        case 1:
          assignAudioAs(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          assignAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          assignAudioAs(position, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Builds "title (artist, album, year)" from the parts that are present, then appends the uri for
   * remote items, and wraps the result in the listening_to string. For example, title T with no
   * artist, album B and year Y gives "T (B, Y)". Without a title, the uri or "" is used instead.
   */
  private String describeTrack(AudioItem item) {
    String title = "";
    if (item != null) {
      title = item.title;
      if ((title != null) && (title.length() > 0)) {
        boolean hasArtist, hasAlbum, hasYear;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        hasArtist = (artist != null) && (artist.length() > 0);
        hasAlbum = (album != null) && (album.length() > 0);
        hasYear = (year != null) && (year.length() > 0);
        // The parenthesis appears only when at least one of artist, album or year is present, and
        // the parts are joined with ", ".
        if (hasArtist || hasAlbum || hasYear) {
          title = title + " (";
          if (hasArtist) {
            title = title + artist;
            if (hasAlbum) {
              title = title + ", " + album;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasAlbum) {
            title = title + album;
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }
        if (item.isRemote()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.uri;
        }
      } else {
        String itemUri = item.uri;
        if ((itemUri == null) || (itemUri.length() <= 0)) {
          title = "";
        } else {
          title = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, title);
  }

  /**
   * The item id is the track position set by onCreateTrackContextMenu, and the group id selects
   * the action. Known groups report handled; unknown groups and id -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int position = item.getItemId();
    if (position != -1) {
      handled = true;
      switch (item.getGroupId()) {
        // Ringtone, notification and alarm all take the same two-stage path: write-settings
        // permission first, then storage permission in setAsMediaType.
        case 1:
          // Set As Ringtone
          if (this.ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              setAsMediaType(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;

        case 2:
          // Set As Notification Sound
          if (this.notificationMenuEnabled) {
            if (canWriteSettings()) {
              setAsMediaType(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;

        case 3:
          // Set As Alarm Sound
          if (this.alarmMenuEnabled) {
            if (canWriteSettings()) {
              setAsMediaType(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;

        case 4:
          // Share
          Intent sendIntent = null;
          if (this.shareMenuEnabled) {
            if (this.playlist != null) {
              AudioItem trackItem = this.playlist.getItem(position);
              if (trackItem != null) {
                String nowPlayingText = describeTrack(trackItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to,
                      AppInfo.getAppName(this, this.themeColor));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;

        // Remembers the item and shows the progress dialog (id 3). Its onPrepareDialog starts the
        // metadata fetch, and the result later replaces it with dialog 2.
        case 6:
          // Track info
          if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
              selectedItem.type.isLiveStream();
              this.pendingTrackInfoItem = selectedItem;
              this.showDialog(3);
            }
          }
          break;

        // Only downloadable, non-live items are cached. A connected cache service is called
        // directly; otherwise the cache service is started with DOWNLOAD and AUTOPLAY true.
        case 11:
          // Cache
          if (this.playlist != null) {
            AudioItem item2 = this.playlist.getItem(position);
            if (item2 != null) {
              if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.requestDownload(item2.uri, false, true);
                } else {
                  // Attempt to start it up
                  Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                      null, this.getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item2.uri);
                  intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                  this.startService(intent);
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;

        // Same as the cache action except that playback is not requested: the direct call's last
        // flag and the AUTOPLAY extra are both false.
        case 12:
          // Download
          if (this.playlist != null) {
            AudioItem item2 = this.playlist.getItem(position);
            if (item2 != null) {
              if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.requestDownload(item2.uri, false, false);
                } else {
                  // Attempt to start it up
                  Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                      null, this.getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item2.uri);
                  intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                  this.startService(intent);
                }
              }
            }
          }
          break;

        // Needs a connected cache service, which is asked to cancelDownload the item's uri.
        case 13:
          // Force re-download
          if ((this.playlist != null) && (this.audioCacheService != null)) {
            AudioItem item2 = this.playlist.getItem(position);
            if (item2 != null) {
              this.audioCacheService.cancelDownload(item2.uri);
            }
          }
          break;

        // The offline and stream entries both go through playTrack.
        case 14:
          // Play offline
          this.playTrack(position);
          getEventPrefix();
          getActivityTitleForAnalytics();
          break;

        case 15:
          // Play stream
          this.playTrack(position);
          getEventPrefix();
          getActivityTitleForAnalytics();
          break;

        // Acts only when the position is the current track of the list the service is playing, so
        // pausing another row does nothing.
        case 16:
          // Pause
          if ((this.audioService != null) && (this.playlist != null)) {
            if (this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position)) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              Intent intent = new Intent(
                  this.audioService.getPauseAction(), null,
                  this, this.audioService.getClass());
              startService(intent);
            }
          }
          break;

        // Acts only when the position is the current track of the list the service is playing, so
        // stopping another row does nothing.
        case 17:
          // Stop
          if ((this.audioService != null) && (this.playlist != null)) {
            if (this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position)) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              Intent intent = new Intent(
                  this.audioService.getStopAction(), null,
                  this, this.audioService.getClass());
              startService(intent);
            }
          }
          break;

        // For the track now playing, it seeks the player to 0 and also zeroes the cached progress.
        // For any other track, only the cached progress is reset, and that needs the cache
        // service. The list redraws only when something changed.
        case 18:
          // Reset the playback position to 0
          if ((this.audioService != null) && (this.playlist != null)) {
            boolean updateDisplay = false;
            if (this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position)) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              this.audioService.seekTo(0);
              updateDisplay = true;
              // Also update cache if there is one
              if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(this.playlist.getUri(position),
                    0);
              }
            } else if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(position),
                  0);
              updateDisplay = true;
            }
            if (updateDisplay) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletes through a connected cache service, or starts the cache service with a DELETE
        // intent for the uri.
        case 19:
          // Delete cached file
          if (this.playlist != null) {
            AudioItem item2 = this.playlist.getItem(position);
            if (item2 != null) {
              if (this.audioCacheService != null) {
                this.audioCacheService.deleteDownload(item2.uri);
              } else {
                // Attempt to start it up
                Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE",
                    null, this.getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item2.uri);
                this.startService(intent);
              }
            }
          }
          break;

        default:
          handled = super.onContextItemSelected(item);
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
    // 50 is the request code used when opening the system write-settings screen. If writing is now
    // allowed, the stored action moves on to the storage-permission stage; otherwise the pending
    // action is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
          setAsMediaType(this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, returnedIntent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands the whole list to the service with the list's current index, or 0 when there is
      // no list. It needs a connected service and does nothing otherwise.
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(),
              null, this, this.audioService.getClass());
          intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX",
              (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventPrefix();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getPauseAction(),
              null, this, this.audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(),
              null, this, this.audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Prev goes to the service when it plays this list. Otherwise only the local current index
        // moves back and the rows redraw, with no playback.
        if (this.isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(
              this.audioService.getPreviousAction(), null,
              this, this.audioService.getClass());
          startService(intent);
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio264998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        // Next goes to the service when it plays this list. Otherwise only the local current index
        // advances (MANUAL) and the rows redraw, with no playback.
        if (this.isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(
              this.audioService.getNextAction(), null,
              this, this.audioService.getClass());
          startService(intent);
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio264998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles from the stored mode, not the playlist's, so the button works before any
        // playlist exists.
        Playlist.ShuffleMode shuffleMode = Audio264998.this.loadShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
        Playlist.RepeatMode mode = this.loadRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio264998_activity_title);

    // Inflates the control bar into the stub. NO_ID keeps the id of the inflated layout's own
    // root, so later lookups find the controls by that id.
    ViewStub controlStub = (ViewStub) this.findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.music_controls);
      controlStub.setInflatedId(View.NO_ID);
      View controlsView = controlStub.inflate();
      if (controlsView == null) {
        controlStub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton rewButton = (ImageButton) this.findViewById(R.id.prev);
    if (rewButton != null) {
      rewButton.setOnClickListener(this);
    }

    ImageButton ffButton = (ImageButton) this.findViewById(R.id.next);
    if (ffButton != null) {
      ffButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    // The layout must contain R.id.recycler; the field is used without null checks elsewhere.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.themeColor == -1) {
      this.themeColor = AppInfo.getAppNameResId(this);
    }

    boolean hasTrackInfo = false;

    // Restores dialog, title and refresh-action state saved by onSaveInstanceState. A restored
    // pending item means a track-info fetch was under way.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
          "GettingTrackInfo");
      hasTrackInfo = this.pendingTrackInfoItem != null;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    this.pendingRefresh = false;
    // When the manager is idle, an expandable list is loaded from storage (the reply arrives by
    // broadcast). Any other list is built synchronously from the four resource arrays.
    if (!Audio264998_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio264998_track_types, R.array.Audio264998_track_files);
      if (playlistExpandable) {
        this.needRefreshAction = true; // Waiting for the expand/load
        // 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before widening to long.
        long maxAgeMs = 1 * 24 * 60 * 60 * 1000;              // 24 hours
        // With track info on screen or pending, the maximum age passed to the manager is 0 instead
        // of 24 hours.
        if (this.showingTrackInfo || hasTrackInfo) {
          maxAgeMs = 0;
        }
        loadPlaylistFromCache(maxAgeMs);
      } else {
        // Configure playlist and set it on the adapter
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio264998/playlist_747250_245788_264998";
        expander = expander.fromResources(this,
            R.array.Audio264998_track_files,
            R.array.Audio264998_track_titles,
            R.array.Audio264998_track_descriptions,
            R.array.Audio264998_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        this.playlist = expander.build();
        this.refreshList();
      }
    } else {
      // The manager is busy: restored flags are kept. A fresh launch recomputes them, and a
      // running expand restarts the spinner.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio264998_track_types, R.array.Audio264998_track_files);
        this.needRefreshAction = playlistExpandable;
      }
      if (Audio264998_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();   // PlaylistManager is still running
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout linearLayout = (LinearLayout) findViewById(
        R.id.contentAdLayout);
    AdManager.loadBanner(this, linearLayout);

    Display display = ((WindowManager) getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }

    // -1 means "no toolbar color yet", so colors come from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyThemeColors(-1);
  }

  @Override
  protected void onStart() {
    super.onStart();

    this.streamType = PodcastPreferences.getPlayerType(this);

    // Binding, rather than starting, the service: the connection callback delivers audioService,
    // and onStop unbinds.
    if (!this.serviceBound && !this.serviceBindRequested) {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (this.audioServiceReceiver == null) {
      // The filter covers the five service broadcasts that AudioServiceReceiver tests for.
      IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
      filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
      filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
      filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      // The filter covers the five manager replies that PlaylistManagerReceiver tests for.
      IntentFilter filter = new IntentFilter(
          "com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264998.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // Refreshes the seek bar in case the service was already bound before this onStart.
    initSeekBar();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the scroll position, playback state and current index each time the screen leaves the
    // foreground.
    savePlayerState();
    this.configChanging = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stop track info task here (in case during configuration change, etc.)
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save playlist, if needed
    if (this.playlistExpandable) {
      // An expandable list is saved on every stop unless the manager is already saving one.
      if (!Audio264998_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    if (this.cacheRefreshTask != null) {
      this.cacheRefreshTask.cancel(true);
      this.cacheRefreshTask = null;
    }

    // Either flag means a bindService call is outstanding; both are cleared so the next onStart
    // binds again.
    if (this.serviceBound || this.serviceBindRequested) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.audioServiceReceiver != null) {
      this.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Dropping the cached views forces fresh lookups, and stopping the spinner and blinker keeps
    // them from running while the screen is hidden.
    this.trackTitleView = null;   // Force lookup next onStart, in case layout changes
    this.seekBar = null;          // Force lookup next onStart, in case layout changes
    this.stopRefreshAnimation();
    if (this.titleBlinker != null) {
      this.titleBlinker.stop();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing enabled the share action is pinned to the toolbar with its icon; otherwise it
    // is removed from the menu.
    if (this.shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh entry stays only when the list can be expanded. A spinner asked for before the
    // menu existed starts now.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // Saves the list scroll and player state first, then re-expands the list from resources.
      case R.id.refresh:
        savePlayerState();
        this.expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.stop:
        if (this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(),
              null, this, this.audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      // Prefers the service's now-playing text, skipping the no_track placeholder and adding the
      // uri for remote items. Without a service track it describes the playlist's current item,
      // and as a last resort it uses the app name.
      case R.id.share:
        String nowPlayingText = "";
        if ((this.audioService != null) && this.audioService.hasTrack()) {
          String audioTitle = this.audioService.getNowPlayingText();
          if ((audioTitle != null) && (audioTitle.length() > 0) &&
              !audioTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, audioTitle);
          }
          AudioItem item2 = this.audioService.getCurrentItem();
          if ((item2 != null) && item2.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText = nowPlayingText + " ";
            }
            nowPlayingText = nowPlayingText + item2.uri;
          }
        } else if ((this.playlist != null) &&
            (this.playlist.getCurrentIndex() != -1)) {
          AudioItem item2 = this.playlist.getCurrentItem();
          nowPlayingText = describeTrack(item2);
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to,
              AppInfo.getAppName(this, this.themeColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        this.startActivity(sendIntent);
        handled = true;
        break;

      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored shuffle and repeat modes.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = Audio264998.this.loadShuffleMode();
        int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        MenuItem item = shuffleMenu.findItem(shuffleItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        MenuItem item = repeatMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves everything onCreate restores. The scroll offset is read from the open dialog only
    // while track info is showing.
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo) {
      if (this.trackInfoView != null) {
        View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          this.scrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", this.scrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Request codes 1, 2 and 3 come from setAsMediaType. A grant finishes the stored action, and
    // after any result the pending pair is cleared.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          assignAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          assignAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          assignAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode,
            permissions, grantResults);
      }
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // When returning to an expandable list, the manager's stored status decides the next step:
    // EXPANDED triggers a fresh expand, SAVED a load of at most 24 hours old. Any other status
    // leaves the list as it is.
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio264998_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Contents previously saved, have to load playlist (maximum age 24 hours)
        long maxAgeMs = 1 * 24 * 60 * 60 * 1000;
        this.loadPlaylistFromCache(maxAgeMs);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change in progress; onPause clears the flag.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Dialog 2 fills the inflated track-info view. Each section's heading, divider and text are
      // shown only when that field has text, and hidden entirely otherwise.
      case 2:
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
          TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
              titleTextView.setText(this.trackInfoTitle);
            } else {
              titleTextView.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
          if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(this.trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }
          View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
          View albumLine = this.trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
          if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(this.trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }
          View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
          View yearLine = this.trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
          if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(this.trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
          if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(this.trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
          if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(this.trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(
                  R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll happens after the ScrollView has laid out the new
                // description text.
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, Audio264998.this.scrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
        break;

      // Dialog 3 starts the fetch for the pending item. Live streams use OnlineMetadataTask unless
      // the uri equals lastBad7Html, in which case info shows at once with an empty result. Other
      // items use FileInfoTask, reading assets through a file descriptor and anything else by uri.
      case 3: {
        final AudioItem item = this.pendingTrackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewStatusHtml(item.uri)) {
              // Check for track info URL that isn't known already
              this.pendingTrackInfoItem = item;
              OnlineMetadataTask.LoadListener listener = new Audio264998MetadataListener(this, item);
              OnlineMetadataTask onlineTask = new OnlineMetadataTask(listener);
              this.trackInfoTask = onlineTask;
              onlineTask.execute(new String[] { item.uri });
            } else {
              showTrackInfo(item, AudioResult.empty());
            }
          } else {
            this.pendingTrackInfoItem = item;
            TrackInfoListener listener = new Audio264998TrackInfoListener(this, item);
            if (item.isAsset()) {
              FileInfoTask assetTask = new FileInfoTask(listener);
              this.trackInfoTask = assetTask;
              try {
                String assetFileName = item.uri;
                String folder = this.playlist != null ? this.playlist.folder : null;
                // Assets live under the playlist folder when one is set. For example, folder "F"
                // and uri "a.mp3" open "F/a.mp3", while an empty folder opens "a.mp3".
                String assetFilePath = (folder != null) && !"".equals(folder)
                    ? folder + "/" + assetFileName : assetFileName;
                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilePath) });
              } catch (IOException e) {
                e.printStackTrace();
                // A missing asset clears the fetch state and still posts a task that shows the
                // dialog for this item.
                this.trackInfoTask = null;
                this.pendingTrackInfoItem = null;
                if (this.handler != null) {
                  this.handler.post(new Audio264998ShowInfoTask(this, item));
                }
              }
            } else {
              FileInfoTask fileTask = new FileInfoTask(listener);
              this.trackInfoTask = fileTask;
              fileTask.execute(new String[] { item.uri });
            }
          }
        } else if (this.handler != null) {
          // Without a pending item, the error task is posted instead of any fetch.
          this.handler.post(new Audio264998ErrorTask(this));
        }
        break;
      }

      default:
        break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // Builds the track-info dialog once. Both OK and cancel clear showingTrackInfo so a
      // recreated activity does not reopen it.
      case 2:
        LayoutInflater inflater = LayoutInflater.from(Audio264998.this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(Audio264998.this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                Audio264998.this.showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Audio264998.this.showingTrackInfo = false;
          }
        }).create();
        break;

      // The indeterminate progress dialog shown during a fetch. Cancelling it cancels the task and
      // removes the dialog, so the next showDialog(3) creates it again and onPrepareDialog starts
      // a new fetch.
      case 3:
        dialog = new ProgressDialog(Audio264998.this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (Audio264998.this.trackInfoTask != null) {
              Audio264998.this.trackInfoTask.cancel(true);
              Audio264998.this.trackInfoTask = null;
              Audio264998.this.pendingTrackInfoItem = null;
              Audio264998.this.removeDialog(3);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  private void setTrackInfo(AudioItem item, AudioResult result) {
    // The empty result is recognized by reference against AudioResult.empty(). A real result adds
    // its song title below the item title after a blank line and builds the trackInfoShoutcast
    // text from the status, listener counts and bitrate.
    if ((result != null) && (result != AudioResult.empty())) {
      String eol = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + eol + eol
            + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
          .append((result.status != 0)
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline))
          .append(eol)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
          .append(eol)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
          .append(eol)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
          .append(eol)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always blanked here, so those dialog sections stay hidden; the
    // description comes from the playlist item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called by the metadata listeners when a fetch ends. The dialog swap is posted to the
   * main-thread handler: close the progress dialog, fill the fields, reset the scroll, then show
   * the info dialog.
   */
  void showTrackInfo(final AudioItem item, final AudioResult result) {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        public void run() {
          Audio264998.this.removeDialog(3);
          Audio264998.this.setTrackInfo(item, result);
          scrollY = 0;
          Audio264998.this.showingTrackInfo = true;
          Audio264998.this.showDialog(2);
          isNewStatusHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for any non-null uri that differs from lastBad7Html; while that field is null, any
   * non-null uri counts as new.
   */
  private boolean isNewStatusHtml(String html) {
    return (html != null) && !html.equals(lastBad7Html);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // The checker decides from this activity and the "material" key whether up-navigation to a
    // parent is possible.
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    // -1 means the palette gave no background, so only the text color is applied.
    if (bgColor != -1) {
      this.toolbarBackgroundColor = bgColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarBackgroundColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Expands the refresh item's action view as a spinner. Without the menu item yet, it records the
   * request for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  private void applyThemeColors(int textColor) {
    // -1 asks for the toolbar theme's text color. The icon color is then a dimmed form of that
    // text color, used for inactive shuffle and repeat icons.
    if (textColor == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
      }
    } else {
      this.textColor = textColor;
    }
    this.iconColor = this.textColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      this.iconColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, theme),
          this.textColor);
    }
    ImageView playIcon = (ImageView) this.findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.textColor);
    }
    TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(this.textColor);
    }
    ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(this.textColor);
    }
  }

  /**
   * The first call creates the adapter with this activity as click and context-menu listener;
   * later calls only swap its playlist. It then restores the "listIndex" scroll saved by
   * savePlayerState.
   */
  private void refreshList() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new TrackListAdapter(this,
            this, this, this.playlist, R.layout.audio_list_row_audio264998));
      } else {
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int scrollPosition = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(scrollPosition);
        }
      }
      // A pending refresh restarts playback at track 0 if the service is stopped, or paused on
      // another list; it then clears the flag.
      if (this.pendingRefresh && (this.playlist != null) && (this.audioService != null)) {
        boolean isQueued = this.playlist.matches(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !isQueued)) {
          this.playTrack(0);
        }
        this.pendingRefresh = false;
      }
    }
  }

  private void savePlayerState() {
    if (this.layoutManager != null) {
      // Uses the first fully visible row, or 0 when none is fully visible, as the scroll position
      // that refreshList restores.
      int scrollPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (scrollPosition == RecyclerView.NO_POSITION) {
        scrollPosition = 0;
      }
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", scrollPosition);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio264998_activity_title);
  }

  /**
   * Looks the seek bar up again on each call because onStop clears it. The bar is enabled only
   * while the service is working on this screen's list. Max, position and total time come from the
   * service, and polling starts if it is playing.
   */
  private void initSeekBar() {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if ((this.audioService != null) && this.isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleView == null) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          if (position != -1) {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        // Only user drags seek the player, and only for this screen's list; programmatic
        // setProgress calls pass fromUser false and are ignored.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (Audio264998.this.audioService != null) {
                if (Audio264998.this.isPlayingCurrentPlaylist()) {
                  Audio264998.this.audioService.seekTo(progress);
                }
                Audio264998.this.setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // The service cannot be null here: this branch requires isPlayingCurrentPlaylist.
        this.updatePlayPauseButtons(Audio264998.this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of play and pause is visible. Pause shows only when the service plays this
    // screen's list.
    boolean showPause = isPlaying && isPlayingCurrentPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name and throws for any other value. Callers pass
   * only the ringtone, notification and alarm types.
   */
  private String getTypeName(int settingsTypeMask) {
    String name = "";
    switch (settingsTypeMask) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + settingsTypeMask);
    }
    return name;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = this.getSharedPreferences(
        "com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      // A missing key yields SEQUENTIAL. The fallbacks below run only when no preferences object
      // is returned.
      String str = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(str);
    }
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = this.getSharedPreferences(
        "com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      // A missing key yields OFF. The fallbacks below run only when no preferences object is
      // returned.
      String str = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(str);
    }
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      // SHUFFLE keeps the current drawable tinted with the active text color; other modes reset it
      // to the plain shuffle drawable with the dimmed icon color.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleIcon.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      // ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end tinted with
      // the active text color, and OFF with the dimmed icon color.
      switch (repeatMode) {
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Brings the cache state of the playlist's items in line with the files on disk and the
   * current playback state.
   */
  final class CacheRefreshTask extends AsyncTask {
    /**
     * Must be assigned before execute; doInBackground dereferences it without a check.
     */
    Audio264998 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      // Without a playlist or a cache service nothing is checked and the result is false.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean cacheEnabled = CacheSettings.isAvailable();
        boolean downloadEnabled = CacheSettings.isAvailable();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // For a list the service is not playing, an empty item serves as the current one, so no
          // track counts as current.
          AudioItem currentItem = isCurrentPlaylist
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null) {
              String uri = trackItem.uri;
              boolean isCurrentTrack = trackItem.isSameTrack(currentItem);
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A cached flag is cleared when caching is off or the file has vanished from disk.
                if (cacheItem.cached && !(cacheEnabled && activity.cachedFileExists(uri))) {
                  activity.audioCacheService.setCached(uri, false);
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued downloads are requested again when downloads are allowed. Otherwise a
                // track still marked playing or streaming that is no longer the current one is
                // reset to STOPPED.
                if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                  if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    activity.audioCacheService.requestDownload(trackItem.uri, false, false);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's cache status follows the player: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (isCurrentPlaylist && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // With no service, only the cached-file check runs, because no track can be current.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null) {
              String uri = trackItem.uri;
              if (activity.audioCacheService.contains(uri)
                  && activity.audioCacheService.getItem(uri).cached
                  && !(cacheEnabled && activity.cachedFileExists(uri))) {
                activity.audioCacheService.setCached(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Redraws rows only when the scan changed some cache state and the task was not cancelled
      // meanwhile.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
