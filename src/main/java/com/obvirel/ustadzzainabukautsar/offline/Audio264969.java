/*
 * Runs an audio player screen: a track list built from resource arrays or from a saved JSON
 * playlist, control buttons, a seek bar and per-track context menus. Playback runs in
 * AudioService, which is reached by binding and by start intents. The screen follows it through
 * broadcast receivers registered in onStart and removed in onStop. Loading, expanding and saving
 * the list go through Audio264969_PlaylistManager, which takes the playlist through a static
 * holder and answers by broadcast. Repeat and shuffle choices are kept in shared preferences and
 * copied onto both the local and the service playlists. Setting a track as a system sound first
 * passes permission checks, then starts SetRingtoneService.
 */
package com.obvirel.ustadzzainabukautsar.offline;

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
 * Serves as click listener for the control buttons. It is also the track click listener and the
 * context menu listener for TrackListAdapter, which refreshList creates with this activity in both
 * roles.
 */
public class Audio264969 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    /**
     * Receiver for SetRingtoneService results, registered in onStart for the RINGTONE_SET and
     * ERROR actions and unregistered in onStop.
     */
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
     * Handles Audio264969_PlaylistManager broadcasts. A loaded or expanded list does not travel in
     * the intent; it is read from the static Audio264969_PlaylistManager.getPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards the comparison would
                // run against the new list. A service with no playlist yet counts as playing this
                // list, so it is handed the new one below.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes come from the saved preferences rather than from the loaded list, so a
                // list read from disk takes on the user's current repeat and shuffle choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Audio264969_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Gives the service the new list and keeps its current track when that track
                    // can be found in the new list. An unrelated service list is left alone.
                    syncServicePlaylist(playlist);

                    // refreshList swaps the adapter's playlist and scrolls back to the saved row.
                    refreshList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list, now carrying the current modes, back to
                    // Audio264969_playlist.json through the manager.
                    savePlaylist();


                    // The service takes the new instance outright only when it was on this list or
                    // had none.
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);

                        // startIndex is reset every time the service is given a playlist, so a
                        // start position meant for the previous list does not carry over.
                        audioService.startIndex = 0;
                    }
                    // Bound again because enabling the bar depends on isPlayingCurrentPlaylist,
                    // which now compares against the new instance.
                    bindSeekBar();
                    // Restarts the blinking time when the session on this list was left paused.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is rebuilt from the resource arrays, and the
                // manager is asked to save it after expanding.
                expandPlaylist();
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Takes the same adoption steps as PLAYLIST_LOADED. It skips the save, because the
                // expand request already asked for one, and it does not bind the seek bar again.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Audio264969_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());


                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh spinner stops once
                // expansion ends.
                stopRefreshAnimation();
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other non-null name. Only an expansion error
                // needs the spinner stopped.
                String statusName = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives AudioService broadcasts. Every action is ignored unless the service is playing this
     * activity's playlist, so playback of another list cannot change this control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                    intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                    // anything else, including a missing extra.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Playing:
                            // Playing: binding again sets the bar's max to the new duration and
                            // starts the progress updater.
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // seekBar is nulled in onStop, so it is looked up again before being
                            // reset to the start.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop clears the title unless the title line already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused: the play button returns, and the current time blinks until
                        // playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track is still opening. The position is reset to the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are rebound after every state change. recyclerView is set in onCreate
                    // and is not checked for null here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra uses the same units as the bar's max, which
                    // bindSeekBar takes from the service's duration. The update is skipped while
                    // no bar is bound.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
                    // Example: a non-empty title that arrives while the service is stopped becomes
                    // empty, unless the line already reads no_track. An empty or missing title
                    // becomes the no_track text.
                    if (title != null && title.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title line; a missing message leaves
                    // the line as it was.
                    String message = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
                    if(message != null) {
                        setTrackTitle(message);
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

    /**
     * Background pass that brings the cache service's per-uri records in line with files on disk
     * and with the audio service's state. It returns a Boolean that tells whether any record
     * changed. The activity field must be set before execute, since both the background step and
     * the post-execute step read it.
     */
    final class PlaybackSyncTask extends AsyncTask {
        Audio264969 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataSetChanged = false;
            if(activity.playlist != null && activity.cacheService != null) {
                // When CacheSettings.isAvailable() is false, every cached record is treated as
                // having no file on disk.
                boolean cachingEnabled = CacheSettings.isAvailable();
                boolean queuedEnabled = CacheSettings.isAvailable();
                if(activity.audioService != null) {
                    // Matching is checked from the local list's side, so a service without a
                    // playlist counts as not playing this list here.
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Against another list, items are compared with an empty item instead of null,
                    // so isSameTrack always gets a non-null argument.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item != null) {
                            boolean isCurrent = item.isSameTrack(currentItem);
                            String fromUri = item.uri;
                            // Only uris the cache service already tracks are brought in line; the
                            // rest are skipped.
                            if(activity.cacheService.contains(fromUri)) {
                                boolean cacheFileExists;
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if(cacheItem.cached) {
                                    if(cachingEnabled && activity.cacheService != null && fromUri != null && fromUri.length() > 0) {
                                        String path = activity.cacheService.getPath(fromUri);
                                        File file = new File(path);
                                        boolean exists = file.exists();
                                        cacheFileExists = exists;
                                    } else {
                                        cacheFileExists = false;
                                    }
                                    // A record marked cached whose file is gone is set to not
                                    // cached, so its row stops showing it as downloaded.
                                    if(!cacheFileExists) {
                                        activity.cacheService.setCached(fromUri, false);
                                        dataSetChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are requested again for items that are
                                // downloadable and not live streams, with both flags false.
                                if(queuedEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isPlayingCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
                            // While the service plays, the current track of the playing list gets
                            // STREAMING or PLAYING; while paused it gets PAUSED. Other states
                            // leave its status as it is.
                            if(isPlayingCurrentPlaylist && isCurrent) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        dataSetChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        dataSetChanged = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file existence check runs, and statuses
                    // are left untouched.
                    int count = activity.playlist.size();
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item != null) {
                            String fromUri = item.uri;
                            if(activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if(cacheItem.cached) {
                                    boolean fileExists;
                                    if(cachingEnabled && (activity.cacheService != null && fromUri != null && fromUri.length() > 0)) {
                                        String path = activity.cacheService.getPath(fromUri);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if(!fileExists) {
                                        activity.cacheService.setCached(fromUri, false);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // Boxed result that onPostExecute casts back to Boolean.
            return new Boolean(dataSetChanged);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean dataSetChanged = (Boolean) object;
            // Nothing is redrawn when the task was cancelled, as onStop does, or when no record
            // changed.
            if(!isCancelled() && (dataSetChanged) && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean sInitialized = true;

    /**
     * Shared checker that isParentReachable queries.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Example: title "T", artist "A", album "B" gives "T (A, B)", then a space and the uri if the
     * item has a web link. With no title the uri alone is used and the metadata is skipped. The
     * result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        // nowPlaying starts empty, so a null item, or one with neither title nor uri, gives the
        // listening_to text with an empty argument.
        String nowPlaying = "";
        if (item != null) {
            String track = item.title;
            if (track == null || track.length() <= 0) {
                track = item.uri;
                if (track != null && track.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                nowPlaying = track;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: no artist, album "B" and year "Y" give "T (B, Y)"; a year alone gives
                // "T (Y)". With none of the three, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if(item.isRemote()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * The ringtoneType argument carries the track's list index, as passed from
     * onContextItemSelected. requestCode picks the kind of sound: 1 ringtone, 2 notification, 3
     * alarm. Both values go into the pending fields first, because a permission answer arrives
     * later in a separate callback.
     */
    private void setSoundWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first. OK requests the
            // permission with the stored code; cancel or back clears the pending pair to -1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio264969.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // The answer reaches onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held, the sound is set at once and the pending pair is
            // cleared, since no callback will follow. Example: requestCode 2 with index 5 makes
            // track 5 the notification sound.
            switch (requestCode) {
                case 1:
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing the maximum accepted age
     * in milliseconds. The outcome comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.action.LOAD",
                null, this, Audio264969_PlaylistManager.class);
        loadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME",
                "Audio264969_playlist.json");
        loadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    // Fills the track info fields shown by the track info dialog.
    private void fillTrackInfo(AudioItem item, AudioResult info) {
        // A null result, or the shared empty result, fills only the title and clears the stream
        // block.
        if (info != null && info != AudioResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: title "T" with song title "S" gives "T", an empty line, then "S".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream block has these lines: online or offline status, current and unique
            // listeners, peak, maximum, then bitrate. Each is joined by the platform line
            // separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared here, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears infoTask and pendingItem first, so a later save no longer records a lookup in
     * progress. Then it swaps the progress dialog for the info dialog on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final AudioResult info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the progress dialog before the info dialog appears.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // Fresh info opens scrolled to the top. A saved scroll offset applies only to
                    // a dialog restored through onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewError(item.uri);
                }
            });
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless there are both a service and a new list. A service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                // Playlist.sync() is a static call made before the lists are compared.
                Playlist.sync();
                // When the service already holds this activity's instance, index matching is
                // skipped and the new list keeps its own index.
                if (!activePlaylist.isSameInstance(playlist)) {
                    // A service list unrelated to the new one is left in place. The early return
                    // skips the hand-over and the startIndex reset below.
                    if (!activePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the active list's index no longer points at the service's current item,
                    // the item is looked up in the new list, first by item and then by uri. An
                    // index of -1 is not valid, so in that case the new list keeps its own index.
                    int currentIndex = activePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service state is copied so that savePlaybackState stores what the service is
                // doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * When both buttons exist, exactly one of play and pause is visible. A playing service counts
     * only when it plays this list, so playback of another list shows play here. Both buttons are
     * looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playingOrPreparing) {
        playingOrPreparing = playingOrPreparing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOrPreparing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingOrPreparing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passing -1 takes the text colour from the toolbar_theme attribute; if that attribute
     * resolves to 0, the previous colour stays. tintColor is a dimmed text colour when
     * toolbar_theme resolves, and the plain text colour otherwise. Inactive shuffle and repeat use
     * the tint, while the other controls, the times and the title use textColor.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            textColor = color;
        }
        tintColor = textColor;

        int backgroundResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (backgroundResId != 0) {
            tintColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, backgroundResId), textColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(textColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(textColor);
        }
    }

    /**
     * SHUFFLE draws the icon in full text colour. Any other order resets the shuffle drawable and
     * uses the dimmed tint. Call this after applyTheme so the colours are current.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the dimmed tint. ALL_TRACKS and ONE_TRACK use full text colour, and ONE_TRACK
     * switches to the repeat-one drawable.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then stores its name
     * under REPEAT_MODE, where getRepeatMode reads it back. A null or empty toastText shows no
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Same named file that getRepeatMode and getPlaybackOrder read. commit writes
        // synchronously before the method returns.
        SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * On SHUFFLE the local list is shuffled first, then the service's list is set to the same
     * mode. The service list is shuffled only when there is no local list or when hasSameOrder
     * returns false. The mode name is stored under PLAYLIST_MODE for getPlaybackOrder.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    activePlaylist.shuffle();
                } else if (!activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", order.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is made on first use and then reused, so each message replaces the previous text
     * instead of queueing a new toast.
     */
    private Toast toast = null;

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by its which argument. Back, or
     * a touch outside, goes to onCancel.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Example: "Audio" in lower case plus the suffix gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Sets the list's current index, then fetches the item through the adapter. If no item exists
     * at that index it stops there, and the index change stays. Otherwise the service gets the
     * list with autoplay off, plus a play intent carrying TRACK_INDEX. With no service, nothing is
     * started.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate and cast to TrackListAdapter here without a check.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {

            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulled so that the next bindSeekBar, which writes the title only when this view is
            // null, shows the new track's text.
            trackTitleView = null;
            // When unbound, binding makes audioConnection run once connected. When already bound,
            // the seek bar is bound again at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * Builds a playlist shell carrying the path, the saved modes and the owner class, and parks it
     * in the manager's static holder. The manager is then asked to expand it from the four
     * resource arrays and save the result. The answer arrives as PLAYLIST_EXPANDED or ERROR, and
     * the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio264969_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio264969/playlist_747250_245788_264969";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio264969_PlaylistManager.setPlaylist(expander.build());
        serviceIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264969_track_files);
        serviceIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264969_track_titles);
        serviceIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264969_track_descriptions);
        serviceIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264969_track_types);
        serviceIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264969_playlist.json");
        serviceIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * The manager reads the static playlist, so setPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.action.SAVE",
                null, this, Audio264969_PlaylistManager.class);
        serviceIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264969_playlist.json");
        Audio264969_PlaylistManager.setPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * index is the track position and ringtoneType a RingtoneManager constant. Checks run in this
     * order: external storage mounted, a playlist, a valid index, not a live stream, and for
     * ringtones a cellular radio. Each failure shows a long toast naming the problem. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setSystemSound(int index, int ringtoneType) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value. Callers must pass a valid type even on failure paths, because those paths build
     * their toast text through this method.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Stores the first fully visible row under listIndex so refreshList can scroll back to it.
     * When no row is fully visible the call returns -1, which is stored as 0. Playback state and
     * current index are stored only when a list exists. This uses the activity's own preferences,
     * not the named file that holds the modes, and nothing is stored before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * False when the service or the local list is missing, or when the service holds a list that
     * does not match.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. Then it restores
     * the saved scroll row. If an auto-play is pending and the service is bound, track 0 starts
     * when the service is stopped, or paused on a different list. The pending flag clears after
     * the check whether or not playback starts.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264969);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingPlaylistLoad && playlist != null && audioService != null) {
                // similar is true when the service's list does not match this one.
                boolean similar = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && similar)) {
                    playTrack(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    /**
     * The preference value decides: the stored name, or OFF when nothing is stored. valueOf throws
     * if a stored name is not a RepeatMode constant. The fallbacks to the list, the service and
     * OFF run only if prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            order = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having a cellular radio.
     */
    private boolean hasCellularPhone() {
        boolean hasCellular = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasCellular = phoneType != 0;
        }
        return hasCellular;
    }

    /**
     * Created during field initialisation, so it posts to the thread that builds the activity,
     * which is the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Item whose info lookup is in progress. It is saved under GettingTrackInfo and restored in
     * onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Restored from and saved under LastBad7Html, and compared in isNewError.
     */
    volatile String lastErrorHtml;

    /**
     * Null is never new. Any other uri counts as new unless it equals lastErrorHtml.
     */
    private boolean isNewError(String html) {
        boolean isNew = html != null && !html.equals(lastErrorHtml);
        return isNew;
    }

    /**
     * Display rotation read in onCreate; it is -1 until then.
     */
    private int lastRotation = -1;


    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect, the binder is cast to ServiceBinder and the cache service read from its
     * serviceRef, which is then asked to load Audio264969_cache.dat. Disconnecting clears
     * cacheBound and drops cacheLoader but keeps the cacheService reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio264969_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Text for the track info dialog. It is saved in onSaveInstanceState and restored in onCreate,
     * so dialog 2 can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. While it is true,
     * onSaveInstanceState also stores the dialog's scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * playlistExpandable is true when the list is managed through the playlist manager; it gates
     * saving in onStop and reloading in onRestart. pendingPlaylistLoad asks refreshList or
     * audioConnection to start track 0 once both list and service are ready. retainingInstance is
     * set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistExpandable;
    private boolean pendingPlaylistLoad;
    private boolean retainingInstance;

    /**
     * -1 until onCreate resolves the app name resource, which the share fallbacks use.
     */
    int appNameResId = -1;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem stays null until the menu exists, and also when refresh is removed.
     * progressWhenReady records a spinner request made before that point. refreshNeeded decides
     * whether the refresh item is kept.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSession cacheLoader;
    /**
     * Sound request waiting for a permission answer: a request code from 1 to 3 and a track index.
     * Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;


    /**
     * Views looked up on first use. trackTitleView and seekBar are nulled in onStop, and
     * trackTitleView also on a track change, so they are fetched again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting colours, used until applyTheme replaces them.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceStarting marks a bindService call still waiting for its connection, so onStart does
     * not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaybackSyncTask cacheSyncTask;

    /**
     * Switches for the context menu entries and for the share button in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonVisible = true;

    /**
     * Last text put on the title line. It is saved under StatusText and compared with no_track
     * when playback stops.
     */
    private String statusText;
    /**
     * Flipped on each blink tick so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * On connect, the service is stored and the seek bar bound. A service with no list, or an
     * empty one, receives this list. A service holding a matching list is adopted instead, so the
     * activity and the adapter share the service's instance and its index. A different non-empty
     * list keeps playing. The indicators are then redrawn from the saved modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder iBinder) {
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            // Resumes blinking for a session found paused at connect time.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // An auto-play request waiting for the service runs here, once the list has been
                // handed over.
                if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }
            updateShuffleIndicator(getPlaybackOrder());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected (ComponentName className) {
            // Only the bound flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Negative positions are ignored; any other position starts playback of that row.
     */
    @Override
    public void onTrackSelected(int position) {

        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info), and the item id carries the track index; onContextItemSelected reads both back. An
     * invalid index adds nothing. A null item still gets the sound and share entries under a
     * generic header. The ringtone entry needs a cellular radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasCellularPhone()) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Updates the bar and the time from the service, and posts itself again after 1000 ms while
     * the service is playing. Once playback stops or pauses the chain ends, until bindSeekBar
     * starts it again. A position of -1 goes to setProgress, which ProgressBar clamps to 0, and
     * the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000l);
                    }
                }
            }
        }
    };
    /**
     * Tick action for the blinking current time. Each tick shows the view if blinkVisible was true
     * and hides it otherwise, then flips the flag.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * The spinner lives in the refresh item's action view. If the options menu does not exist yet,
     * progressWhenReady asks onCreateOptionsMenu to start it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * Looks the seek bar up again on each call, since onStop drops it. The bar is enabled only
     * while the service plays this list. Max, position, total time and title then come from the
     * service, and -1 values show as 0:00. The title is written only when trackTitleView is null,
     * which playTrack arranges. The updater chain starts only while playing.
     */
    private void bindSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000l);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this list is playing. The time label
                // follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow isPlaying here. Preparing shows as playing only through the
                // STATE_CHANGED broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Clears progressWhenReady so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * From API 23, writing system settings needs a per-app grant, checked with
     * Settings.System.canWrite. Earlier versions grant it at install time.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write settings
     * screen for this package with request code 50, which onActivityResult handles. Cancel or back
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView for
     * onPrepareDialog to fill, and OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog; cancelling it aborts the lookup and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
            case 3:
                ProgressDialog gettingDialog = new ProgressDialog(this);
                dialog = gettingDialog;
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled. With no task, the dialog is simply
                        // cancelled.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled again on every show. Each section has a heading, a divider line and a
        // text view, shown together when its field is non-empty and hidden together otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else  {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else  {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else  {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else  {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the view has laid out
                            // its new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else  {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a lookup for pendingItem each time it is prepared. With no item, an
            // Audio264969ErrorTask is posted instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when isNewError accepts its uri. Otherwise
                    // the dialog is shown with empty info, which gives the title-only layout.
                    if (isNewError(item.uri)) {
                        pendingItem = item;
                        OnlineMetadataTask task = new OnlineMetadataTask(new Audio264969MetadataListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    pendingItem = item;
                    // The file's own tags fill the artist, album and year.
                    TrackInfoListener listener = new Audio264969TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        FileInfoTask task = new FileInfoTask(listener);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath;
                            // Example: folder "f" and uri "a.mp3" give "f/a.mp3". A null or empty
                            // folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + path;
                            } else {
                                filePath = path;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor. The catch below then shows the dialog
                            // filled from the item alone.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio264969ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        // Items that are not assets pass their uri string to FileInfoTask.
                        FileInfoTask task = new FileInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Audio264969ErrorTask(this));
                }
            }
        }
    }

    /**
     * Title reported for analytics, taken from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264969_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String text = "Audio";
        return text;
    }

    /**
     * The group id picks the action and the item id is the track index, both set when the menu was
     * built. Items with id -1, and unknown groups, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = false;

        final int id = menuItem.getItemId();
        if (id != -1) {
            Intent intent;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; the storage permission is
                        // checked inside setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareMenuEnabled) {

                        Intent shareIntent = null;

                        // Example: a track titled "T" is shared as plain text with the
                        // listening_to text built from "T". The app name is used only when that
                        // text is empty.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String nowPlaying = buildNowPlayingText(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            item.type.isLiveStream();

                            // Storing the item and then showing dialog 3 starts the lookup in
                            // onPrepareDialog.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                // Groups 11 and 12 both download, but group 11 sets the autoplay flag: true as the
                // third argument, and AUTOPLAY true in the fallback intent. Without a bound cache
                // service, the request goes to AudioCacheService as a DOWNLOAD start intent. Live
                // streams and items that are not downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri, false, true);
                            } else {
                                intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri, false, false);
                            } else {
                                intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause (16) and stop (17) act only when the item is the current track of the list
                // the service is playing.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                            if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                            if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Restart: for the current playing track, the service seeks to 0 and the stored
                // progress is reset. For any other track only the stored progress is reset, which
                // needs the cache service. Rows are redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate = false;

                        boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            needsUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                needsUpdate = true;
                            }
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the download, either through the bound cache service or through a DELETE
                // start intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(item.uri);
                            } else {
                                intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Decided by the shared parentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    /**
     * Sets up the control bar and the list and restores saved dialog and menu state. It then
     * chooses how the playlist arrives: loaded through the manager, built at once from resources,
     * or awaited from a load already running. Binding to the service and registering receivers are
     * left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264969_activity_title);

        // The stub is replaced by the music_controls layout. setInflatedId(NO_ID) gives the
        // inflated root no id.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedLayout = musicControls.inflate();
            if (inflatedLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Several methods use recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean refreshPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog makes the load below pass an age of 0
            // instead of one day.
            refreshPlaylist = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistLoad = false;
        // When no load is running, expandability is decided from the track types and files arrays.
        // An expandable list is loaded from the saved file with a maximum age of one day, 1000 ×
        // 60 × 60 × 24 = 86,400,000 ms. A fixed list is built here from the resource arrays and
        // shown at once.
        if (!Audio264969_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264969_track_types, R.array.Audio264969_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxCacheAge = (!showingTrackInfo && !refreshPlaylist) ? 1000l * 60l * 60l * 24l : 0l;
                startPlaylistLoad(maxCacheAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio264969/playlist_747250_245788_264969";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Audio264969_track_files,
                        R.array.Audio264969_track_titles,
                        R.array.Audio264969_track_descriptions,
                        R.array.Audio264969_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaybackOrder();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // A load is already running, for example after recreation, and its result arrives by
            // broadcast once onStart registers the receiver. Expandability is computed again only
            // without saved state, since otherwise it was restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio264969_track_types, R.array.Audio264969_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Resumes the spinner when the running job is an expansion.
            if (Audio264969_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        // Records the display rotation at creation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyTheme take its colours from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handle = false;
        return handle;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    /**
     * Play hands this list to the service and requests its current index, or 0 when there is no
     * list. Pause and stop go to the service whatever list it holds. Previous and next go to the
     * service only when it plays this list. Otherwise they move the local index and redraw the
     * rows, so the next play starts there.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode mode = getPlaybackOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Applies only to managed lists. An EXPANDED status starts a new expansion, and a SAVED status
     * reloads the saved file with a maximum age of one day; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio264969_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxCacheAge = 1000l * 60l * 60l * 24l;
                startPlaylistLoad(maxCacheAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves a managed list unless a save is already running, and cancels the sync task. It unbinds
     * from the service, removes the three receivers registered in onStart, drops the cached views
     * and stops the spinner. Each release is guarded, so it undoes only what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio264969_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * Binds with the START action when the screen is neither bound nor binding. It registers each
     * of the three receivers once, then binds the seek bar. Registration belongs here because
     * onStop unregisters the receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264969.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        bindSeekBar();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running info lookup, stops the blinker and drops the service reference. Unbinding
     * has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the keys that onCreate reads back. The info dialog's scroll offset is read from its
     * scroll view only while the dialog is showing. Otherwise no TrackInfoScrollY entry is
     * written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if(trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * When enabled, the share item is pinned to the action bar; otherwise it is removed. The
     * refresh item is kept only when refreshNeeded is set. A spinner requested earlier through
     * progressWhenReady starts now that the item exists. The base class's three-argument
     * onCreateOptionsMenu supplies the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareButtonVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean menuShowing = super.onCreateOptionsMenu(inflater, menu, false);
        return menuShowing;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle order and
     * repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.ShuffleMode order = getPlaybackOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        subMenuItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subMenuItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subMenuItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subMenuItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        boolean menuShowing = super.onPrepareOptionsMenu(menu);
        return menuShowing;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // Saves the scroll position before expanding, so refreshList can scroll back once the
            // new list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shows only a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries apply only while a list is loaded. Otherwise handled stays false and
            // the base class receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text, skipping the placeholder, and adds the uri
            // for web links. Without a track it uses the current list item. If the text is still
            // empty it falls back to the app name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            // Stop goes to the service regardless of which list it is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;

            default:
                break;
        }
        // Items this method did not handle go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm, and pendingRingtoneType holds the
     * track index stored by setSoundWithPermission. A denial or an empty result does nothing. The
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Request code 50 returns from the write settings screen. If access was granted and a request
     * is pending, setSoundWithPermission resumes it and may still ask for the storage permission.
     * Otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A background swatch of -1 leaves the controls' background unchanged. The foreground swatch
     * goes to applyTheme, where -1 means the colour is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch, int foregroundSwatch) {
        int toolbarColor;

        if(backgroundSwatch != -1) {
            toolbarColor = backgroundSwatch;
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundSwatch);
    }

    /**
     * Supplies the audio_main layout as this screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
