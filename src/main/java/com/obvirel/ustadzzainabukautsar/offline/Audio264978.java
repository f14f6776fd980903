/*
 * Shows one audio playlist as a scrolling track list with play, pause, seek, shuffle and repeat
 * controls, and drives a separately running AudioService. The playlist is either built straight
 * from resource arrays or loaded and expanded by Audio264978_PlaylistManager, which hands its
 * result back through a static cached playlist plus a broadcast. onStart binds the audio service
 * and registers the three receivers, and onStop undoes both and saves the playlist, so every
 * service call assumes the activity sits between those two calls. Shuffle and repeat choices are
 * persisted in a shared preferences file and pushed into both the local and the service playlist.
 * A track's context menu adds a metadata dialog, sharing, cache downloads and setting a track as a
 * ringtone, notification or alarm sound behind a settings-then-storage permission chain.
 */
package com.obvirel.ustadzzainabukautsar.offline;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Registers itself as the click listener for the player buttons and as both track callbacks of
 * TrackListAdapter, so row taps arrive in onTrackSelected and row long-presses in
 * onCreateItemContextMenu.
 */
public class Audio264978 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
   private static boolean enabledFlag = true;
   /**
    * One checker instance is shared by every instance of this activity and is consulted only by
    * isParentReachable.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * These trackInfo fields hold the text of the track-info dialog. showTrackInfo fills them,
    * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
    * across recreation so a dialog that was open comes back with the same content and scroll
    * offset.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Compared against a track url by hasNewBad7Html to decide whether a live stream's metadata
    * must be fetched; it is also carried through the saved-state bundle. Being volatile, a write
    * from any thread is visible to the others.
    */
   volatile String lastBad7Html;
   /**
    * True from the moment showTrackInfo shows dialog 2 until either its button or its cancel
    * listener clears it. onPrepareDialog fills the dialog only while this is set.
    */
   boolean showingTrackInfo;
   /**
    * -1 means not resolved yet; onCreate replaces it with AppInfo.getAccentColor, and the share
    * fallback passes it to AppInfo.getAppTitle.
    */
   int accentColor = -1;
   private int controlsBackgroundColor;
   /**
    * Both pending values are -1 when no sound-setting request is in flight. They keep the request
    * code (1 ringtone, 2 notification, 3 alarm) and the track index alive across the asynchronous
    * confirm dialog, the system settings screen and the permission prompt.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionTrack = -1;
   /**
    * The last text given to setTrackTitle. It is saved and restored, and the receiver compares it
    * against the no_track string to decide whether to blank the title.
    */
   private String statusText;
   /**
    * The activity's own playlist. When the service already holds an equivalent playlist,
    * onServiceConnected replaces this with the service's instance so both sides share one object.
    */
   private Playlist playlist;
   private AudioService audioService;
   private CacheSession cacheServiceConnectionState;
   private PlayerType playerType;
   /**
    * A single toast that is reused, so a new message replaces the one on screen instead of queuing
    * behind it.
    */
   private Toast toast;
   /**
    * lightColor tints the transport buttons and texts, and accentTintColor tints the shuffle and
    * repeat indicators in their inactive state. Both start at the same constant until
    * applyThemeColors recomputes them.
    */
   private int lightColor;
   private int accentTintColor;
   /**
    * serviceBound is set only by onServiceConnected. serviceBindRequested stops onStart from
    * calling bindService a second time when playTrackAt has already bound. onStop clears both so
    * the next start binds again.
    */
   private boolean serviceBound;
   private boolean serviceBindRequested;
   /**
    * Feature switches that decide which context menu entries are added and which are acted on; all
    * start true and nothing in the class changes them.
    */
   private boolean ringtoneEnabled;
   private boolean notificationSoundEnabled;
   private boolean alarmSoundEnabled;
   private boolean shareEnabled;
   private boolean shareMenuEnabled;
   /**
    * Toggled on every tick of titleBlinker to alternate the current-time text between visible and
    * invisible.
    */
   private boolean blinkVisible;
   /**
    * These views are looked up lazily by id and kept. onStop drops trackTitleView and seekBar so
    * they are looked up again after the next start.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private TextView timeTotalView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Created in the constructor, so it posts to the thread that builds the activity. showTrackInfo
    * and onPrepareDialog use it to move dialog work out of the current call.
    */
   private final Handler handler;
   /**
    * needRefreshAction decides whether the refresh menu item survives onCreateOptionsMenu.
    * startProgressWhenReady remembers that the refresh animation was asked for before that item
    * existed.
    */
   private boolean needRefreshAction;
   private boolean startProgressWhenReady;
   private MenuItem refreshMenuItem;
   /**
    * True when the resource-defined tracks need expanding by the playlist manager. Only then does
    * the activity load, save and re-expand the playlist file.
    */
   private boolean playlistExpandable;
   private Runnable progressUpdater;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheService audioCacheService;
   /**
    * Cancelled and dropped in onStop; CacheStatusTask reads the activity's fields from a
    * background thread.
    */
   private CacheStatusTask cacheStatusTask;
   private boolean cacheServiceBound;
   private ServiceConnection cacheServiceConnection;
   private BlinkTimer titleBlinker;
   private ServiceConnection audioServiceConnection;
   private View trackInfoView;
   /**
    * trackInfoTask is the metadata fetch that is running and pendingTrackItem is the track it is
    * for. Both are cleared by showTrackInfo, by cancelling dialog 3 and in onDestroy;
    * pendingTrackItem is also parcelled into the saved state.
    */
   MetadataTask trackInfoTask;
   AudioItem pendingTrackItem;
   /**
    * When true, the first chance to do so starts track 0: either the service connection or
    * refreshList, whichever finds a service. onCreate always resets it to false.
    */
   private boolean pendingScrollRefresh;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * -1 until onCreate reads the display rotation.
    */
   private int displayRotation;

   /**
    * Sets field defaults and builds the service connections and runnables once. Each of them
    * captures this activity and reads its fields when it runs, not when it is built.
    */
   public Audio264978() {
      super();
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.lightColor = -536870913;
      this.accentTintColor = -536870913;
      this.serviceBound = false;
      this.serviceBindRequested = false;
      this.ringtoneEnabled = true;
      this.notificationSoundEnabled = true;
      this.alarmSoundEnabled = true;
      this.shareEnabled = true;
      this.shareMenuEnabled = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.displayRotation = -1;
      // On connection the service instance is taken from the binder's reference, the seek bar and
      // blinker are brought up to date, and then the local and service playlists are reconciled
      // before the mode indicators are refreshed.
      this.audioServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if(audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
               titleBlinker.start();
            }

            if(playlist != null && audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               // Three cases. The service holds a non-empty playlist equivalent to ours, so we
               // adopt its instance and rebind the adapter to it. The service holds nothing or an
               // empty list, so ours is handed over. The service holds a different non-empty
               // playlist, so it is left alone.
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(playlist.matches(servicePlaylist)) {
                     playlist = servicePlaylist;
                     // Handing over a playlist always resets startIndex to 0 and turns autoplay
                     // off, so connecting never starts playback by itself.
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
               }

               // A start that was deferred until the service arrived is carried out now, and the
               // flag is consumed so it runs only once.
               if(pendingScrollRefresh) {
                  playTrackAt(0);
                  pendingScrollRefresh = false;
               }
            }

            // The indicators are driven from the stored preferences, not from the service, so they
            // match what the menus show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays in place until onDestroy.
            serviceBound = false;
         }
      };
      // On connection it stores the cache service, marks it bound and asks it for this playlist's
      // cache file by name. On disconnection it clears the bound flag and the connection state.
      this.cacheServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCacheFile("Audio264978_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceConnectionState = null;
         }
      };
      // Each tick shows the current-time text if it was hidden and hides it if it was shown (0 and
      // 4 are VISIBLE and INVISIBLE). Until that view has been looked up it does nothing. It is
      // started when playback is paused and stopped on the other states.
      this.titleBlinker = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if(timeCurrentView != null) {
               if(blinkVisible) {
                  timeCurrentView.setVisibility(View.VISIBLE);
               } else {
                  timeCurrentView.setVisibility(View.INVISIBLE);
               }

               blinkVisible = !blinkVisible;
            }

         }
      });
      // Copies the service's position into the seek bar and the time text, then posts itself again
      // after 1000 ms only while the service reports it is playing. Once playback stops the chain
      // ends by itself. A position of -1 means unknown and shows "0:00".
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(audioService != null && seekBar != null) {
               int position = audioService.getPosition();
               if(position != -1) {
                  seekBar.setProgress(position);
                  setTimeCurrent(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setTimeCurrent("0:00");
               }

               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }

         }
      };
   }

   /**
    * Builds the share text for a track and wraps the result in the listening_to string resource.
    * With title "Talk", artist "Art", album "Alb" and no year, the inner text is "Talk (Art,
    * Alb)", and if the item has a url it becomes "Talk (Art, Alb) " followed by the url. A track
    * with no title uses its url alone, and a null item or one with neither title nor url gives an
    * empty inner text.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text;
      if(item != null) {
         text = item.title;
         if(text != null && text.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // The parenthesised part lists only the non-empty fields, in the order artist, album,
            // year, separated by ", ". With only a year Y it is "Talk (Y)".
            if(hasArtist || hasAlbum || hasYear) {
               String details = text + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               text = details + ")";
            }

            if(item.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.uri;
            }
         } else {
            String url = item.uri;
            if(url != null && url.length() > 0) {
               text = item.uri;
            } else {
               text = "";
            }
         }
      } else {
         text = "";
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Second step of setting a track as a sound. The request and track are stored first so the
    * permission callback can find them. If storage writing is not granted (0 is
    * PERMISSION_GRANTED), it shows a rationale dialog or asks directly, and the answer arrives in
    * onRequestPermissionsResult under the same request code. If it is granted, the sound is set at
    * once.
    */
   private void requestStoragePermissionForSound(int requestCode, int trackIndex) {
      this.pendingPermissionRequest = requestCode;
      this.pendingPermissionTrack = trackIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // -2 is the negative button and drops the pending request. -1 is the positive
                  // button and asks for the permission using the stored request code. Any other
                  // button drops the request as well.
                  switch(which) {
                  case -2:
                     pendingPermissionRequest = -1;
                     pendingPermissionTrack = -1;
                     return;
                  case -1:
                     ActivityCompat.requestPermissions(Audio264978.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                     return;
                  default:
                     pendingPermissionRequest = -1;
                     pendingPermissionTrack = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               // Cancelling clears the pending pair so a later onActivityResult or permission
               // result cannot act on a stale track.
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         // Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4. An alarm chosen from
         // context menu group 3 therefore calls setItemAsSound(track, 4), matching the types
         // getSoundTypeName accepts.
         switch(requestCode) {
         case 1:
            this.setItemAsSound(trackIndex, 1);
            break;
         case 2:
            this.setItemAsSound(trackIndex, 2);
            break;
         case 3:
            this.setItemAsSound(trackIndex, 4);
            break;
         default:
            break;
         }

         this.pendingPermissionRequest = -1;
         this.pendingPermissionTrack = -1;
      }

   }

   /**
    * Asks the playlist manager service to load the saved playlist json, passing how old the file
    * may be in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast handled by PlaylistManagerReceiver. Callers pass 86400000 (one day) or 0.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.action.LOAD", null, this, Audio264978_PlaylistManager.class);
      intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264978_playlist.json");
      intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Callback target of every metadata task. It clears the in-flight references at once and then
    * posts the dialog work to the handler, which removes the progress dialog 3, fills the
    * trackInfo fields and shows dialog 2 so onPrepareDialog can render them.
    */
   void showTrackInfo(final AudioItem item, final AudioResult info) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);
               String lineSeparator = System.getProperty("line.separator");
               boolean hasInfo;
               // A null result and the AudioResult.empty() value are both treated as no metadata.
               // The comparison is by reference.
               if(info == null || info == AudioResult.empty()) {
                  hasInfo = false;
               } else {
                  hasInfo = true;
               }

               // With a non-empty stream song title, the dialog title becomes the track title, a
               // blank line, and then the song title.
               if(hasInfo && info.getSongTitle().length() > 0) {
                  trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
               } else {
                  trackInfoTitle = item.title;
               }

               if(hasInfo) {
                  // The stream block is five lines, one after another: online or offline, current
                  // and unique listeners, peak listeners, max listeners and bitrate, each
                  // formatted from a string resource.
                  trackInfoShoutcast = ((info.status != 0?getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate));
               } else {
                  trackInfoShoutcast = "";
               }

               // Artist, album and year are always blanked here, so onPrepareDialog hides those
               // three sections for this path.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // New content always opens scrolled to the top. A restored dialog keeps the offset
               // read in onCreate instead, because it does not pass through here.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               hasNewBad7Html(item.uri);
            }
         });
      }

   }

   /**
    * The shuffle icon uses accentTintColor in sequential mode and any unknown mode, and lightColor
    * in shuffle mode, so the lighter tint marks the mode as on.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.accentTintColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            button.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.accentTintColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Applies a shuffle mode to the local playlist, reshuffling it when the mode is SHUFFLE, and
    * then applies it to the service's playlist. The service copy is reshuffled only when there is
    * no local playlist or its contents differ, so an equivalent shared list is shuffled once. The
    * choice is then shown, persisted and optionally announced.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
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
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      // Stored under PLAYLIST_MODE in the shared AudioActivity preferences that getShuffleMode
      // reads back. commit writes synchronously before returning.
      SharedPreferences preferences = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // Menu callers pass null, which keeps the change silent; the toolbar indicator passes a
      // message and gets a toast.
      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * OFF uses the plain repeat icon with the accent tint. ALL_TRACKS uses the same icon with
    * lightColor. ONE_TRACK switches to the repeat-one icon with lightColor. Unknown modes look
    * like OFF.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.accentTintColor, PorterDuff.Mode.SRC_IN);
            return;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            view.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
            return;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
            return;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.accentTintColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Sets the repeat mode on the service first, then on the local playlist, then updates the
    * indicator and stores it under REPEAT_MODE for getRepeatMode. A missing service or playlist is
    * skipped, not treated as an error.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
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
    * Builds and shows a dialog from the message, passing the same click listener twice and a
    * cancel listener. Callers therefore tell the buttons apart by the which argument their
    * listener receives.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button is shown only when playing is true and the service holds this activity's
    * playlist; otherwise the play button is shown. Exactly one of the two is visible at a time (8
    * is GONE, 0 is VISIBLE). Both buttons are looked up lazily on the first call.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlaylistPlaying()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Returns true only for a non-null url different from lastBad7Html. A null url gives false, and
    * any url gives true while lastBad7Html is null.
    */
   private boolean hasNewBad7Html(String url) {
      boolean isNew;
      if(url != null && !url.equals(this.lastBad7Html)) {
         isNew = true;
      } else {
         isNew = false;
      }

      return isNew;
   }

   /**
    * First step of setting a sound on systems where the app cannot yet write settings. On the
    * positive button it opens the system write-settings screen for this package with request code
    * 50, and onActivityResult picks up the pending pair when the user comes back.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      this.pendingPermissionRequest = requestCode;
      this.pendingPermissionTrack = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               pendingPermissionRequest = -1;
               pendingPermissionTrack = -1;
               return;
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
               startActivityForResult(intent, 50);
               return;
            default:
               pendingPermissionRequest = -1;
               pendingPermissionTrack = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      });
   }

   /**
    * Ignores null and empty messages. Otherwise it makes the shared toast with short duration on
    * first use, replaces its text and shows it.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * A color of -1 means derive the tint from the toolbar theme attribute. If that attribute also
    * resolves to 0, lightColor keeps its previous value. accentTintColor starts as lightColor and
    * is replaced by the themed accent tint when a toolbar theme exists. Transport buttons and time
    * texts take lightColor and the two indicators take the accent tint. onCreate calls this with
    * -1 and onToolbarSwatchReady with the swatch foreground.
    */
   private void applyThemeColors(int color) {
      if(color == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            this.lightColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
         }
      } else {
         this.lightColor = color;
      }

      this.accentTintColor = this.lightColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.accentTintColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.lightColor);
      }

      ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if(imageView != null) {
         imageView.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.pause);
      if(imageView != null) {
         imageView.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.lightColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.lightColor);
      }

      imageView = (ImageView)this.findViewById(R.id.prev);
      if(imageView != null) {
         imageView.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.next);
      if(imageView != null) {
         imageView.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView indicatorView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(indicatorView != null) {
         indicatorView.setColorFilter(this.accentTintColor, PorterDuff.Mode.SRC_IN);
      }

      indicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(indicatorView != null) {
         indicatorView.setColorFilter(this.accentTintColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.lightColor);
      }

   }

   /**
    * Checks run in order: external storage must be mounted, a playlist must exist, the index must
    * be valid, the track must not be a live stream, and a ringtone (type 1) needs telephony. Each
    * failure shows a long toast and stops. When all pass, SetRingtoneService is started with the
    * item, the playlist folder and the type, and its reply is a broadcast to SetRingtoneReceiver.
    */
   private void setItemAsSound(int trackIndex, int soundType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephonyService() && soundType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }

   }

   private void setTimeTotal(String text) {
      if(this.timeTotalView == null) {
         this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.timeTotalView != null) {
         this.timeTotalView.setText(text);
      }

   }

   /**
    * Marks the track as current locally, then takes the item from the adapter. Nothing is sent
    * unless both that item and the service exist. The playlist is handed over with autoplay off,
    * and an explicit play action carrying TRACK_INDEX is sent through startService. recyclerView
    * must already be set by onCreate.
    */
   private void playTrackAt(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      AudioItem item = null;
      TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
      if(adapter != null) {
         item = (AudioItem)adapter.getItem(trackIndex);
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         // Clearing the cached title view makes the next updateSeekBar call set the title from the
         // service, because that call refreshes the title only while the view is null.
         this.trackTitleView = null;
         if(this.serviceBound) {
            this.updateSeekBar();
         } else {
            // The same play intent is used to bind. The request flag keeps onStart from binding
            // again before onServiceConnected arrives.
            this.serviceBindRequested = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
      }

   }

   private void setTimeCurrent(String text) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }

   }

   /**
    * Always yields "audio_event", made by lower-casing the type name and adding the suffix.
    */
   private static String getEventName() {
      StringBuilder builder = new StringBuilder();
      String type = "Audio".toLowerCase();
      return builder.append(type).append("_event").toString();
   }

   /**
    * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
    * other value throws, so a value of 3 produces "Invalid type: 3". Request code 3 must therefore
    * be converted to 4 before it gets here.
    */
   private String getSoundTypeName(int soundType) {
      String name;
      switch(soundType) {
      case 1:
         name = this.getString(R.string.ringtone);
         break;
      case 2:
         name = this.getString(R.string.notification_sound);
         break;
      case 4:
         name = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return name;
   }

   /**
    * statusText is recorded even when the view cannot be found yet, so the saved state and later
    * comparisons still see the latest title.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * Regenerates the playlist from the resource arrays through the playlist manager. A placeholder
    * playlist carrying the cache key, current modes and owner class name is parked in the
    * manager's static slot first, then the EXPAND request is sent with the array ids and file name
    * and asks the manager to save afterwards. The refresh animation runs until PLAYLIST_EXPANDED
    * or an ERROR_EXPANDING status stops it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio264978_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio264978/playlist_747250_245788_264978";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio264978_PlaylistManager.setCachedPlaylist(expander.build());
      intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264978_track_files);
      intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264978_track_titles);
      intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264978_track_descriptions);
      intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264978_track_types);
      intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264978_playlist.json");
      intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * The first call creates the adapter with this activity as its context and both callbacks;
    * later calls only swap in the current playlist. The list then scrolls to the saved listIndex
    * (0 if none was saved).
    */
   private void refreshList() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio264978));
         } else {
            TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(0);
         if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         // A deferred start plays track 0 only if the service says it should restart, or it is
         // paused on a different playlist. The flag is consumed either way so it cannot fire
         // twice.
         if(this.pendingScrollRefresh && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(0);
            }

            this.pendingScrollRefresh = false;
         }
      }

   }

   /**
    * The stored REPEAT_MODE name wins, with OFF as the default. An unknown stored name makes
    * valueOf throw IllegalArgumentException. The fallback chain of local playlist, then service,
    * then OFF applies only when no mode was read.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same lookup as getRepeatMode but for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
    * valueOf exception on an unknown stored name.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first fully visible row so refreshList can scroll back to it; -1, meaning no row
    * is fully visible, is stored as 0. The playback state name and current index are added when a
    * playlist exists. These go to the activity-private preferences, a different file from the one
    * holding shuffle and repeat.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(position == -1) {
            position = 0;
         }

         SharedPreferences preferences = this.getPreferences(0);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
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
    * True when the service currently holds a playlist equivalent to ours. It says nothing about
    * whether audio is actually sounding; callers check isPlaying or the playback state for that.
    */
   private boolean isPlaylistPlaying() {
      boolean playing;
      if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
         playing = true;
      } else {
         playing = false;
      }

      return playing;
   }

   /**
    * Below API 23 there is no per-app write-settings switch, so writing is assumed allowed.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * A missing TelephonyManager counts as having telephony; only phone type 0 (PHONE_TYPE_NONE)
    * reports none. This decides whether the ringtone entry is offered and whether setting a
    * ringtone is refused.
    */
   private boolean hasTelephonyService() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      boolean hasTelephony;
      if(telephonyManager == null || telephonyManager.getPhoneType() != 0) {
         hasTelephony = true;
      } else {
         hasTelephony = false;
      }

      return hasTelephony;
   }

   /**
    * When the options menu has not been created yet, the request is only remembered, and
    * onCreateOptionsMenu replays it once the refresh item exists.
    */
   private void startRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   /**
    * The remembered request is always cleared, even when no menu item exists, so a stop that
    * arrives before the menu prevents a stale start.
    */
   private void stopRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Looks the seek bar up again on every call. It is enabled only while the service holds our
    * playlist. With a loaded track its maximum is the duration and its progress is the current
    * position, -1 for either shows "0:00", and the progressUpdater chain starts when playback is
    * running. The user-drag listener is installed on each call, and the play and pause buttons
    * follow the service's playing state.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  this.setTimeCurrent(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setTimeCurrent("0:00");
               }

               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTimeTotal(TimeFormatter.format(duration));
               } else {
                  this.setTimeTotal("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               // Only changes made by the user are acted on. They seek the service only when it
               // plays our playlist, but the time text follows the drag either way.
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && audioService != null) {
                     if(isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                     }

                     setTimeCurrent(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * The playlist is parked in the manager's static slot before the SAVE request is sent, because
    * the manager reads it from there and not from the intent.
    */
   private void savePlaylistToFile() {
      Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.action.SAVE", null, this, Audio264978_PlaylistManager.class);
      intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264978_playlist.json");
      Audio264978_PlaylistManager.setCachedPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * False without a cache service or with a null or empty url. Otherwise true when a file exists
    * at the path the cache service gives for that url.
    */
   private boolean isCachedFilePresent(String url) {
      return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getPath(url)).exists();
   }

   // Hands a newly loaded playlist to the service, carrying over the current track and playback state.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing happens without a service or a new playlist. When the service has no playlist the
      // new one is handed over directly. prepareComparison is called before isSamePlaylist so that
      // comparison sees fresh state.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.sync();
            // When the service is playing a playlist other than our current object but equivalent
            // to the new one, the playing track is located in the new list. The service's own
            // index is used if it still points at its current item; otherwise the new list is
            // searched by item and then by url. Only a valid index is applied, and a
            // non-equivalent service playlist makes the method return without changes.
            if(!servicePlaylist.isSameInstance(this.playlist)) {
               if(!servicePlaylist.matches(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The playback state is copied over whenever the service had a playlist, so the list
            // rows show the same state after the swap.
            newPlaylist.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }

   }

   @Override
   public final void onTrackSelected(int trackIndex) {
      if(trackIndex >= 0) {
         this.playTrackAt(trackIndex);
         getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
      if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
         AudioItem item = this.playlist.getItem(trackIndex);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.hasTelephonyService()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationSoundEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmSoundEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio264978_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Reads the parent activity class names from the activity_000_classes string array.
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared static checker with the "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
               this.requestStoragePermissionForSound(this.pendingPermissionRequest, this.pendingPermissionTrack);
            }
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  trackIndex = 0;
               }

               intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else {
            String message;
            if(id == R.id.prev) {
               if(this.isPlaylistPlaying()) {
                  this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
               if(this.isPlaylistPlaying()) {
                  this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
               } else if(this.playlist != null) {
                  this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            } else if(id == R.id.indicator_shuffle) {
               // The toolbar shuffle button toggles between the two modes using the stored mode
               // and announces the change with a toast.
               if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  message = this.getString(R.string.audio_shuffle_is_on);
                  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
               } else {
                  message = this.getString(R.string.audio_shuffle_is_off);
                  this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
               }
            } else if(id == R.id.indicator_repeat) {
               // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
               // toast for each step.
               Playlist.RepeatMode mode = this.getRepeatMode();
               switch(mode) {
               case OFF:
                  message = this.getString(R.string.repeating_current_song);
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                  break;
               case ONE_TRACK:
                  message = this.getString(R.string.repeating_all_songs);
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                  break;
               case ALL_TRACKS:
                  message = this.getString(R.string.repeat_is_off);
                  this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      boolean handled;
      if(itemId != -1) {
         switch(menuItem.getGroupId()) {
         // Groups 1 to 3 start the sound-setting chain: straight to the storage permission step
         // when settings can already be written, otherwise through the write-settings screen
         // first. Their request codes become sound types 1, 2 and 4 later on.
         case 1:
            if(this.ringtoneEnabled) {
               if(this.canWriteSettings()) {
                  this.requestStoragePermissionForSound(1, itemId);
                  break;
               }

               this.requestWriteSettingsPermission(1, itemId);
            }
            break;
         case 2:
            if(this.notificationSoundEnabled) {
               if(this.canWriteSettings()) {
                  this.requestStoragePermissionForSound(2, itemId);
                  break;
               }

               this.requestWriteSettingsPermission(2, itemId);
            }
            break;
         case 3:
            if(this.alarmSoundEnabled) {
               if(this.canWriteSettings()) {
                  this.requestStoragePermissionForSound(3, itemId);
                  break;
               }

               this.requestWriteSettingsPermission(3, itemId);
            }
            break;
         case 4:
            if(this.shareEnabled) {
               Intent shareIntent;
               if(this.playlist != null) {
                  AudioItem item = this.playlist.getItem(itemId);
                  if(item != null) {
                     String text = this.buildNowPlayingText(item);
                     // The app-title fallback is used only if the built text is empty.
                     String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     shareIntent = null;
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  shareIntent = null;
               }

               if(shareIntent != null) {
                  this.startActivity(shareIntent);
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  item.type.isLiveStream();
                  // The item is remembered before showDialog(3), because onPrepareDialog for that
                  // dialog reads it to start the metadata fetch.
                  this.pendingTrackItem = item;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               // Groups 11 and 12 download a downloadable, non-live track, with and without
               // autoplay. The connected cache service is called directly when available;
               // otherwise the request goes as a DOWNLOAD intent that starts AudioCacheService.
               if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.requestDownload(item.uri, false, true);
                  } else {
                     Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                     intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                     this.startService(intent);
                  }

                  getEventName();
                  this.getActivityTitleForAnalytics();
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.requestDownload(item.uri, false, false);
                     break;
                  }

                  Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                  intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                  this.startService(intent);
               }
            }
            break;
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  this.audioCacheService.cancelDownload(item.uri);
               }
            }
            break;
         case 14:
            this.playTrackAt(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 15:
            this.playTrackAt(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
            // Pause (16) and stop (17) apply only to the track that is selected in our playlist
            // while the service holds it, and autoplay is turned off before the action is sent.
            if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed;
               // For the playing track, restart (18) seeks to 0 and resets its saved progress. For
               // any other track it only resets the saved progress, which needs the cache service.
               // The rows are redrawn only if one of these happened.
               if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                  }

                  changed = true;
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                  changed = true;
               } else {
                  changed = false;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  // Deleting a download goes to the connected cache service, or else is sent as a
                  // DELETE intent that starts AudioCacheService.
                  if(this.audioCacheService != null) {
                     this.audioCacheService.deleteDownload(item.uri);
                     break;
                  }

                  Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                  this.startService(intent);
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
         }

         handled = true;
      } else {
         handled = super.onContextItemSelected(menuItem);
      }

      return handled;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio264978_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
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

      ImageButton button = (ImageButton)this.findViewById(R.id.prev);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.next);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(button != null) {
         button.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.accentColor == -1) {
         this.accentColor = AppInfo.getAppNameResId(this);
      }

      boolean restoringTrackInfo;
      // restoringTrackInfo is true when a metadata fetch was in flight or the info dialog was
      // open, and it affects the max age chosen for loading below.
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackItem != null) {
            restoringTrackInfo = true;
         } else {
            restoringTrackInfo = this.showingTrackInfo;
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

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      this.pendingScrollRefresh = false;
      // When the manager is idle, an expandable playlist is loaded from its json file
      // asynchronously. The age limit is one day, or 0 while a track-info dialog is open or being
      // restored. A fixed playlist is instead built directly from the four resource arrays and
      // shown at once.
      if(!Audio264978_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264978_track_types, R.array.Audio264978_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAge;
            if(!this.showingTrackInfo && !restoringTrackInfo) {
               maxAge = 86400000L;
            } else {
               maxAge = 0L;
            }

            this.loadPlaylist(maxAge);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio264978/playlist_747250_245788_264978";
            Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio264978_track_files, R.array.Audio264978_track_titles, R.array.Audio264978_track_descriptions, R.array.Audio264978_track_types);
            trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            trackExpander.shuffleMode = this.getShuffleMode();
            trackExpander.repeatMode = this.getRepeatMode();
            trackExpander.ownerClassName = this.getClass().getName();
            this.playlist = trackExpander.build();
            this.refreshList();
         }
      } else {
         // When the manager is busy, the activity waits for its broadcast. A fresh start still
         // works out expandability, and the refresh animation resumes if an expansion is under
         // way.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264978_track_types, R.array.Audio264978_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if(Audio264978_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      this.applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(3);
               }

            }
         });
         dialog = progressDialog;
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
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
         if(this.startProgressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      if(this.titleBlinker != null) {
         this.titleBlinker.stop();
      }
      this.audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         this.savePlaylistState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.share:
         String text = "";
         // The service's current track is preferred. With title "Talk" and a url, the text is
         // listening_to("Talk") followed by a space and the url. A title equal to the no_track
         // string is skipped, leaving only the url. Without a service track, the playlist's
         // current item is used through buildNowPlayingText, and an empty result falls back to the
         // app title.
         if(this.audioService != null && this.audioService.hasTrack()) {
            String title = this.audioService.getNowPlayingText();
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, title);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildNowPlayingText(this.playlist.getCurrentItem());
         }

         String shareText = text;
         if(text.length() == 0) {
            shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
         }

         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(intent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      default:
         handled = false;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   @Override
   protected void onPause() {
      // The list position is saved on every pause, so refreshList can restore it however the
      // activity comes back.
      super.onPause();
      this.savePlaylistState();
      this.retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleView.setText(this.trackInfoTitle);
               } else {
                  titleView.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // Posted so the scroll offset is applied after the new text has been laid
                     // out; scrolling straight away could be cut short by the old content height.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingTrackItem;
         if(item != null) {
            // For a live stream, metadata is fetched only when hasNewBad7Html reports the url as
            // new; otherwise the dialog opens with empty info. The stream's callback calls
            // showTrackInfo; the file callbacks fill the dialog from the file's tags.
            if(item.type.isLiveStream()) {
               if(this.hasNewBad7Html(item.uri)) {
                  this.pendingTrackItem = item;
                  OnlineMetadataTask.LoadListener callback = new Audio264978MetadataListener(this, item);
                  OnlineMetadataTask fetchTask = new OnlineMetadataTask(callback);
                  this.trackInfoTask = fetchTask;
                  fetchTask.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, AudioResult.empty());
               }
            } else {
               this.pendingTrackItem = item;
               TrackInfoListener callback = new Audio264978TrackInfoListener(this, item);
               // Asset tracks are read through an asset file descriptor. Remote tracks are fetched
               // by url with FileInfoTask.
               if(item.isAsset()) {
                  FileInfoTask assetTask = new FileInfoTask(callback);
                  this.trackInfoTask = assetTask;
                  try {
                     String fileName = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // The asset path joins the playlist folder and the file name: folder "audio"
                     // with "a.mp3" gives "audio/a.mp3", and a null or empty folder leaves just
                     // "a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Audio264978ShowInfoTask(this, item));
                     }
                  }
               } else {
                  FileInfoTask remoteTask = new FileInfoTask(callback);
                  this.trackInfoTask = remoteTask;
                  remoteTask.execute(new String[]{item.uri});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new Audio264978ErrorTask(this));
         }
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            int checkedId;
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               checkedId = R.id.shuffle_mode_off;
            } else {
               checkedId = R.id.shuffle_mode_on;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            int checkedId;
            switch(this.getRepeatMode()) {
            case OFF:
            default:
               checkedId = R.id.repeat_mode_off;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setItemAsSound(this.pendingPermissionTrack, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setItemAsSound(this.pendingPermissionTrack, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setItemAsSound(this.pendingPermissionTrack, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionRequest = -1;
      this.pendingPermissionTrack = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio264978_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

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
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastBad7Html);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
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
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
         filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
         filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
         filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio264978_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistToFile();
      }

      if(this.cacheStatusTask != null) {
         this.cacheStatusTask.cancel(true);
         this.cacheStatusTask = null;
      }

      if(this.serviceBound || this.serviceBindRequested) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.controlsBackgroundColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.controlsBackgroundColor);
         }
      }

      this.applyThemeColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   // Checks the cache state of every playlist item against the files on disk and the current playback.
   static final class CacheStatusTask extends AsyncTask {
      /**
       * The activity whose playlist, services and recycler the task reads from its background
       * thread. It must be set before the task executes.
       */
      Audio264978 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         if(activity.playlist != null && activity.audioCacheService != null) {
            boolean storageAvailable = CacheSettings.isAvailable();
            boolean canDownload = CacheSettings.isAvailable();
            if(activity.audioService != null) {
               boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               // When the service is not playing our playlist, AudioItem.empty() stands in as the
               // current item, so no row matches as current.
               AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               for(int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);
                  if(item != null) {
                     String url = item.uri;
                     boolean isCurrent = item.isSameTrack(currentItem);
                     if(activity.audioCacheService.contains(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        // A cached flag is cleared when storage is unavailable or the cached file
                        // no longer exists.
                        if(cacheItem.cached && !(storageAvailable && activity.isCachedFilePresent(url))) {
                           activity.audioCacheService.setCached(url, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are re-requested when downloading is allowed, but only
                        // for downloadable tracks that are not live. Entries left as PLAYING or
                        // STREAMING that are not the current track are reset to STOPPED.
                        if(canDownload && state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.requestDownload(item.uri, false, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's entry is set from the service: STREAMING or PLAYING
                     // while it plays, PAUSED while it is paused, and left alone otherwise.
                     if(playingThisPlaylist && isCurrent) {
                        if(activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if(activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               int count = activity.playlist.size();
               changed = false;
               for(int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);
                  if(item != null) {
                     String url = item.uri;
                     if(activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).cached && !(storageAvailable && activity.isCachedFilePresent(url))) {
                        activity.audioCacheService.setCached(url, false);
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
         Boolean changed = (Boolean)result;
         if(!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio264978.this.isPlaylistPlaying()) {
            if("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
               intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
               switch(AudioService.PlaybackState.valueOf(state)) {
               // Preparing shows the service's title and the pause button, stops the blink and
               // makes sure the time text ends up visible, and resets progress to 0.
               case Preparing:
                  if(Audio264978.this.audioService != null) {
                     Audio264978.this.setTrackTitle(Audio264978.this.audioService.getNowPlayingText());
                  }

                  Audio264978.this.updatePlayPauseButtons(true);
                  if(Audio264978.this.titleBlinker != null && Audio264978.this.timeCurrentView != null) {
                     Audio264978.this.titleBlinker.stop();
                     Audio264978.this.timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  if(Audio264978.this.seekBar != null) {
                     Audio264978.this.seekBar.setProgress(0);
                  }

                  Audio264978.this.setTimeCurrent("0:00");
                  break;
               // Stopped resets the seek bar (looking it up if needed) and the time text, shows
               // the play button and stops the blink. It clears the title unless the title already
               // is the no_track text.
               case Stopped:
                  if(Audio264978.this.seekBar == null) {
                     Audio264978.this.seekBar = (SeekBar)Audio264978.this.findViewById(R.id.seekbar);
                  }

                  if(Audio264978.this.seekBar != null) {
                     Audio264978.this.seekBar.setProgress(0);
                  }

                  Audio264978.this.setTimeCurrent("0:00");
                  Audio264978.this.updatePlayPauseButtons(false);
                  if(Audio264978.this.titleBlinker != null && Audio264978.this.timeCurrentView != null) {
                     Audio264978.this.titleBlinker.stop();
                     Audio264978.this.timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  if(Audio264978.this.statusText != null && !Audio264978.this.statusText.equals(Audio264978.this.getString(R.string.no_track))) {
                     Audio264978.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio264978.this.updateSeekBar();
                  Audio264978.this.updatePlayPauseButtons(true);
                  if(Audio264978.this.titleBlinker != null && Audio264978.this.timeCurrentView != null) {
                     Audio264978.this.titleBlinker.stop();
                     Audio264978.this.timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Paused shows the play button and starts blinking the current-time text.
               case Paused:
                  Audio264978.this.updatePlayPauseButtons(false);
                  if(Audio264978.this.titleBlinker != null) {
                     Audio264978.this.titleBlinker.start();
                  }
                  break;
               default:
                  break;
               }

               // The rows are redrawn after every state change so their per-track state follows
               // playback.
               RecyclerView.Adapter adapter = Audio264978.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio264978.this.seekBar != null) {
                  // Positions arrive already computed by the service; a missing extra reads as 0.
                  int position = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                  Audio264978.this.seekBar.setProgress(position);
                  Audio264978.this.setTimeCurrent(TimeFormatter.format(position));
               }
            } else if("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // An empty or missing text shows the no_track string. A non-empty text is blanked
               // while the service is stopped and the title is not already no_track, so a stopped
               // player keeps an empty title.
               String text = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
               if(text != null && text.length() != 0) {
                  if(Audio264978.this.audioService != null && Audio264978.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio264978.this.statusText != null && !Audio264978.this.statusText.equals(Audio264978.this.getString(R.string.no_track))) {
                     text = "";
                  }
               } else {
                  text = Audio264978.this.getString(R.string.no_track);
               }

               Audio264978.this.setTrackTitle(text);
            } else if(!"com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action) && "com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Audio264978.this.setTrackTitle(errorMessage);
               }
            }
         }

      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Carries out the playlist manager's results. PLAYLIST_SAVED needs no action, and a
       * PLAYLIST_NOT_LOADED answer falls back to expanding from the resources.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean updateService;
            // Decided before the local playlist is replaced: the service is updated only if it has
            // no playlist or holds one equivalent to the old local playlist, so playback of an
            // unrelated playlist is left untouched.
            if(Audio264978.this.audioService == null || Audio264978.this.audioService.getPlaylist() != null && !Audio264978.this.audioService.getPlaylist().matches(Audio264978.this.playlist)) {
               updateService = false;
            } else {
               updateService = true;
            }

            Playlist.RepeatMode repeatMode = Audio264978.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio264978.this.getShuffleMode();
            // The loaded playlist comes from the manager's static slot. It takes the stored modes,
            // is synced with the service, shown, saved back to the file and then given to the
            // service if allowed. The blinker restarts when the service is paused on it.
            Playlist loadedPlaylist = Audio264978_PlaylistManager.getCachedPlaylist();
            if(loadedPlaylist != null) {
               Audio264978.this.playlist = loadedPlaylist;
               Audio264978.this.playlist.repeatMode = repeatMode;
               Audio264978.this.playlist.shuffleMode = shuffleMode;
               Audio264978.this.syncServicePlaylist(Audio264978.this.playlist);
               Audio264978.this.refreshList();
               Audio264978.this.updateShuffleIndicator(Audio264978.this.getShuffleMode());
               Audio264978.this.updateRepeatIndicator(Audio264978.this.getRepeatMode());
               Audio264978.this.savePlaylistToFile();
               if(updateService) {
                  Audio264978.this.audioService.setPlaylist(Audio264978.this.playlist);
                  Audio264978.this.audioService.startIndex = 0;
               }

               Audio264978.this.updateSeekBar();
               if(Audio264978.this.audioService != null && Audio264978.this.isPlaylistPlaying() && Audio264978.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio264978.this.titleBlinker != null) {
                  Audio264978.this.titleBlinker.start();
               }
            }
         } else if("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio264978.this.expandPlaylist();
         } else if("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Expansion follows the same hand-over as loading but does not save, because the
            // expand request already asked the manager to save. The refresh animation stops even
            // when no playlist came back.
            boolean updateService;
            if(Audio264978.this.audioService == null || Audio264978.this.audioService.getPlaylist() != null && !Audio264978.this.audioService.getPlaylist().matches(Audio264978.this.playlist)) {
               updateService = false;
            } else {
               updateService = true;
            }

            Playlist.RepeatMode repeatMode = Audio264978.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio264978.this.getShuffleMode();
            Playlist expandedPlaylist = Audio264978_PlaylistManager.getCachedPlaylist();
            if(expandedPlaylist != null) {
               Audio264978.this.playlist = expandedPlaylist;
               Audio264978.this.playlist.repeatMode = repeatMode;
               Audio264978.this.playlist.shuffleMode = shuffleMode;
               Audio264978.this.syncServicePlaylist(Audio264978.this.playlist);
               Audio264978.this.refreshList();
               Audio264978.this.updateShuffleIndicator(Audio264978.this.getShuffleMode());
               Audio264978.this.updateRepeatIndicator(Audio264978.this.getRepeatMode());
               if(updateService) {
                  Audio264978.this.audioService.setPlaylist(Audio264978.this.playlist);
                  Audio264978.this.audioService.startIndex = 0;
               }
            }

            Audio264978.this.stopRefreshAnimation();
         } else if("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            ;
         } else if("com.obvirel.ustadzzainabukautsar.offline.Audio264978.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status name must be a PlaylistStatus constant, or valueOf throws. Only
            // ERROR_EXPANDING is acted on, by stopping the refresh animation.
            String statusName = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_EXPANDING:
                  Audio264978.this.stopRefreshAnimation();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            ;
         } else if("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action)) {
            ;
         }

      }
   }
}
