/*
 * Runs one audio playlist screen: it shows a Playlist in a RecyclerView, drives playback through a
 * bound AudioService, and offers per-track actions such as setting a ringtone, sharing, cache
 * control and a track-info dialog. On create, an expandable playlist is requested from
 * Audio264990_PlaylistManager, which answers by broadcast; a fixed playlist is built at once from
 * resource arrays. onStart binds the player and registers the receivers, and onStop saves state,
 * unbinds and unregisters them. Service broadcasts are applied to the seek bar, title, play/pause
 * buttons and list rows only while the service plays a playlist matching the one shown. Shuffle
 * and repeat modes live in a shared preferences file and are copied into both the shown playlist
 * and the service's playlist.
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

/**
 * Serves as its own click listener for the transport buttons and as the track click and
 * context-menu listener that refreshTrackList hands to TrackListAdapter.
 */
public class Audio264990 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen, looked up with
   * the key "material", can be reached.
   */
  private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Compared by isNewHtml with a live stream's uri; when they are equal, the track-info dialog
   * skips the online metadata fetch and shows the item with an empty result. Volatile so a value
   * written on another thread is seen by the main thread.
   */
  volatile String lastBadHtml;
  private MenuItem refreshItem;
  /**
   * needsRefresh asks for the first track to start once the service and list are ready;
   * needRefreshAction keeps the refresh item in the options menu; startProgress remembers a
   * spinner request made before the menu exists; playlistExpandable says whether the playlist
   * comes from the playlist manager.
   */
  private boolean needsRefresh, needRefreshAction, startProgress, configChanging, playlistExpandable;

  private Playlist playlist;

  private SeekBar seekBar;
  private TextView trackTitleView, timeCurrentView, timeTotalView;
  private ImageButton playButton, pauseButton;

  /**
   * serviceStarting marks a bind that was requested but has not connected yet, so onStart does not
   * bind twice; onStop unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false, serviceStarting = false;
  private CacheSession cacheLoader;
  private boolean cacheBound;

  private AudioService audioService;
  private AudioCacheService cacheService;

  /**
   * Held so onStop can cancel a running cache reconciliation; a cancelled task skips its list
   * refresh in onPostExecute.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The item whose information the track-info dialog is fetching; it is saved as
   * "GettingTrackInfo" so a fetch in progress is started again after a configuration change.
   */
  AudioItem pendingItem;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Texts shown by the track-info dialog; onSaveInstanceState and onCreate carry them across
   * configuration changes, and onPrepareDialog hides each section whose text is null or empty.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  int trackInfoScrollY;
  MetadataTask infoTask;
  private String statusText;
  private View trackInfoView;
  boolean showingTrackInfo;
  private int toolbarColor;
  /**
   * Both colors are replaced by applyThemeColors at the end of onCreate and again when the toolbar
   * swatch arrives.
   */
  private int controlColor = -536870913, indicatorColor = -536870913;
  int accentColor = -1;
  /**
   * A sound-setting request held across the permission dialog and the system settings screen; -1
   * in either field means no request is pending.
   */
  private int pendingRequestCode = -1, pendingRequestArg = -1;
  private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true;
  private boolean shareIconEnabled = true;
  private boolean blinkOn = false;
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * Created with the thread that constructs the activity, the main thread, so runnables posted
   * from task callbacks run where dialogs may be shown.
   */
  private final Handler handler = new Handler();
  /**
   * Reused by showToast so a new message replaces the text of the toast already on screen instead
   * of queueing another one.
   */
  private Toast toast = null;

  /**
   * Display rotation read once in onCreate; -1 until then.
   */
  private int rotation = -1;


  // Player listeners

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The service returns a ServiceBinder whose serviceRef holds the service instance;
      // audioService must be set before updateSeekBar, which reads it.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Brings the seek bar, times and buttons in line with whatever the service is already doing
      // when this screen binds to it.
      updateSeekBar();

      // A paused player makes the current-time label blink, the same cue the Paused broadcast
      // gives.
      if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
        if ( blinker != null ) blinker.start();
      }
      // Reconciles the two playlists: an empty service receives ours without starting playback; a
      // service already holding a matching playlist keeps it, and this screen adopts the service's
      // instance so its current index and states show in the list.
      if (playlist != null && audioService != null) {
        // If the service already has a playlist, it takes priority when it's the one we are showing.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          // Show the playlist that the service is using.
          TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // A pending refresh starts the first track only after the service is bound, because
        // playTrackAt needs audioService.
        if (needsRefresh) {
          playTrackAt(0);
          needsRefresh = false;
        }
      }

      // The indicators are drawn from the stored preferences, not from the service, so they agree
      // with the options menu.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // Same ServiceBinder scheme as the player connection; the cache service is then asked for
      // this screen's cache file by name.
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      cacheService.requestCacheFile("Audio264990_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // Drops the cache session along with the binding.
      cacheLoader = null;
    }
  };

  /**
   * Each tick flips the current-time label between visible and invisible; it is started on Paused
   * and stopped on every other state, which also forces the label visible again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkOn)
          timeCurrentView.setVisibility(View.VISIBLE);
        else
          timeCurrentView.setVisibility(View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });


  // Broadcast monitors

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }


  /**
   * Applies player broadcasts to the controls. All of them are ignored unless isPlayingPlaylist
   * holds, so a service playing another screen's playlist cannot change this screen's seek bar or
   * title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore broadcasts if we have a different playlist from the one that the service is playing.
      if (isPlayingPlaylist()) {

        if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
          intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
          // The STATE extra must hold the name of a PlaybackState constant; valueOf throws on null
          // or on any other name.
          switch (AudioService.PlaybackState.valueOf(state)) {
            case Stopped:
              // seekBar is cleared in onStop, so it is looked up again before it is reset to zero.
              if (seekBar == null)
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              if ( blinker != null && timeCurrentView != null ) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              // On stop, a title other than the "no track" text is blanked; the "no track" text
              // itself is left in place.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;

            // Preparing already shows the pause button and the new title so the controls react
            // before the audio starts.
            case Preparing:
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());
              updatePlayPauseButtons(true);
              if ( blinker != null && timeCurrentView != null ) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTime("0:00");
              break;

            case Paused:
              updatePlayPauseButtons(false);
              if ( blinker != null )
                blinker.start();

              break;

            // updateSeekBar also restarts the once-a-second progress updater that stops while
            // playback is not running.
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if ( blinker != null && timeCurrentView != null ) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }

              break;

            default:
              break;
          }

          // Rows draw per-track play state, so every state change redraws the whole list.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if ( adapter != null )
            adapter.notifyDataSetChanged();
        }

        else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The position arrives in the same units as the seek bar's max, which updateSeekBar
            // sets from getDuration.
            int position = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            String timeText = TimeFormatter.format(position);
            setCurrentTime(timeText);
          }
        }

        else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the "no track" string; while the player is stopped and the shown
          // title is something other than "no track", the new text is replaced by an empty title
          // instead.
          if (text == null || text.length() == 0)
            text = getString(R.string.no_track);
          else if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
          setTrackTitle(text);
        }

        else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)) {
        }

        else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
          // A missing message leaves the current title unchanged.
          String errorMessage = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
          if (errorMessage != null)
            setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reacts to the playlist manager: a loaded or expanded playlist replaces the shown one, a
   * missing saved playlist triggers an expansion, and an expansion error stops the refresh
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // If the service has a playlist, we don't want to change it, unless it's for the same activity.
        boolean shouldRestartListener = false;
        // Computed before the playlist field is replaced, so the test compares the service's
        // playlist with the old shown one: only a service with no playlist, or one matching this
        // screen, is handed the new playlist.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioService != null && (servicePlaylist == null || servicePlaylist.matches(playlist)))
          shouldRestartListener = true;

        // Stored shuffle and repeat modes override whatever the loaded playlist carried, so the
        // user's last choice survives a reload.
        Playlist.RepeatMode repeat = loadRepeatMode();
        Playlist.ShuffleMode shuffle = loadShuffleMode();

        Playlist newPlaylist = Audio264990_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          // syncServicePlaylist carries the service's current track and state into the new
          // playlist before the list is redrawn, so the playing row stays marked.
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // Saves right away so the copy on disk matches what is shown.
          savePlaylist();
          if (shouldRestartListener) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();
          // After a reload the blink cue has to be restarted when the service sits paused on this
          // playlist.
          if ( audioService != null && isPlayingPlaylist() ) {
            if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
              if ( blinker != null ) blinker.start();
            }
          }
        }
      }

      else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so it is built from scratch; PLAYLIST_EXPANDED or ERROR
        // then arrives.
        expandPlaylist();
      }

      else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // If the service has a playlist, we don't want to change it, unless it's for the same activity.
        boolean shouldRestartListener = false;
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        // Same rule as for a loaded playlist: the service's playlist is replaced only when it is
        // empty or matches this screen.
        if (audioService != null && (servicePlaylist == null || servicePlaylist.matches(playlist)))
          shouldRestartListener = true;

        Playlist.RepeatMode repeat = loadRepeatMode();
        Playlist.ShuffleMode shuffle = loadShuffleMode();

        Playlist newPlaylist = Audio264990_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (shouldRestartListener) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Ends the spinner that expandPlaylist started, whether or not a playlist came back.
        hideRefreshing();
      }

      else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }

      else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // The STATUS extra must name a PlaylistStatus constant; valueOf throws otherwise. Only
          // ERROR_EXPANDING has an effect, stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshing();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }


  // Buttons

  private boolean isPlayingPlaylist() {
    // True only when the service exists, a playlist is shown and it matches the service's
    // playlist; the broadcast handlers and controls use this to tell this screen's playback from
    // another's.
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
  }

  /**
   * The pause button shows only when the player runs this screen's playlist; for example, while
   * the service plays another screen's list, playing is true but the play button stays visible
   * here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean playingPlaylist = playing;
    if ( playing )
      playingPlaylist = (isPlayingPlaylist());

    // Buttons are looked up lazily because the controls layout is inflated from a stub and may be
    // missing.
    if ( playButton == null ) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if ( playButton != null ) {
      if ( playingPlaylist ) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if ( pauseButton == null ) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if ( pauseButton != null ) {
      if ( playingPlaylist ) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sets the playlist's current index, then reads the item through the adapter, whose positions
   * are playlist indexes; nothing is sent when the adapter has no item there or the service is not
   * bound yet.
   */
  private void playTrackAt(int index) {
    if ( playlist != null )
      playlist.setCurrentIndex(index);
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

    if (item != null) {
      if (audioService != null) {
        // The service receives this screen's playlist before the play intent, so TRACK_INDEX is
        // read against the right list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playerIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", index);

        startService(playerIntent);
        // Clearing the cached title view makes the next updateSeekBar look it up again and write
        // the service's now-playing text, since it only sets the title while the view is null.
        trackTitleView = null;
        if (!serviceBound) {
          // Bind to the service if we aren't bound yet.
          serviceStarting = true;
          // The play intent doubles as the bind intent; the connection callback then updates the
          // controls.
          bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          // Update the seek bar and Play/Pause buttons visibility.
          updateSeekBar();
        }
      }
    }
  }


  // Audio player seek bar

  private void setTrackTitle(String title) {
    // The raw title is kept even when the view is missing, because it is saved in instance state
    // and compared with the "no track" string.
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  private void setCurrentTime(String time) {
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(time);
  }

  private void setTotalTime(String time) {
    if (timeTotalView == null)
      timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null)
      timeTotalView.setText(time);
  }

  /**
   * Copies the service position to the seek bar and time label, then reposts itself one second
   * later while the service is playing; a position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) { // Some layouts don't have a SeekBar
          int position = audioService.getPosition();
          if ( position != -1 ) {
            seekBar.setProgress(position);
            String timeText = TimeFormatter.format(position);
            setCurrentTime(timeText);
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Looks the seek bar up on every call because onStop clears it. It is enabled only while the
   * service plays this screen's playlist; otherwise it is disabled and left as it is.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if ( seekBar != null ) {
      if ( audioService != null && isPlayingPlaylist() ) {
        seekBar.setEnabled(true);
        if ( audioService.hasTrack() ) {
          // The max is set before the progress so the progress falls inside the range.
          seekBar.setMax(audioService.getDuration());
          String title = null;
          // The title is written only when the cached view is null, which playTrackAt and onStop
          // arrange.
          if ( trackTitleView == null ) {
            title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          int position = audioService.getPosition();
          if ( position != -1 ) {
            seekBar.setProgress(position);
            String timeText = TimeFormatter.format(position);
            setCurrentTime(timeText);
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          // A duration of -1 shows "0:00" as the total time.
          if ( duration != -1 ) {
            String timeText = TimeFormatter.format(duration);
            setTotalTime(timeText);
          }
          else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // The listener is installed again on every call; only drags by the user seek, and only
        // while this screen's playlist is playing, so the time label can move without any seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist())
                audioService.seekTo(progress);
              String timeText = TimeFormatter.format(progress);
              setCurrentTime(timeText);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // Runs after the seek bar work so the buttons match the service's current play state.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }


  // Callback to respond to track clicks

  @Override
  public void onTrackSelected(int position) {
    // Negative positions, such as a row with no adapter position, are ignored.
    if ( position >= 0 ) {
      playTrackAt(position);

      buildEventName();
      getActivityTitleForAnalytics();
    }
  }


  /**
   * Lower-cases "Audio" and appends "_event", giving "audio_event".
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Reconciles the cache service's per-track records with the player on a background thread and
   * returns whether any record changed, so onPostExecute redraws the list only when needed. The
   * activity field must be set before execute, because doInBackground reads it at once.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio264990 activity;
    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean stateWasChanged = false;

      if (activity.playlist != null && activity.cacheService != null) {

        // Both flags come from the same CacheSettings.isAvailable() result.
        boolean autoDelete = CacheSettings.isAvailable(),
                autoDownload = CacheSettings.isAvailable();

        if ( activity.audioService != null ) {
          // The service's current item counts only when the service plays a playlist matching this
          // one; otherwise AudioItem.empty() is compared, so the current-item rules below apply
          // only when sameList is true.
          boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem = (sameList ? activity.audioService.getCurrentItem() : AudioItem.empty());

          // The cancel check in the loop condition lets onStop end the work between items.
          for ( int i = 0, l = activity.playlist.size(); i < l && !isCancelled(); ++i ) {
            AudioItem item = activity.playlist.getItem(i);
            if ( item == null )
              continue;
            String uri = item.uri;
            boolean isCurrent = item.isSameTrack(currentItem);

            if ( activity.cacheService.contains(uri) ) {
              CacheItem cacheItem = activity.cacheService.getItem(uri);

              // Has the file changed on the server?
              boolean stale = cacheItem.cached;
              // Clears the cached flag when auto delete is off, the uri is null or empty, or no
              // file exists at the cache service's path for the uri; it stays set only when auto
              // delete is on and the file is present.
              if ( stale ) {
                // Mark the stale item as not cached, unless its file may be kept.
                if ( !autoDelete || activity.cacheService == null || uri == null || uri.length() == 0 ||
                  !(new File(activity.cacheService.getPath(uri)).exists()) ) {
                  activity.cacheService.setCached(uri, false);
                  stateWasChanged = true;
                }
              }

              CacheItem.CacheState state = cacheItem.state;

              // Resume queued downloads when automatic downloading is enabled.
              if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
                if ( item.isDownloadable() && !item.type.isLiveStream() )
                  activity.cacheService.requestDownload(item.uri, false, false);
              }

              // Is the UI showing that an item is playing or streaming, but the current track is different?
              else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) && !(sameList && isCurrent) ) {
                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                stateWasChanged = true;
              }
            }

            // Handle the current item.
            if ( sameList && isCurrent ) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  stateWasChanged = true;
                }
                else {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  stateWasChanged = true;
                }
              }
              else if ( activity.audioService.isPaused() ) {
                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                stateWasChanged = true;
              }
            }
          }
        }

        else {
          // Without a player only the cached-file check runs; no play states are touched.
          for ( int i = 0, l = activity.playlist.size(); i < l && !isCancelled(); ++i ) {
            AudioItem item = activity.playlist.getItem(i);
            if ( item == null )
              continue;
            String uri = item.uri;
            if ( activity.cacheService.contains(uri) ) {
              CacheItem cacheItem = activity.cacheService.getItem(uri);

              // Has the file changed on the server?
              boolean stale = cacheItem.cached;
              if ( stale ) {
                // Mark the stale item as not cached, unless its file may be kept.
                if ( !autoDelete || activity.cacheService == null || uri == null || uri.length() == 0 ||
                  !(new File(activity.cacheService.getPath(uri)).exists()) ) {
                  activity.cacheService.setCached(uri, false);
                  stateWasChanged = true;
                }
              }
            }
          }
        }

      }

      return new Boolean(stateWasChanged);
    }

    @Override
    protected void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so the cast and unboxing cannot meet null.
      boolean stateWasChanged = (Boolean) result;

      // A task cancelled by onStop does not touch the list.
      if ( !isCancelled() ) {
        if ( stateWasChanged && activity.recyclerView != null ) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if ( adapter != null )
            adapter.notifyDataSetChanged();
        }
      }
    }
  }


  // Playlist

  private void loadPlaylist(long maxAgeMillisecs) {
    // The PlaylistManager loads the last saved version of the playlist and broadcasts the result.
    Intent playlistIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.action.LOAD", null, this, Audio264990_PlaylistManager.class);
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 to force
    // a fresh result while track info is open, otherwise 86400000 ms (24 hours), the same as
    // onRestart.
    playlistIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264990_playlist.json");
    playlistIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(playlistIntent);
  }

  private void savePlaylist() {
    Intent playlistIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.action.SAVE", null, this, Audio264990_PlaylistManager.class);
    playlistIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264990_playlist.json");
    // The playlist is handed to the manager before the SAVE intent is sent, so the service saves
    // this instance and not an older one.
    Audio264990_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Publishes an empty expander-built playlist to the manager, then asks the manager to fill it
   * from the track resource arrays and save it after expanding. The spinner started here ends on
   * PLAYLIST_EXPANDED or on ERROR with ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent expanderIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264990_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio264990/playlist_747250_245788_264990";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist newPlaylist = expander.build();
    Audio264990_PlaylistManager.setCurrentPlaylist(newPlaylist);
    expanderIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264990_track_files);
    expanderIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264990_track_titles);
    expanderIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264990_track_descriptions);
    expanderIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264990_track_types);
    expanderIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264990_playlist.json");
    expanderIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expanderIntent);

    // Spinner and request are tied together here; hideRefreshing in the receiver ends it.
    showRefreshing();
  }

  /**
   * Hands a new playlist to the service while keeping the service's current track and playback
   * state. A service playlist that is another instance and does not match the new one is left as
   * it is and the method returns without touching the service.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist currentServicePlaylist = audioService.getPlaylist();
      // With no playlist in the service, the new playlist is simply installed.
      if (currentServicePlaylist != null) {
        Playlist.sync();
        // Callers assign the new playlist to the field first, so this checks whether the service
        // already holds that very instance; only then is the index search skipped.
        if (!currentServicePlaylist.isSameInstance(playlist)) {
          // A different version of the service's playlist: keep the service's current track, if the new playlist has it.
          if (!currentServicePlaylist.matches(newPlaylist))
            return;
          // Example: the service list is at index 3 and its item 3 is the service's current item,
          // so index 3 is kept. If item 3 differs, the current item is searched in the new list,
          // by item and then by uri, say found at 5; when it is not found or the service has no
          // current item, the index is -1.
          int servicePlaylistIndex = currentServicePlaylist.getCurrentIndex();
          if (servicePlaylistIndex == -1 || !(AudioItem.areSame(currentServicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()))) {
            AudioItem currentTrackAudioItem = audioService.getCurrentItem();
            if (currentTrackAudioItem != null) {
              servicePlaylistIndex = newPlaylist.indexOf(currentTrackAudioItem);
              if (servicePlaylistIndex == -1)
                servicePlaylistIndex = newPlaylist.indexOfUri(currentTrackAudioItem.uri);
            }
            else
              servicePlaylistIndex = -1;
          }

          // The index is applied only when the new playlist accepts it as valid; otherwise the new
          // playlist keeps its own current index.
          if (newPlaylist.isValidIndex(servicePlaylistIndex))
            newPlaylist.setCurrentIndex(servicePlaylistIndex);
        }
        // Copies the service state so the list can draw the playing row straight away.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Creates the adapter on first use with this activity as all three listeners; later calls only
   * swap the playlist into the existing adapter.
   */
  private void refreshTrackList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null)
        recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264990));
      else {
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }

      // Restores the scroll position that savePlaybackState stored under "listIndex"; 0 when it
      // was never saved.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int position = preferences.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(position);
      }

      // Start from the first track if a refresh was requested.
      if (needsRefresh && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist ))
          playTrackAt(0);
        needsRefresh = false;
      }
    }
  }

  /**
   * Stores the first fully visible row, using 0 when no row is fully visible, together with the
   * playlist's state and current index, in the activity's own preferences. Runs on pause and
   * before a manual refresh.
   */
  private void savePlaybackState() {

    if (layoutManager != null) {
      int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentIndex == -1)
        currentIndex = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", currentIndex);
          if ( playlist != null ) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before the activity may be
          // stopped.
          editor.commit();
        }
      }
    }
  }

  /**
   * Shared preferences file for the shuffle and repeat modes under the keys "PLAYLIST_MODE" and
   * "REPEAT_MODE", apart from the per-activity preferences used for list position.
   */
  private final static String prefsFileName = "com.obvirel.ustadzzainabukautsar.offline.AudioActivity";

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getSharedPreferences(prefsFileName, MODE_PRIVATE);
    if ( prefs != null ) {
      // A missing key yields OFF; a stored string that is not a RepeatMode name makes valueOf
      // throw IllegalArgumentException.
      result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    // valueOf either returns a constant or throws, so this fallback chain is reached only when
    // getSharedPreferences returns null.
    if ( result == null ) {
      if ( playlist != null )
        result = playlist.repeatMode;
      else if ( audioService != null )
        result = audioService.getRepeatMode();
      else
        result = Playlist.RepeatMode.OFF;
    }
    return result;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getSharedPreferences(prefsFileName, MODE_PRIVATE);
    if (prefs != null) {
      // A missing key yields SEQUENTIAL; other unknown names make valueOf throw, as with the
      // repeat mode.
      result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if ( result == null ) {
      if (playlist != null)
        result = playlist.shuffleMode;
      else if (audioService != null)
        result = audioService.getShuffleMode();
      else
        result = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return result;
  }

  /**
   * SHUFFLE tints the current icon with the full control color; SEQUENTIAL and any other mode
   * reset the shuffle icon and tint it with the dimmed indicator color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a shuffle mode to the shown playlist, the service's playlist, the indicator and the
   * preferences, then toasts a non-empty message. Order matters: the shown list is shuffled first,
   * and the service list is shuffled only when its order then differs, so a shared instance is not
   * shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if ( playlist != null ) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if ( servicePlaylist != null ) {
      servicePlaylist.shuffleMode = mode;
      // With no shown playlist, the service's list is shuffled unconditionally when SHUFFLE is
      // chosen.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(mode);

    SharedPreferences prefs = getSharedPreferences(prefsFileName, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * OFF and unknown modes use the plain repeat icon dimmed; ONE_TRACK uses the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the full control color, where the later setColorFilter call
   * decides the tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(Audio264990.this, R.attr.colorPrimary));
          indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Updates the service, the shown playlist, the indicator and the preferences in that order, then
   * shows a non-empty toast message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if ( playlist != null )
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);

    SharedPreferences prefs = getSharedPreferences(prefsFileName, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
   * and phone service for type 1; each failure shows its own toast. Otherwise SetRingtoneService
   * receives the item, the playlist folder and the type, and SetRingtoneReceiver hears its result.
   */
  private void setAsSound(int trackNumber, int soundType) {
    String soundFolderState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(soundFolderState)) {
      if ( playlist != null) {
        AudioItem item = null;
        if ( playlist.isValidIndex(trackNumber) )
          item = playlist.getItem(trackNumber);
        if ( item != null ) {
          if ( item.type.isLiveStream() )
            Toast.makeText(Audio264990.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          else if ( !hasPhoneService() && soundType == 1 )
            Toast.makeText(Audio264990.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          else {
            // Delegate the work to SetRingtoneService
            Intent setRingtoneIntent = new Intent(Audio264990.this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(setRingtoneIntent);
          }
        }
        else {
          Toast.makeText(Audio264990.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(Audio264990.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else { // external storage not available
      Toast.makeText(Audio264990.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only 1, 2 and 4 are accepted; any other type throws, so callers must pass one of these three
   * codes.
   */
  private String getSoundTypeName(int soundType) {
    String name;
    switch (soundType) {
      case 1:
        name = getString(R.string.ringtone);
        break;
      case 2:
        name = getString(R.string.notification_sound);
        break;
      case 4:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }


  // Permissions management

  private static final int PERMISSION_REQUEST_RINGTONE = 1,
                           PERMISSION_REQUEST_NOTIFICATION_SOUND = 2,
                           PERMISSION_REQUEST_ALARM_SOUND = 3;

  /**
   * Records the request as pending, then either asks for storage permission, through a rationale
   * dialog when the platform wants one, or, when it is already granted, sets the sound at once,
   * mapping request code 1 to type 1, 2 to 2 and 3 to 4.
   */
  private void handleStorageAction(int requestCode, int trackNumber) {
    pendingRequestCode = requestCode;
    pendingRequestArg = trackNumber;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
              switch (buttonId) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The positive button uses the pending code, so onRequestPermissionsResult can
                  // pair the answer with pendingRequestArg.
                  ActivityCompat.requestPermissions(Audio264990.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingRequestArg = -1;
            }
          });
      }
      else
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
    else {
      // Group ids 1 to 3 from the context menu arrive here as request codes, which is why the
      // permission codes equal the menu group ids.
      switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
          setAsSound(trackNumber, 1);
          break;
        case PERMISSION_REQUEST_NOTIFICATION_SOUND:
          setAsSound(trackNumber, 2);
          break;
        case PERMISSION_REQUEST_ALARM_SOUND:
          setAsSound(trackNumber, 4);
          break;
      }
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }


  /**
   * Request code for the system write-settings screen; it differs from 1 to 3 so onActivityResult
   * can tell it apart.
   */
  private static final int PERMISSION_CHANGE_WRITE_SETTINGS = 50;

  /**
   * Keeps the request pending while the user visits the system screen that lets this package
   * change settings; onActivityResult resumes it on return. Declining or cancelling the dialog
   * clears it.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackNumber) {
    pendingRequestCode = requestCode;
    pendingRequestArg = trackNumber;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int buttonId) {
          switch (buttonId) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent callSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              callSettingsIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
              startActivityForResult(callSettingsIntent, PERMISSION_CHANGE_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingRequestArg = -1;
              break;
            default:
              pendingRequestCode = -1;
              pendingRequestArg = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingRequestArg = -1;
        }
      });
  }

  /**
   * Both buttons share one handler, which tells them apart by the button id it receives.
   */
  private void showPermissionDialog(String text, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
    new AlertDialog.Builder(this)
      .setMessage(text)
      .setPositiveButton(android.R.string.ok, buttonHandler)
      .setNegativeButton(android.R.string.cancel, buttonHandler)
      .setOnCancelListener(cancelHandler)
      .create()
      .show();
  }

  /**
   * The permission result carries only the request code, so the track comes from
   * pendingRequestArg; a denial, or an empty result array, does nothing. Pending values are
   * cleared afterwards for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingRequestArg, 1);
        break;
      case PERMISSION_REQUEST_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingRequestArg, 2);
        break;
      case PERMISSION_REQUEST_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingRequestArg, 4);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * After the settings screen, the write permission is checked again; when granted, the flow
   * continues to the storage permission step. Example: ringtone on track 4 runs
   * requestWriteSettingsPermission(1, 4), then here handleStorageAction(1, 4), then setAsSound(4,
   * 1).
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case PERMISSION_CHANGE_WRITE_SETTINGS:
        boolean permissionChanged = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
        if ( permissionChanged ) {
          if ( pendingRequestCode != -1 && pendingRequestArg != -1 )
            handleStorageAction(pendingRequestCode, pendingRequestArg);
        } else {
          pendingRequestCode = -1;
          pendingRequestArg = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Before API level M there is no separate write-settings permission, so this is true.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
  }

  /**
   * A device with no telephony manager is treated as having phone service; only an explicit
   * PHONE_TYPE_NONE blocks ringtones.
   */
  private boolean hasPhoneService() {
    // Setting ringtones is possible only if the device has a call service.
    TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyService == null || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }


  // Context menu

  private static final int MENU_GROUP_RINGTONE_ID = 1,
                           MENU_GROUP_NOTIFICATION_SOUND_ID = 2,
                           MENU_GROUP_ALARM_SOUND_ID = 3,
                           MENU_GROUP_SHARE_ID = 4,
                           MENU_TRACK_INFO = 6,
                           MENU_GROUP_DOWNLOAD_ID = 11,
                           MENU_GROUP_QUEUE_ID = 12,
                           MENU_GROUP_CANCEL_DOWNLOAD_ID = 13,
                           MENU_GROUP_PLAY_AS_STREAM_ID = 14,
                           MENU_GROUP_PLAY_OFFLINE_ID = 15,
                           MENU_GROUP_MARK_AS_PLAYED_ID = 16,
                           MENU_GROUP_MARK_AS_UNPLAYED_ID = 17,
                           MENU_GROUP_RESET_CURRENT_POSITION_ID = 18,
                           MENU_GROUP_DELETE_CACHED_FILE_ID = 19;

  /**
   * Each entry puts the track's playlist index in the item id and the action in the group id,
   * which onContextItemSelected decodes. An invalid index gives a menu with no entries.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) { // index is the index into the data model (the playlist)
    if (playlist == null || !playlist.isValidIndex(index))
      return;

    AudioItem track = playlist.getItem(index);
    if (track != null) {
      contextMenu.setHeaderTitle(track.title);
      // Group 6 is MENU_TRACK_INFO; the entry appears only for a non-null track.
      contextMenu.add( 6, index, 0, R.string.audio_context_menu_track_info );
    }
    else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs phone service, matching the check in setAsSound.
    if (ringtoneMenuEnabled && hasPhoneService())
      contextMenu.add(MENU_GROUP_RINGTONE_ID, index, 0, R.string.audio_context_menu_ringtone);
    if (notificationMenuEnabled)
      contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND_ID, index, 0, R.string.audio_context_menu_notification_sound);
    if (alarmMenuEnabled)
      contextMenu.add(MENU_GROUP_ALARM_SOUND_ID, index, 0, R.string.audio_context_menu_alarm_sound);

    if (shareMenuEnabled)
      contextMenu.add(MENU_GROUP_SHARE_ID, index, 0, R.string.audio_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;
    // The item id is the playlist index set when the menu was built; -1 sends the item to the
    // superclass.
    int index = item.getItemId();
    if (index != -1) {
      int soundTypeGroup = item.getGroupId();
      switch (soundTypeGroup) {

        // Ringtone or notification sound
        case MENU_GROUP_RINGTONE_ID:
        case MENU_GROUP_NOTIFICATION_SOUND_ID:
        case MENU_GROUP_ALARM_SOUND_ID:
          // The enable flags are tested again here, so a disabled action does nothing even if its
          // menu item exists.
          if ( (soundTypeGroup == MENU_GROUP_RINGTONE_ID && ringtoneMenuEnabled) ||
                (soundTypeGroup == MENU_GROUP_NOTIFICATION_SOUND_ID && notificationMenuEnabled) ||
                (soundTypeGroup == MENU_GROUP_ALARM_SOUND_ID && alarmMenuEnabled) ) {

            // Write-settings permission comes first; the storage step follows directly or after
            // the settings screen returns.
            if (canWriteSettings())
              handleStorageAction(soundTypeGroup, index);
            else
              requestWriteSettingsPermission(soundTypeGroup, index);
          }
          break;

        // Share
        case MENU_GROUP_SHARE_ID:
          Intent shareIntent = null;
          if (shareMenuEnabled) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String listeningTo = describeTrack(audioItem);
                // Falls back to a line naming the app when the track description is empty.
                if (listeningTo.length() == 0)
                  listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          if (shareIntent != null)
            startActivity(shareIntent);
          break;

        // Cache control
        case MENU_GROUP_DOWNLOAD_ID:
          if ( playlist != null ) {
            AudioItem audioItem = playlist.getItem(index);
            if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
              // The bound cache service downloads directly; without it an intent with AUTOPLAY
              // true starts the cache service, matching the third argument passed in the direct
              // call.
              if ( cacheService != null )
                cacheService.requestDownload(audioItem.uri, false, true);
              else {
                Intent downloadIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }

              buildEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;

        case MENU_GROUP_QUEUE_ID:
          // Queueing matches downloading except that autoplay is false in both paths.
          if ( playlist != null ) {
            AudioItem audioItem = playlist.getItem(index);
            if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
              if ( cacheService != null )
                cacheService.requestDownload(audioItem.uri, false, false);
              else {
                Intent downloadIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;

        case MENU_GROUP_CANCEL_DOWNLOAD_ID:
          // Cancelling needs a bound cache service; there is no intent path.
          if ( playlist != null && cacheService != null ) {
            AudioItem audioItem = playlist.getItem(index);
            if ( audioItem != null ) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        case MENU_GROUP_DELETE_CACHED_FILE_ID:
          if ( playlist != null ) {
            AudioItem audioItem = playlist.getItem(index);
            if ( audioItem != null ) {
              if ( cacheService != null )
                cacheService.deleteDownload(audioItem.uri);
              else {
                Intent deleteIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;

        // Both play entries start the track through playTrackAt; the stream or offline choice is
        // not passed to it.
        case MENU_GROUP_PLAY_AS_STREAM_ID:
          playTrackAt(index);

          buildEventName();
          getActivityTitleForAnalytics();
          break;

        case MENU_GROUP_PLAY_OFFLINE_ID:
          playTrackAt(index);

          buildEventName();
          getActivityTitleForAnalytics();
          break;

        case MENU_GROUP_MARK_AS_PLAYED_ID:
          // Acts only on the service's current track in this screen's playlist, and sends a pause
          // intent.
          if ( audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) ) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;

        case MENU_GROUP_MARK_AS_UNPLAYED_ID:
          // Same guard as above, but sends a stop intent.
          if ( audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) ) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;

        case MENU_GROUP_RESET_CURRENT_POSITION_ID:
          // For the current track of this playlist the player seeks to 0 as well as the cached
          // progress being reset; for another track only the cached progress is reset, which needs
          // the cache service. The list is redrawn only when something was reset.
          if ( audioService != null && playlist != null ) {
            boolean haveStartPosition = false;
            if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if ( cacheService != null ) {
                cacheService.setProgress(playlist.getUri(index), 0);
              }
              haveStartPosition = true;
            }
            else {
              if ( cacheService != null ) {
                cacheService.setProgress(playlist.getUri(index), 0);
                haveStartPosition = true;
              }
            }
            if ( haveStartPosition ) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if ( adapter != null )
                adapter.notifyDataSetChanged();
            }
          }

          break;

        case MENU_TRACK_INFO:
          if ( playlist != null ) {
            AudioItem audioItem = playlist.getItem(index);
            if ( audioItem != null ) {
              audioItem.type.isLiveStream();
              // Setting pendingItem before showDialog is required, because onPrepareDialog reads
              // it to choose and start the fetch.
              pendingItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        default:
          // Returns straight away so result is not used for unknown groups.
          return super.onContextItemSelected(item);
      }
    }
    else
      result = super.onContextItemSelected(item);

    return result;
  }


  // Options menu

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items that return false are also passed to the superclass, through the final OR.
    boolean result;
    switch (item.getItemId()) {

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;

      // Refresh the playlist
      case R.id.refresh:
        // The scroll position is saved before expanding so refreshTrackList can restore it
        // afterwards.
        savePlaybackState(); // Save the current list position before refreshing.
        expandPlaylist();

        buildEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;

      case R.id.repeat_mode_all:
        // Repeat items count as handled only when a playlist exists.
        result = false;
        if ( playlist != null ) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_off:
        result = false;
        if ( playlist != null ) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_single:
        result = false;
        if ( playlist != null ) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;

      case R.id.share:
        String listeningTo = "";

        // With a service track, the share text is the now-playing title unless it is empty or the
        // "no track" string, followed by the uri for a remote item; otherwise the shown playlist's
        // current track is described.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            listeningTo = getString(R.string.listening_to, title);
          AudioItem currentItem = audioService.getCurrentItem();
          if ( currentItem != null && currentItem.isRemote() ) {
            if ( listeningTo.length() > 0 )
              listeningTo += " ";
            listeningTo += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningTo = describeTrack(playlist.getCurrentItem());
        }
        if (listeningTo.length() == 0)
          listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(shareIntent);
        result = true;
        break;

      case R.id.shuffle_mode_off:
        // Shuffle items return false, so the superclass also sees them after the mode is set.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        result = true;
        break;

      default:
        result = false;
        break;
    }
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * Builds "title (artist, album, year)" from the non-empty parts, adding the uri after a space
   * for remote items, then wraps the result in the listening_to string. Example: title "A", artist
   * "B", album "C", no year gives "A (B, C)". Without a title only the uri is used; a null item
   * wraps an empty string.
   */
  private String describeTrack(AudioItem item) {
    String listeningTo = "";
    if ( item != null ) {
      boolean hasTitle = (item.title != null && item.title.length() > 0);
      if (hasTitle) {
        boolean hasArtist = (item.artist != null && item.artist.length() > 0),
          hasAlbum = (item.album != null && item.album.length() > 0),
          hasYear = (item.year != null && item.year.length() > 0);
        listeningTo = item.title;
        if (hasArtist || hasAlbum || hasYear) {
          listeningTo += " (";
          if (hasArtist) {
            listeningTo += item.artist;
            if (hasAlbum) {
              listeningTo += ", " + item.album;
            }
            if (hasYear) {
              listeningTo += ", " + item.year;
            }
          } else if (hasAlbum) {
            listeningTo += item.album;
            if (hasYear) {
              listeningTo += ", " + item.year;
            }
          } else if (hasYear) {
            listeningTo += item.year;
          }
          listeningTo += ")";
        }
        if ( item.isRemote() ) {
          if (listeningTo.length() > 0)
            listeningTo += " ";
          listeningTo += item.uri;
        }

      }
      else if ( item.uri != null && item.uri.length() > 0 ) {
         listeningTo += item.uri;
      }
    }
    listeningTo = getString(R.string.listening_to, listeningTo);
    return listeningTo;
  }

  /**
   * Ignores null or empty messages; the single Toast is created once with empty text and then
   * updated.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }


  // Dialogs
  static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * A null uri counts as not new, so the online fetch is skipped for it.
   */
  private boolean isNewHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Can be called from a task callback, so the dialog work is posted to the main thread handler;
   * the task and pending item are cleared first so a configuration change does not start the fetch
   * again.
   */
  void showTrackInfoNow(final AudioItem item, final AudioResult info) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed, not dismissed, so the next request builds a fresh one.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, info);
          // A new result always opens scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  private void setTrackInfo(AudioItem item, AudioResult info) {
    // info is compared by reference with AudioResult.empty(); any other result adds its song title
    // below the item title, separated by a blank line, and a block of status, listener, peak,
    // maximum and bitrate lines.
    if (info != null && info != AudioResult.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0)
        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
      else
        trackInfoTitle = item.title;
      trackInfoShoutcast = new StringBuilder()
        .append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
        .append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
        .toString();
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always cleared, so their dialog sections stay hidden.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO:
        // Cancelling the progress dialog stops the running fetch and drops the pending item;
        // without a task, cancelling only closes the dialog.
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        ((ProgressDialog) dialog).setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if ( infoTask != null ) {
                infoTask.cancel(true);
                infoTask = null;
                pendingItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          }
        );
        break;

      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in a field so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        trackInfoView = inflater.inflate( R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int ignored) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            }
          )
          .create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if ( id == DIALOG_TRACK_INFO) {
      // Fills the info dialog only while showingTrackInfo is set, so a dialog restored after the
      // flag was cleared keeps its old content.
      if ( showingTrackInfo && trackInfoView != null ) {
        TextView textTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textTitle != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textTitle.setText(trackInfoTitle);
          } else {
            textTitle.setText(getString(R.string.track_has_no_title));
          }
        }

        // Each section, with heading, divider line and text, shows only when its text is non-empty
        // and is hidden otherwise; the same pattern repeats for album, year, the status block and
        // description.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
            artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading),
            albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading),
          yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
          shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
          descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the text has been laid out; scrolling earlier
              // would be limited by the old content height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }

      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Starts the fetch that the track-info request asked for; the task's callback later calls
      // showTrackInfoNow.
      AudioItem item = pendingItem;
      if (item != null) {
        if ( item.type.isLiveStream() ) {
          // A live stream whose uri equals lastBadHtml is not fetched again and gets an empty
          // result at once.
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            OnlineMetadataTask task = new OnlineMetadataTask(new TrackLoadCallback(this, item));
            infoTask = task;
            task.execute(new String[] {item.uri});
          }
          else {
            showTrackInfoNow(item, AudioResult.empty());
          }
        }
        else {
          pendingItem = item;
          TrackInfoListener callback = new TrackInfoReadyCallback(this, item);
          if (item.isAsset()) {
            FileInfoTask task = new FileInfoTask(callback);
            infoTask = task;
            try {
              String assetPath = item.uri;
              // A non-empty playlist folder is put in front of the asset name; for example folder
              // "music" and uri "a.mp3" open "music/a.mp3".
              if ( playlist != null && playlist.folder != null && !"".equals(playlist.folder) )
                assetPath = playlist.folder + "/" + assetPath;
              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              task.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null)
                handler.post(new ShowTrackInfoTask(this, item));
            }
          } else {
            FileInfoTask task = new FileInfoTask(callback);
            infoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      }
      else {
        // Showing this dialog without a pending item posts the error task instead of starting a
        // fetch.
        if ( handler != null )
          handler.post(new Audio264990ErrorTask(this));
      }
    }
  }


  // Progress indicator

  private void showRefreshing() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgress = false;
    }
    else
      startProgress = true;
  }

  /**
   * Clears any deferred request too, so a later menu creation does not start the spinner.
   */
  private void hideRefreshing() {
    if (refreshItem != null)
      MenuItemCompat.collapseActionView(refreshItem);
    startProgress = false;
  }


  // Lifecycle callbacks

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio264990_activity_title);

    // The controls come from a view stub; without the stub, or when inflation yields no view, the
    // buttons below stay null and every use checks for that.
    ViewStub lower = (ViewStub) findViewById(R.id.music_controls);
    if ( lower != null ) {
      lower.setLayoutResource(R.layout.music_controls);
      lower.setInflatedId(View.NO_ID);
      View view = lower.inflate();
      if ( view == null ) {
        lower.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setOnClickListener(this);

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setOnClickListener(this);

    // The list layout must contain this RecyclerView; the code dereferences it without a null
    // check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1)
      accentColor = AppInfo.getAppNameResId(this);

    // Restore the track info dialog state after a configuration change.
    boolean gettingInfo = false;
    // Restores the track-info dialog texts, the refresh flags and the title after a configuration
    // change; a restored pendingItem means a fetch was running and must be started again.
    if ( savedInstanceState != null ) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      gettingInfo = (pendingItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if ( statusText != null )
        setTrackTitle(statusText);
      startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // A new activity never starts with a pending first-track request.
    needsRefresh = false;

    // If the PlaylistManager is already loading or expanding, its broadcasts will update this activity.
    if ( Audio264990_PlaylistManager.isLoadingOrExpanding(this) ) {
      if ( savedInstanceState == null )
        playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio264990_track_types, R.array.Audio264990_track_files);
      if ( Audio264990_PlaylistManager.isExpanding(this) )
        showRefreshing();
    }

    else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio264990_track_types, R.array.Audio264990_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A maximum age of 0 makes the manager load a fresh playlist while the info dialog is open
        // or being fetched; otherwise a saved playlist up to 86400000 ms (24 hours) old is
        // accepted.
        long ageMillisecs = 0; // Always reload while track info is shown or being fetched.
        if ( !showingTrackInfo && !gettingInfo )
          ageMillisecs = 86400000L;
        loadPlaylist(ageMillisecs);

      } else {
        // A playlist that cannot be expanded is built right here from the resource arrays with the
        // stored modes, and the list is filled without waiting for a broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio264990/playlist_747250_245788_264990";
        expander = expander.fromResources(this, R.array.Audio264990_track_files, R.array.Audio264990_track_titles, R.array.Audio264990_track_descriptions, R.array.Audio264990_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshTrackList();
      }
    }

    // Let the volume keys control media volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // -1 takes the control color from the toolbar theme until onToolbarSwatchReady supplies a
    // swatch.
    applyThemeColors(-1);

  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
    // Use the toolbar color for the media controls bar and the title text color for the controls.
    if ( toolbarColor != -1 ) {
      this.toolbarColor = toolbarColor;
      LinearLayout mediaControlsBar = (LinearLayout) findViewById(R.id.music_controls);
      if (mediaControlsBar != null) {
        mediaControlsBar.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(titleTextColor);
  }

  /**
   * Picks the control color from the swatch, or from the toolbar theme's text color when given -1,
   * keeping the old color if that theme cannot be resolved. The indicator color is a dimmed
   * version of it when the theme resolves, then both are tinted onto the transport views.
   */
  private void applyThemeColors(int swatchColor) {
    // -1 means: take the color from the toolbar theme.
    if ( swatchColor == -1 ) {
      int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if ( attr != 0 ) {
        this.controlColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, attr));
      }
    }
    else {
      this.controlColor = swatchColor;
    }
    this.indicatorColor = this.controlColor;

    int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if ( attr != 0 ) {
      this.indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, attr), this.controlColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if ( playButton != null ) {
      playButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if ( pauseButton != null ) {
      pauseButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if ( trackTitle != null ) {
      trackTitle.setTextColor(this.controlColor);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if ( timeCurrent != null ) {
      timeCurrent.setTextColor(this.controlColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if ( prevButton != null ) {
      prevButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if ( nextButton != null ) {
      nextButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleModeIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if ( shuffleModeIndicator != null ) {
      shuffleModeIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if ( repeatModeIndicator != null ) {
      repeatModeIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if ( timeTotal != null ) {
      timeTotal.setTextColor(this.controlColor);
    }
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
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated; onPause clears the flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }


  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Only a fetch still running is saved, so onCreate can start it again.
    if ( pendingItem != null ) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view so the info dialog reopens at the same
    // place.
    if ( showingTrackInfo && trackInfoView != null ) {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if ( scroller != null ) {
        trackInfoScrollY = scroller.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }


  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio264990_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }


  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only an expandable playlist reloads on restart, according to the manager's stored status: an
    // expanded one is expanded again, a saved one is loaded with a 24-hour maximum age.
    if ( playlistExpandable ) {
      AdManager.refresh();

      PlaylistStatus status;
      status = Audio264990_PlaylistManager.getStoredStatus(this);

      if ( status == PlaylistStatus.EXPANDED ) {
        expandPlaylist();
      }
      else if ( status == PlaylistStatus.SAVED ) {
        loadPlaylist(86400000L);
      }
    }
  }


  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read again on each start, since preferences may have changed while the
    // screen was stopped.
    streamType = PodcastPreferences.getPlayerType(this);

    // Binds once per start; the START intent with player type 0 binds without asking for playback.
    if ( !serviceBound && !serviceStarting ) {
      serviceStarting = true;
      Intent playerIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this, AudioService.class);
      playerIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
      bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters it and clears
    // the field so the next start registers it again.
    if ( audioServiceReceiver == null ) {
      IntentFilter audioServiceFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if ( audioServiceReceiver != null )
        registerReceiver(audioServiceReceiver, audioServiceFilter);
    }

    if ( setRingtoneReceiver == null ) {
      IntentFilter ringtoneServiceFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
      ringtoneServiceFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
      ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if ( setRingtoneReceiver != null )
        registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
    }

    if ( playlistManagerReceiver == null ) {
      // Install the playlist manager service listener.
      IntentFilter playlistManagerFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264990.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if ( playlistManagerReceiver != null )
        registerReceiver(playlistManagerReceiver, playlistManagerFilter);
    }

    // Called after binding is requested; when the service is not connected yet this only disables
    // the seek bar, and the connection callback updates the rest.
    updateSeekBar();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position and playback state on every pause, including configuration changes.
    savePlaybackState();

    configChanging = false;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves the playlist unless the manager is already saving or expanding it, which would write
    // it anyway.
    if ( playlistExpandable && !Audio264990_PlaylistManager.isSavingOrExpanding(this) )
      savePlaylist();

    if ( cacheSyncTask != null ) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds even when the connection has not arrived yet, so a pending bind does not outlive the
    // stop.
    if (serviceBound || serviceStarting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    if ( audioServiceReceiver != null ) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if ( setRingtoneReceiver != null ) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if ( playlistManagerReceiver != null ) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped so later updates look them up in the current layout.
    trackTitleView = null;
    seekBar = null;
    hideRefreshing();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Cancels a running info fetch so its callback does not show a dialog for a destroyed
    // activity.
    if ( infoTask != null ) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    if ( blinker != null ) {
      blinker.stop();
    }
    audioService = null;
  }


  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onClick(View view) {
    if ( view == null ) {
      return;
    }

    int id = view.getId();
    // Play gives the service this playlist and starts at its current index, 0 when there is no
    // playlist.
    if ( id == R.id.play ) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        playIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
        startService(playIntent);

        buildEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if ( id == R.id.pause ) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if ( id == R.id.stop ) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    }
    else if ( id == R.id.prev ) {
      // While the service plays this playlist, previous and next go to the service; otherwise they
      // only move the shown playlist's current index and redraw the rows, without starting
      // playback.
      if ( isPlayingPlaylist() ) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
      }
      else {
        if ( playlist != null ) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if ( adapter != null )
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if ( id == R.id.next) {
      if ( isPlayingPlaylist() ) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      }
      else {
        if ( playlist != null ) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if ( adapter != null )
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }

    else if ( id == R.id.indicator_shuffle ) {
      // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the indicator's
      // look.
      if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }

    else if ( id == R.id.indicator_repeat ) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode repeat = loadRepeatMode();
      switch (repeat) {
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

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored modes each time the menu is prepared, so
    // changes made with the indicators show in the menu.
    MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
    if ( shuffleMode != null ) {
      SubMenu subMenu = shuffleMode.getSubMenu();
      if ( subMenu != null ) {
        Playlist.ShuffleMode mode = loadShuffleMode();
        int itemId;
        if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
          itemId = R.id.shuffle_mode_off;
        else
          itemId = R.id.shuffle_mode_on;
        MenuItem item = subMenu.findItem(itemId);
        if ( item != null ) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    if ( repeatMode != null ) {
      SubMenu subMenu = repeatMode.getSubMenu();
      if ( subMenu != null ) {
        Playlist.RepeatMode mode = loadRepeatMode();
        int itemId;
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
            itemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem item = subMenu.findItem(itemId);
        if ( item != null ) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share action is kept in the toolbar with its icon while shareIconEnabled is set, and
    // removed from the menu otherwise.
    if ( shareIconEnabled ) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // The refresh item exists only for playlists that can be refreshed; a spinner requested before
    // the menu existed is started now.
    if ( needRefreshAction ) {
      refreshItem = menu.findItem(R.id.refresh);
      if ( startProgress )
        showRefreshing();
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean result = super.onCreateOptionsMenu(inflater, menu, false);
    return result;

  }

}
