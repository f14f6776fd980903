/*
 * Shows one playlist of audio tracks in a list and drives its playback by binding to AudioService,
 * which plays the audio and reports back through broadcasts. The playlist is either built directly
 * from bundled string-array resources or, when it is expandable, loaded, expanded and saved by
 * Audio264971_PlaylistManager, whose results arrive through PlaylistManagerReceiver and are handed
 * to the service by syncPlaylistWithService. AudioServiceReceiver and the progressUpdater runnable
 * keep the seek bar, time labels, title and play/pause buttons in step with the service, and
 * AudioServiceReceiver returns early unless the service holds a playlist matching this one.
 * Shuffle and repeat choices are written to a shared preferences file and override the modes
 * carried by any newly loaded playlist. Track context-menu actions share a track, show its
 * information through two dialogs, or set it as ringtone, notification or alarm sound once the
 * write-settings and storage permissions are granted.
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
 * Activity that lists the tracks of a playlist and controls their playback through {@link AudioService}.
 * It also offers shuffle and repeat modes, track information and setting a track as ringtone,
 * notification or alarm sound.
 */
public class Audio264971 extends AndromoActivity
        implements
        View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextMenuListener {

    /**
     * Starts at -1 as a "not resolved" marker; onCreate replaces it with AppInfo.getAppNameResId,
     * and the share actions pass it to AppInfo.getAppName when no track text is available.
     */
    int themeColor = -1;
    /**
     * Holds the last toolbar swatch color; it is only overwritten when onToolbarSwatchReady
     * receives a value other than -1, so a missing swatch keeps the previous background.
     */
    private int toolbarColor;
    /**
     * Assigned to PlaylistExpander.path both when the playlist is built directly in onCreate and
     * when expandPlaylist hands a builder to the playlist manager, so both routes describe the
     * playlist with the same path.
     */
    private static final String AUDIO_PLAYLIST = "Audio264971/playlist_747250_245788_264971";

    //---------------------------------------------------------------------------
    // Context menu groups
    //---------------------------------------------------------------------------
    private static final int CONTEXT_RINGTONE_ITEM = 1;
    /**
     * onCreateTrackContextMenu adds items with these values as the group id and the track position
     * as the item id; onContextItemSelected switches on the group and reads the position back from
     * the item id.
     */
    private static final int CONTEXT_NOTIFICATION_ITEM = 2;
    private static final int CONTEXT_ALARM_ITEM = 3;
    private static final int CONTEXT_SHARE_ITEM = 4;
    private static final int CONTEXT_METADATA_ITEM = 6;
    /**
     * The cache, play, stream, pause, stop, reset and delete groups are dispatched in
     * onContextItemSelected, while onCreateTrackContextMenu adds items only for the ringtone,
     * notification, alarm, share and metadata groups.
     */
    private static final int CONTEXT_CACHE_AND_PLAY_ITEM = 11;
    private static final int CONTEXT_CACHE_ITEM = 12;
    private static final int CONTEXT_CANCEL_CACHE_ITEM = 13;
    private static final int CONTEXT_PLAY_ITEM = 14;
    private static final int CONTEXT_STREAM_ITEM = 15;
    private static final int CONTEXT_PAUSE_ITEM = 16;
    private static final int CONTEXT_STOP_ITEM = 17;
    private static final int CONTEXT_RESET_ITEM_POSITION = 18;
    private static final int CONTEXT_DELETE_ITEM = 19;

    // Request code used when opening the system screen for granting the write settings permission
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean autoPlayEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //---------------------------------------------------------------------------
    // Lifecycle fields
    //---------------------------------------------------------------------------
    private boolean retainingInstance; // true while a non-configuration instance is being retained; accessed only from the UI thread

    //---------------------------------------------------------------------------
    // Playlist fields
    //---------------------------------------------------------------------------
    private Playlist playlist; // always modified only from the UI thread
    /**
     * Set in onCreate from R.id.recycler; the broadcast receivers, onServiceConnected, playTrack
     * and onClick call getAdapter on it without a null check, so they rely on onCreate having
     * already run.
     */
    protected RecyclerView recyclerView; // always accessed only from the UI thread
    /**
     * Used in savePosition to find the first fully visible row and in refreshList to scroll back
     * to the saved "listIndex".
     */
    protected LinearLayoutManager recyclerLayoutManager; // always accessed only from the UI thread

    //---------------------------------------------------------------------------
    // Playback fields
    //---------------------------------------------------------------------------
    private AudioService audioService; // set on onServiceConnected, cleared on onDestroy; accessed only from the UI thread
    /**
     * Only tells whether a connection is currently live; audioService itself stays set after a
     * disconnect and is cleared only in onDestroy.
     */
    private boolean serviceBound; // set on onServiceConnected, cleared on onServiceDisconnected; accessed only from the UI thread
    /**
     * Set before each bindService call so that a second onStart before onServiceConnected does not
     * bind again; onStop unbinds when either this flag or serviceBound is set and then clears
     * both.
     */
    private boolean serviceStarted; // true if we issued a bind request to the service; accessed only from the UI thread

    /**
     * Reset to false in onCreate; when true, onServiceConnected and refreshList both start track 0
     * and then clear it, so whichever of the two runs first with a service and playlist available
     * consumes it.
     */
    private boolean refreshPending; // true if the first track should start playing once the playlist is available; accessed only from the UI thread
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved in
     * and restored from the instance state so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction; // true if a refresh action should be displayed in the appbar for this activity; accessed only from the UI thread
    /**
     * Result of Playlist.isExpandable for this playlist's resources; it gates saving the playlist
     * in onStop and reloading or re-expanding it in onRestart.
     */
    private boolean playlistExpandable; // true if the playlist is expanded and saved by the playlist manager; accessed only from the UI thread

    /**
     * Reads the stored repeat mode from the "AudioActivity" preferences file under "REPEAT_MODE",
     * defaulting to OFF's name; valueOf throws IllegalArgumentException for a stored name that is
     * not a constant of the enum. The fallback through the playlist, the service and finally OFF
     * runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode for the shuffle mode under the "PLAYLIST_MODE" key, defaulting to
     * SEQUENTIAL; setPlaylistMode writes the same key in the same file, so the two must stay in
     * sync.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    //---------------------------------------------------------------------------
    // UI and toolbar fields
    //---------------------------------------------------------------------------
    private MenuItem refreshMenuItem; // set after the refresh menu item is created; accessed only from the UI thread
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is found, and it survives recreation through the
     * "StartProgressWhenActionReady" instance-state key.
     */
    private boolean progressPending; // whether the progress indicator should be displayed once the refresh menu item has been created; accessed only from the UI thread

    //---------------------------------------------------------------------------
    // UI fields for music controls
    //---------------------------------------------------------------------------
    private String statusText; // always accessed only from the UI thread
    /**
     * Looked up again in every updateSeekBar call and cleared in onStop, so code that may run
     * after onStop must look it up or check for null before use.
     */
    private SeekBar seekBar; // modified only from the UI thread
    /**
     * Found lazily by setCurrentTime; labelBlinker toggles its visibility, so paths that stop
     * blinking also force it back to VISIBLE.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and in playTrack so the next setTrackTitle looks it up again;
     * updateSeekBar uses a null value here as the signal to copy the service's now playing text
     * into the title.
     */
    private TextView trackTitleView; // accessed only from the UI thread
    /**
     * Found lazily by updatePlayPauseButtons, which always shows exactly one of the play and pause
     * buttons and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    //---------------------------------------------------------------------------
    // Metadata fields
    //---------------------------------------------------------------------------
    // Data for the track information dialog
    String trackInfoTitle;
    /**
     * These strings are filled by showTrackInfo, read by onPrepareDialog to fill dialog 2, and
     * saved and restored through the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track information dialog: captured from its ScrollView in
     * onSaveInstanceState, restored by a posted scrollTo in onPrepareDialog, and reset to 0
     * whenever showTrackInfo fills new data.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog has been created once.
     */
    private View trackInfoView; // the view created for displaying the dialog contents
    /**
     * Set by showTrackInfo just before dialog 2 is shown and cleared by that dialog's OK button or
     * cancel; onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Metadata task started by onPrepareDialog for dialog 3; the progress dialog's cancel listener
     * and onDestroy cancel it, and showTrackInfo clears the reference when results arrive.
     */
    MetadataTask trackInfoTask; // also reset in onDestroy
    /**
     * Set before showDialog(3) so that onPrepareDialog knows which track to inspect; it is saved
     * as "GettingTrackInfo" so that a fetch interrupted by recreation reopens the dialog, and it
     * is cleared on success, cancel and failure.
     */
    AudioItem pendingTrackItem; // last item for which we requested metadata
    /**
     * Compared by isNewErrorHtml with a live stream's uri; when they are equal, onPrepareDialog
     * shows the track information without starting another online fetch for that uri.
     */
    volatile String lastErrorHtml;

    //---------------------------------------------------------------------------
    // BroadcastReceiver for messages issued by AudioService
    //---------------------------------------------------------------------------
    private AudioServiceReceiver audioServiceReceiver; // accessed only from the UI thread

    //---------------------------------------------------------------------------
    // Cache fields
    //---------------------------------------------------------------------------
    private boolean cacheServiceBound; // true if onServiceConnected() was called when binding to AudioCacheService; accessed only from the UI thread
    /**
     * Assigned in cacheServiceConnection.onServiceConnected; the cache context actions use it
     * directly when present and otherwise send an intent to start AudioCacheService.
     */
    private AudioCacheService cacheService; // always modified only from the UI thread
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheLoader; // accessed only from the UI thread
    /**
     * Cancelled with interruption and dropped in onStop so a running sync does not outlive the
     * visible activity.
     */
    private Audio264971.CacheSyncTask cacheSyncTask; // task for syncing the caching status of all the files with AudioCacheService; accessed only from the UI thread

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM; // always accessed only from the UI thread

    /**
     * These two fields carry a ringtone request across the write-settings screen and the
     * permission dialog; -1 means nothing is pending, and every outcome (grant, denial, cancel,
     * completion) resets both to -1.
     */
    private int pendingRequestCode = -1; // auxiliary field for obtaining WRITE_EXTERNAL_STORAGE permission; always accessed only from the UI thread
    private int pendingItemIndex = -1; // auxiliary field for obtaining WRITE_EXTERNAL_STORAGE permission; always accessed only from the UI thread
    // Request codes for the permission requests
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

    //---------------------------------------------------------------------------
    // Toast that the activity reuses for status messages
    //---------------------------------------------------------------------------
    private Toast statusToast = null;

    /**
     * Both start as the same translucent white and are recomputed by applyThemeColors; the
     * indicators use activeColor when a shuffle or repeat mode is on and inactiveColor when it is
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    //---------------------------------------------------------------------------
    // Action bar menu fields
    //---------------------------------------------------------------------------
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate both adding each context item and acting on its selection, so disabling one
     * hides the item and also ignores a stale selection of it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    //---------------------------------------------------------------------------
    // Fields for current time label blinking
    //---------------------------------------------------------------------------
    private boolean blinkVisible = false;

    //---------------------------------------------------------------------------
    // Handler
    //---------------------------------------------------------------------------
    private final Handler handler = new Handler(); // this instance is used to post Runnables to the UI thread

    //---------------------------------------------------------------------------
    // Screen rotation fields
    //---------------------------------------------------------------------------
    private int lastRotation = -1;

    //---------------------------------------------------------------------------
    // Playlist manager BroadcastReceiver
    //---------------------------------------------------------------------------
    private PlaylistManagerReceiver playlistManagerReceiver;
    // BroadcastReceiver for the playlist manager, which handles loading, saving and expanding the playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * For LOADED and EXPANDED the receiver swaps in the manager's current playlist, forces the
         * user's stored shuffle and repeat modes onto it, syncs it with the service and refreshes
         * the list; NOT_LOADED falls back to expanding from resources, and an ERROR with status
         * ERROR_EXPANDING only stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // True when the service has no playlist yet or holds one matching the playlist shown
            // before this broadcast, in which case the new playlist is handed to the service as
            // the one to play.
            boolean wasPlaylistPlaying; // true if we were playing the former playlist
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            String action = intent.getAction();

            if ("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before `playlist` is replaced, so matches compares against the
                // previously shown playlist; a true result also guarantees audioService is
                // non-null for the later setPlaylist call.
                if ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                {
                    wasPlaylistPlaying = true;
                } else {
                    wasPlaylistPlaying = false;
                }
                // Read before the playlist is replaced, since the preference fallback in these
                // getters can consult `playlist`.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager exposes the result through a static accessor; a null result leaves
                // the current playlist and the UI untouched.
                Playlist loadedPlaylist = Audio264971_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Override whatever is configured in the playlist with the user's last selection
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after `playlist` already points at the new instance, so inside
                    // syncPlaylistWithService newPlaylist and `playlist` are the same object.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Registers the loaded playlist as the manager's current playlist and starts a
                    // SAVE of it to the same JSON file it was loaded from.
                    savePlaylist();

                    // Calls setPlaylist again after syncPlaylistWithService; this still runs when
                    // sync returned early because the service held a non-matching playlist, since
                    // wasPlaylistPlaying was computed beforehand.
                    if (wasPlaylistPlaying)
                    {
                        // The new playlist needs to be playing too
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If we are playing the new playlist and the player is paused, make the current time blink
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (labelBlinker != null)
                            labelBlinker.start();
                    }
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the playlist is rebuilt from the bundled
                // resources, which also starts the refresh animation.
                expandPlaylist();
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as the LOADED branch, without the explicit save (the EXPAND
                // request already asks the manager to save after expanding) and without a seek bar
                // update.
                if ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                {
                    wasPlaylistPlaying = true;
                } else {
                    wasPlaylistPlaying = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio264971_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    // Override whatever is configured in the playlist with the user's last selection
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaylistPlaying)
                    {
                        // The new playlist needs to be playing too
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped for every EXPANDED broadcast, even when the manager returned no
                // playlist, so the refresh spinner cannot stay up after an expansion finishes.
                stopRefreshAnimation();

            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Ignored
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a status name that is
                // not a constant; a missing extra is skipped by the null check.
                String statusString = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    //---------------------------------------------------------------------------
    // BroadcastReceiver for SetRingtoneService
    //---------------------------------------------------------------------------
    private SetRingtoneReceiver setRingtoneReceiver;
    // BroadcastReceiver for SetRingtoneService, which handles setting the selected track as system ringtone, notification or alarm
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //---------------------------------------------------------------------------
    // BroadcastReceiver for AudioCacheService
    //---------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //---------------------------------------------------------------------------
    // BroadcastReceiver for AudioService
    //---------------------------------------------------------------------------
    // BroadcastReceiver for changes broadcast by AudioService:
    // - playback state changes
    // - time changes
    // - now playing text changes
    // - error notifications
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches AudioService broadcasts on the action string; state changes also refresh
         * every list row, while position, title and error broadcasts touch only the controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are delivered for whichever playlist the service is playing, so updates
            // for any other playlist are dropped here before they can overwrite this screen's
            // controls.
            boolean playingPlaylist = Audio264971.this.isPlayingPlaylist();

            // We only update the UI if we are playing our own playlist in AudioService
            if (!playingPlaylist)
                return;

            if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; Enum.valueOf
                // throws NullPointerException for null and IllegalArgumentException for an unknown
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
                switch (state) {
                    // While the next track is preparing, the title comes from the service, the
                    // pause button is shown, blinking stops, and the seek bar and current time are
                    // reset to zero so the previous track's position does not linger.
                    case Preparing:
                        if (Audio264971.this.audioService != null)
                            setTrackTitle(Audio264971.this.audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (Audio264971.this.labelBlinker != null) {
                            if (Audio264971.this.currentTimeView != null) {
                                // Stop blinking and keep the current time visible
                                labelBlinker.stop();
                                Audio264971.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Reset the seekbar and the current time label to clear the remains from the previous track
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast arriving afterwards looks
                        // the view up again before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (Audio264971.this.labelBlinker != null)
                        {
                            if (Audio264971.this.currentTimeView != null)
                            {
                                labelBlinker.stop();
                                Audio264971.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A title equal to the "no track" text is kept; any other title, such as a
                        // track name, is cleared once playback stops.
                        if(Audio264971.this.statusText != null && !Audio264971.this.statusText.equals(getString(R.string.no_track))) {
                            // Except if the track cannot be played, it should be removed when stopping
                            setTrackTitle("");
                        }

                        break;
                    // updateSeekBar reloads duration and position and reposts progressUpdater,
                    // which keeps running only while the service reports that it is playing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (labelBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                labelBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Pausing keeps the last position on screen and starts blinking the current
                    // time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (labelBlinker != null)
                            labelBlinker.start();

                        break;
                    default:
                        break;
                }

                // Every state broadcast refreshes all rows, because each row can show its own
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            // Sent by AudioService when the player track position changes
            else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The service supplies the position in the SEEK_POSITION extra (0 when missing),
                // which feeds both the seek bar and the formatted time label.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0 /* defaultValue */);
                    seekBar.setProgress(seekPos);
                    Audio264971.this.setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            // Sent by AudioService when the now playing text changes
            else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the "no track" string; a non-empty text is
                // replaced by "" when the service is stopped and the current title is something
                // other than "no track".
                String trackTitle = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // When the player is stopped we clear the displayed title, except if it only contains an error message
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(Audio264971.this.statusText != null && !Audio264971.this.statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                Audio264971.this.setTrackTitle(trackTitle);
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)) {

            }
            // Sent by AudioService when an error occurs
            else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
                // Errors replace the title text so the user sees the service's message in the
                // track title area; a missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");

                if (message != null) {
                    Audio264971.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * {@link ServiceConnection} to capture when this activity is connected to {@link AudioService}.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        /** Defines callbacks for service binding, passed to bindService()
         *
         * @param service Binder passed from the service being connected.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the AudioService instance;
            // from here on the activity calls the service directly as well as through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Set current player state on the seek bar
            Audio264971.this.updateSeekBar();

            // If the playback is currently paused, make the current time blink
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (labelBlinker != null)
                    labelBlinker.start();
            }

            // Three cases: the service has no tracks and receives this playlist without autoplay;
            // it already plays a matching playlist and this activity adopts the service's instance
            // so both share current index and state; otherwise the service keeps its own playlist
            // untouched.
            if (playlist != null && audioService != null)
            {
                // If the AudioService does not have a playlist yet, we give it ours;
                // if it has the same one, we use the service's instance
                Playlist currentPlaylist = audioService.getPlaylist();
                // A null or zero-size playlist in the service counts as "none"; autoplay is turned
                // off so handing over the playlist does not start playback by itself.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if(playlist.matches(currentPlaylist))
                {
                    // Adopting the service's instance keeps the list rows pointing at the object
                    // the service actually advances, which is why the adapter is rebound to it.
                    playlist = currentPlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }

                // If we are waiting for the service to be connected after refreshing
                // the playlist, we start playing the first track
                if (refreshPending)
                {
                    // Consumes a deferred refresh request now that both the playlist and the
                    // service are available; refreshList performs the same step when it runs with
                    // a service present.
                    Audio264971.this.playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators show the stored preference values rather than what the service
            // reports.
            Audio264971.this.updateShuffleIndicator(getShuffleMode());
            Audio264971.this.updateRepeatIndicator(getRepeatMode());
        }

        /** Defines callbacks for service binding, passed to bindService()
         *
         * @param arg0 Name of the component associated with the service being disconnected.
         */
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // callers that check just audioService != null can still reach a disconnected service.
            serviceBound = false;
        }
    };

    /**
     * {@link ServiceConnection} to capture when this activity is connected to {@link AudioCacheService}.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        /** Defines callbacks for service binding, passed to bindService()
         *
         * @param service Binder passed from the service being connected.
         */
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder service)
        {
            // The cache binder is unwrapped through the same ServiceBinder.serviceRef pattern as
            // the audio service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at this activity's own cache file name so its entries are
            // kept apart from other playlists.
            cacheService.requestCacheFile("Audio264971_cache.dat");
        }

        /** Defines callbacks for service binding, passed to bindService()
         *
         * @param arg0 Name of the component associated with the service being disconnected.
         */
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Both fields drop their references on disconnect; cacheService itself is not cleared
            // here.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Toggles the visibility of the current time in order to make it blink while playback is paused.
     */
    private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
        // Each run flips blinkVisible, so successive runs alternate between VISIBLE and INVISIBLE;
        // callers that stop the blinker set the label VISIBLE themselves, because the last run may
        // have left it hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time while the track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling poller: each run reads the service position, updates the seek bar and
        // label, and posts itself again after 1000 ms only while the service is playing, so the
        // chain ends once playback stops or pauses.
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                // A position of -1 means the service has none to report; the label then shows
                // "0:00" instead of a formatted negative time.
                if (seekPos != -1)
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                else
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Gets the title of the activity to be used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the localized activity title string as the analytics title.
        return getString(R.string.Audio264971_activity_title);
    }
    /**
     * Gets the type of the activity to be used for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Syncs the caching status of all the files of the playlist with AudioCacheService.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity field must be assigned before execute; doInBackground dereferences it at
         * once and reads its playlist, audioService and cacheService.
         */
        Audio264971 activity;

        @Override
        protected final Object doInBackground(Object[] arg0)
        {
            // Becomes true when any cache entry was changed, so onPostExecute refreshes the list
            // only when needed.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both switches are taken from the same CacheSettings.isAvailable call, so caching
                // and queueing are enabled or disabled together.
                boolean fileCachingEnabled = CacheSettings.isAvailable();
                boolean fileQueueingEnabled = CacheSettings.isAvailable();

                // Check the cache status of each audio track and sync it with the AudioCacheService
                if (activity.audioService != null)
                {
                    // When this playlist is not the one being played, currentlyPlaying is the
                    // AudioItem.empty placeholder, so each item's isSameTrack check is made
                    // against that placeholder rather than a real track.
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentlyPlaying = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also ends early on cancellation, which onStop requests with
                    // cancel(true).
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        // For each item
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isPlaying = item.isSameTrack(currentlyPlaying);
                            if (activity.cacheService.contains(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // ...that is autocached...
                                if (cacheItem.cached && (!(fileCachingEnabled && activity.isCached(fromUri))))
                                {
                                    // ...but shouldn't be
                                    activity.cacheService.setCached(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are re-requested as downloads, except local files
                                // and live streams, which are left in the queue.
                                if (fileQueueingEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // ...that is queued: local files and live streams are not cached
                                    if (!item.isDownloadable() || item.type.isLiveStream())
                                    {
                                    } else {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // An entry marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the track the service is playing from this
                                    // playlist.
                                    if (!playlistPlaying || !isPlaying)
                                    {
                                        // ...that is playing, but shouldn't be because we are not playing it
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the track the service is playing from this playlist, the entry
                            // is set to STREAMING, PLAYING or PAUSED to match the service; each
                            // pass over that track marks the result as changed.
                            if (playlistPlaying && isPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Do the same when AudioService is not active
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        // For each item
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            if (activity.cacheService.contains(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // ...that is autocached...
                                if (cacheItem.cached && (!(fileCachingEnabled && activity.isCached(fromUri))))
                                {
                                    // ...but shouldn't be
                                    activity.cacheService.setCached(fromUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
        @Override
        protected final void onCancelled() {

        }
        @Override
        protected final void onPostExecute(Object arg0)
        {
            // A cancelled task skips the refresh, and the list is redrawn only when doInBackground
            // reported a change.
            Boolean changed = (Boolean)arg0;
            if (!isCancelled())
            {
                // Refresh the items
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Check whether the cached copy of the given file exists.
     */
    private boolean isCached(String uri)
    {
        // True only when a cache service exists, the uri is non-empty and the file at the path the
        // cache service assigns to that uri exists on disk.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Request the android.permission.WRITE_EXTERNAL_STORAGE permission if it hasn't been granted before
     *
     **/
    private void requestWriteStorage(final int requestCode, final int itemIndex)
    {
        // Stored first so that the rationale dialog, the permission callback and the cancel paths
        // can all read or reset the pending request.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Three routes: permission missing with a rationale needed shows a confirmation dialog
        // before the system request; permission missing without a rationale requests it at once;
        // permission already granted applies the sound immediately.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission hasn't been granted yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int buttonId)
                            {
                                switch (buttonId)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the android.permission.WRITE_EXTERNAL_STORAGE permission
                                        ActivityCompat.requestPermissions(Audio264971.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or any other button drops the pending request,
                                        // so a later permission result cannot apply a stale
                                        // choice.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() { // called if the user touches outside the dialog to cancel it
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else
            {
                // Request the android.permission.WRITE_EXTERNAL_STORAGE permission
                ActivityCompat.requestPermissions(Audio264971.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else
        {
            // With the permission already granted no callback will follow, so the sound is applied
            // here and the pending fields are reset directly.
            switch (requestCode)
            {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Check if the app has permission to write settings.
     * @return true or false to indicate whether the app has permission to write settings.
     */
    private boolean canWriteSettings()
    {
        // From Android 6.0 (API 23) writing system settings needs explicit user consent, which
        // Settings.System.canWrite reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        } else
        {
            // Permission is granted by default on Android versions prior to Marshmallow
            return true;
        }
    }
    /**
     * Request permission to write settings.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex)
    {
        // The pending fields are kept while the user visits the system settings screen;
        // onActivityResult for REQUEST_WRITE_SETTINGS reads them to continue with
        // requestWriteStorage.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // After closing the dialog, ask for permission
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int buttonId) {
                    switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data uri names this app's package so that the settings screen
                            // opens on the write-settings toggle for this app.
                            intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() { // called if the user touches outside the dialog to cancel it
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }
    /**
     * Show a confirmation dialog with the given message.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener serves both buttons, so each listener passed in decides between
        // BUTTON_POSITIVE and any other button by switching on the id.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    /**
     * Start displaying a progress animation over the refresh button if it's available.
     *
     * @see #stopRefreshAnimation()
     */
    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view shows the progress animation; when the menu has
        // not been created yet, the request is remembered in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }
    /**
     * Stop displaying the progress animation of the refresh button if it's available.
     *
     * @see #startRefreshAnimation()
     */
    private void stopRefreshAnimation()
    {
        // Collapsing the action view ends the animation; clearing progressPending also cancels any
        // replay that was still waiting for the menu.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        progressPending = false;
    }
    /**
     * Update the shuffle mode indicator to match the given shuffle mode if it's available.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE only recolors the button with the active color and keeps its current drawable;
        // SEQUENTIAL and any other value reset the shuffle drawable and use the inactive color.
        ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator_shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Update the repeat mode indicator to match the given repeat mode if it's available.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS uses the regular repeat
        // drawable with the active color, and OFF or any other value uses the regular drawable
        // with the inactive color.
        ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator_repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator_repeat.setColorFilter(colorPrimary);
                    indicator_repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }
    /**
     * Save the given playlist mode in {@link SharedPreferences}, set the playlist's shuffle mode
     * in memory to the given value, and update the playlist mode displayed in the UI.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String toastMessage)
    {
        // Updates both the local playlist and the service's playlist in memory, then the
        // indicator, then the stored preference, and finally shows the optional toast.
        if(playlist != null) {
            playlist.shuffleMode = mode; // stored in memory
            // Switching to SHUFFLE reorders the local playlist at once; switching back to
            // SEQUENTIAL only changes the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if(audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if(serviceList != null) {
            serviceList.shuffleMode = mode; // stored in memory

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if(playlist != null) {
                    // The service's playlist is shuffled only when hasSameOrder reports that its
                    // order differs from the local playlist; without a local playlist it is always
                    // shuffled.
                    if (!serviceList.hasSameOrder(playlist))
                        serviceList.shuffle();
                } else {
                    serviceList.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        // The file name and the PLAYLIST_MODE key must match getShuffleMode, which reads the
        // value back. commit writes synchronously before the toast shows.
        SharedPreferences preferences = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);

        // persist the value
        if (preferences != null) {
            // The edit is committed synchronously, so a later getShuffleMode call reads the new
            // value.
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the toast
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    /**
     * Save the given repeat mode in {@link SharedPreferences}, apply it to the service and the playlist,
     * and update the repeat mode displayed in the UI.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Applied to the service first so the mode takes effect on the playback in progress, then
        // to the local playlist, the indicator and the stored "REPEAT_MODE" value.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode; // stored in memory
        }

        // Update the indicator
        updateRepeatIndicator(mode);

        // Same preferences file and commit pattern as setPlaylistMode; getRepeatMode reads this
        // key back.
        SharedPreferences preferences = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);

        // persist the value
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the toast
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    /**
     * Reuses a single Toast instance, creating it on first use, and only updates its text before
     * showing it again; an empty or null text shows nothing.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0)
        {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (statusToast != null)
            {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }
    /**
     * Apply the toolbar color to the background of the music controls.
     *
     * @param toolbarColor the toolbar color, or -1 if none is available
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarLuminance)
    {
        // -1 marks a missing swatch, which leaves the music controls background unchanged; the
        // control colors are recomputed in either case.
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        // The second argument is passed to applyThemeColors, which uses it directly as the active
        // control color unless it is -1.
        applyThemeColors(toolbarLuminance);
    }
    /**
     * Set the colors of the music controls.
     *
     * @param toolbarLuminance the color to use for the active controls, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(final int toolbarLuminance)
    {
        // With -1 the active color is the text color of the toolbar theme, and it stays at its
        // previous value when no toolbar theme attribute resolves; any other value is used as the
        // color itself.
        if(toolbarLuminance == -1) {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbar_theme));
            }
        } else {
            activeColor = toolbarLuminance;
        }

        // inactiveColor falls back to the active color and is replaced by a dimmed variant when a
        // toolbar theme is available.
        inactiveColor = activeColor;

        int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, toolbar_theme), activeColor);
        }

        // Play, pause, previous, next, title and time labels all take the active color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingLabel = (TextView) findViewById(R.id.track_title);
        if(nowPlayingLabel != null) {
            nowPlayingLabel.setTextColor(activeColor);
        }

        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if(currentTimeLabel != null) {
            currentTimeLabel.setTextColor(activeColor);
        }

        ImageView previous = (ImageView) findViewById(R.id.prev);
        if(previous != null) {
            previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them once the current modes are known.
        ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicator_repeat != null) {
            indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationLabel = (TextView) findViewById(R.id.time_total);
        if(durationLabel != null) {
            durationLabel.setTextColor(activeColor);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264971_activity_title);
        // The controls live in a ViewStub that is pointed at R.layout.music_controls and inflated
        // here; setInflatedId(View.NO_ID) makes the inflated layout keep the ids from its own XML,
        // including the music_controls id that onToolbarSwatchReady later looks up.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            // The stub is hidden when inflation yields no view.
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Get references to buttons in layout
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);

        // All control buttons route their clicks to onClick, which switches on the view id.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicator_shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(indicator_shuffle != null) {
            indicator_shuffle.setOnClickListener(this);
        }
        ImageButton indicator_repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if(indicator_repeat != null) {
            indicator_repeat.setOnClickListener(this);
        }

        // setHasFixedSize is valid because the row count changes are handled by the adapter, not
        // by resizing the RecyclerView itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(recyclerLayoutManager);

        // Only resolved when still at the -1 marker.
        if(themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // The local flag is also set when a metadata fetch was interrupted, so that either an open
        // dialog or a pending fetch suppresses the cached-playlist age limit below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a fetch was interrupted by recreation, which counts as
            // showing the dialog.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                // If we were getting track info when we were interrupted, the dialog is restarted
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written straight back into the label so the title survives
            // rotation.
            if(statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // When the manager is already loading, no new request is sent; its result arrives through
        // PlaylistManagerReceiver once onStart registers it.
        if (!Audio264971_PlaylistManager.isLoading(this))
        {
            // An expandable playlist is loaded asynchronously, so the list stays empty until the
            // manager broadcasts; a non-expandable one is built synchronously from resources and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264971_track_types, R.array.Audio264971_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Example: with no dialog and no pending fetch the maximum age is 24 * 60 * 60 *
                // 1000 = 86,400,000 ms, so a saved playlist up to one day old is accepted; with
                // the dialog showing or a fetch pending the age limit is 0.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            } else
            {
                // Create the playlist from the bundled resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Built from the track files, titles, descriptions and types arrays, with the
                // stored shuffle and repeat modes applied before build so the new playlist already
                // matches the user's choice.
                expander.path = AUDIO_PLAYLIST;
                Playlist.PlaylistExpander builder = expander.fromResources(this,
                        R.array.Audio264971_track_files, R.array.Audio264971_track_titles, R.array.Audio264971_track_descriptions, R.array.Audio264971_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The owner class name ties the playlist to this activity.
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                // Initialize the playlist UI
                refreshList();
            }
        } else {
            // During a load after a fresh start, the expandable flags are recomputed; after
            // recreation they were already restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio264971_track_types, R.array.Audio264971_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress keeps its refresh animation after recreation; if
            // the menu is not ready yet, progressPending defers it.
            if (Audio264971_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad layout.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the active color from the toolbar theme, since no
        // swatch is known yet.
        applyThemeColors(-1);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a fetch is running, so onCreate can tell an
        // interrupted fetch from none.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its view exists;
        // otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so onCreate can restore the menu-related state and the title label.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart() {
        // Binding, the three broadcast receivers and the seek bar are all set up here and torn
        // down in onStop, so they exist only while the activity is started.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when not already bound and no bind is pending; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null so the next onStart registers a fresh one.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");
            // Adds the default category to the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Called even before the service connects; without a service the seek bar is just disabled
        // until onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }
    /**
     * The seek bar is enabled and synced only when the service plays this playlist; the max is the
     * track duration, the progress the current position, and the change listener is installed
     * again on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is copied from the service only when the title view has not been
                    // looked up yet, as happens after onStop or playTrack cleared it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set current time for seek bar and time label
                    int seekPos = audioService.getPosition();

                    // -1 for either position or duration is shown as "0:00".
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // If we are currently playing, the progressUpdater runnable keeps the seek bar in sync
                    if (audioService.isPlaying()) {
                        // Starts a progressUpdater chain; the runnable keeps reposting itself
                        // until playback is no longer active.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is playing this
                        // playlist; the label is updated even when no seek happens.
                        if (fromUser && audioService != null) {
                            // The user is dragging the seekbar, so seek into the playing track
                            if (Audio264971.this.isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Re-evaluates which of play and pause is visible from the service's current
                // state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another playlist is playing or no service is bound, so dragging is disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        // Always call the superclass method first
        super.onResume();
    }
    @Override
    protected void onRestart() {
        // On return to the activity, an expandable playlist is refreshed according to the
        // manager's stored status: EXPANDED re-expands, SAVED reloads with the one-day age limit
        // (86,400,000 ms), and other statuses do nothing.
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio264971_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                // Expand the playlist
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                // Load the playlist
                loadPlaylist(24 * 60 * 60 * 1000 /* maxAgeMillis */);
        }
    }
    @Override
    protected void onPause()
    {
        // Always call the superclass method first
        super.onPause();

        // The list position is saved at every pause so refreshList can restore it.
        savePosition();

        // Reset on pause and set again in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Saves the first fully visible row (0 when none is fully visible) under "listIndex" in the
     * activity's own preferences, plus the playlist's playback state name and current index.
     */
    private void savePosition() {
        int position = 0;
        if (recyclerLayoutManager != null)
        {
            position = recyclerLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        // Save the playing state
                        editor.putString("playerState", playlist.playbackState.name());
                        // Save the current track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    @Override
    protected void onStop() {
        // Always call the superclass method first
        super.onStop();

        // Save the playlist so it loads faster the next time
        if (playlistExpandable && !Audio264971_PlaylistManager.isSaving(this))
        {
            // Skipped while the manager is already saving, to avoid issuing a second save of the
            // same file.
            savePlaylist();
        }

        // Shutting down the cache task, if it's running
        if (cacheSyncTask != null)
        {
            // cancel(true) lets the sync loop stop at its next isCancelled check and suppresses
            // onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceStarted) {
            // Unbinds when bound or while a bind is pending, then resets both flags so onStart
            // binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister broadcast listeners
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Detach UI components
        trackTitleView = null;
        // Dropped so they are looked up again after the activity restarts.
        seekBar = null;

        // Collapses the refresh item's action view and clears progressPending.
        stopRefreshAnimation();
    }
    @Override
    protected boolean isParentReachable() {
        // Uses the static shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Load the saved playlist if it is not older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Load the playlist asynchronously using the playlist manager
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.action.LOAD", null, this, Audio264971_PlaylistManager.class);
        // The load runs in the manager service; the outcome comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and maxAgeMillis limits how old the saved file may be.
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264971_playlist.json");
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Save the playlist asynchronously using the playlist manager.
     */
    private void savePlaylist() {
        // The playlist is published through the manager's static setter before the SAVE intent is
        // sent, so the manager saves exactly the object shown here.
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.action.SAVE", null, this, Audio264971_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264971_playlist.json");

        Audio264971_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    /**
     * Expand the playlist from the bundled resources using the playlist manager, saving it afterwards.
     */
    private void expandPlaylist() {
        // Uses the application context for the EXPAND intent.
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264971.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264971_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = AUDIO_PLAYLIST;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // The manager's current playlist is set to a builder-made playlist carrying the path,
        // source, modes and owner, while the resource ids of the track arrays travel in the intent
        // extras below.
        Audio264971_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264971_track_files);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264971_track_titles);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264971_track_descriptions);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264971_track_types);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264971_playlist.json");
        // Asks the manager to save the expanded playlist to the JSON file, which is why the
        // EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until an EXPANDED broadcast or an ERROR with ERROR_EXPANDING arrives.
        startRefreshAnimation();
    }
    /**
     * Hand the given playlist to AudioService, keeping the current track if the service is playing an equivalent playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service already holds a different instance of a matching playlist, the
        // service's current track is carried over to newPlaylist; a non-matching service playlist
        // causes an early return, and only in that case is newPlaylist not given to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Compares with the `playlist` field; when the service already holds that very
                // instance, no index recovery is needed and only the playback state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if its item is the service's
                    // current item; otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by uri, and -1 means it was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows can show it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen continues the pending ringtone request only if
        // consent was granted; otherwise it is dropped.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:

                if (canWriteSettings())
                {
                    // Both pending fields must be set; a request cancelled in the meantime has
                    // already reset them to -1.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        requestWriteStorage(pendingRequestCode, pendingItemIndex);
                } else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each sound request is applied only when the first result is granted; whatever the
        // outcome, the pending fields are reset afterwards.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_PERMISSION_REQUEST_CODE: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other permissions
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, an item
     * present, not a live stream, and for ringtones a telephony-capable device; each failure shows
     * its own toast, and success starts SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        // check to ensure selected audio has a file
        if (playlist != null) {
            AudioItem item = null;
            if(playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // check to ensure selected audio is not a stream
                if (!item.type.isLiveStream()) {
                    // check to ensure ringtone option is not enabled on a non phone device
                    if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // start the ringtone service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else { // a stream cannot be set as a ringtone sound, alarm sound, or notification sound
                    // The toast names the requested kind using getTypeName.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Builds the menu only for a valid position; the track info item is added only when the
        // item is non-null, and the ringtone item also requires telephony.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The item id is the track position, which onContextItemSelected reads back with
                // getItemId.
                contextMenu.add(CONTEXT_METADATA_ITEM /* group */, position, 0 /* order */, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(CONTEXT_RINGTONE_ITEM /* group */, position, 0 /* order */, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(CONTEXT_NOTIFICATION_ITEM /* group */, position, 0 /* order */, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(CONTEXT_ALARM_ITEM /* group */, position, 0 /* order */, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(CONTEXT_SHARE_ITEM /* group */, position, 0 /* order */, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }
    /**
     * Return whether the device has telephony services.
     *
     * @return true or false to indicate whether the device has telephony services
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having phone service; otherwise any phone type
        // other than PHONE_TYPE_NONE does.
        return null == manager || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track information and dialog 3 is the indeterminate progress dialog
        // shown while it is fetched; all other ids go to the base class.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so that onPrepareDialog can fill it each time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio264971.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio264971.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case 3: {
                // Cancelling the progress dialog cancels the running task, drops the pending item
                // and removes the dialog, so it is created anew next time.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog
                        .setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) { // called if the user pressed the back key to dismiss the dialog
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider line and text only when its string is non-empty and hides all three otherwise; a
        // missing title shows the "no title" text instead.
        if (id == 2 /* trackInfoDialog */) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the
                        // description.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch: live streams query online metadata, assets and
            // other files are read by FileInfoTask, and a missing item posts NoItemRunnable.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String rawFeedFromUri = item.uri;
                    // When the stream's uri equals lastErrorHtml, the dialog is shown with empty
                    // stream data instead of starting another fetch.
                    if (isNewErrorHtml(rawFeedFromUri)) {
                        pendingTrackItem = item;

                        // The callback is constructed with this activity and the item.
                        OnlineMetadataCallback callback = new OnlineMetadataCallback(this, item);
                        OnlineMetadataTask task = new OnlineMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{rawFeedFromUri});
                    } else {
                        // The last attempt for this url failed, so we show the track info without trying again
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    // Asset names are prefixed with the playlist folder when one is set, for
                    // example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (item.isAsset()) {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(
                                            fileName)});
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the task and pending item are
                            // dropped and ItemErrorRunnable is posted to report the failure.
                            ex.printStackTrace();
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new ItemErrorRunnable(this,
                                        item));
                            }
                        }
                    } else {
                        // Non-asset items are inspected by FileInfoTask using their uri.
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }
    /**
     * A null url is never reported as new; any other url is new unless it equals lastErrorHtml.
     */
    private boolean isNewErrorHtml(String url)
    {
        if(url == null) {
            return false;
        } else {
            return !url.equals(lastErrorHtml);
        }
    }
    /**
     * Fill the track information for the given item and show the track information dialog.
     *
     * @param item      the {@link AudioItem} about which we are getting information
     * @param trackInfo stream information about the track, if any
     */
    final void showTrackInfo(final AudioItem item, final AudioResult trackInfo)
    {
        // The task and pending item are cleared immediately; the rest is posted to the handler so
        // the dialog work runs on the UI thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog before showing dialog 2.
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");

                    // AudioResult.empty() is compared by reference and treated like null: only the
                    // item title is shown and the stream section is blank.
                    if (trackInfo != null && trackInfo != AudioResult.empty()) {
                        // Example: item title "Live" with song title "Song" gives "Live", two line
                        // separators, then "Song"; an empty song title leaves just "Live".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline; any other value as online.
                        boolean online = trackInfo.status != 0;

                        // Joins the status line with the current and unique listeners, peak
                        // listeners, max listeners and bitrate, one per line.
                        trackInfoShoutcast = new StringBuilder()
                                .append(online ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(newLine)
                                .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                                .toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // Remember we are currently showing the dialog
                    showingTrackInfo = true;

                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // dialog only while it is true.
                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if(position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }
    private static String getEventKey() {
        return ("Audio".toLowerCase() + "_event");
    }
    /**
     * Marks the track as current, hands the whole playlist to the service with autoplay off, and
     * then sends the play action with TRACK_INDEX so the service starts exactly that track.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            // Set even when the service is missing, so the next play press starts from this track.
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter at that position; without an item or a service
            // nothing is played.
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Sent with startService as well as binding, so the play request reaches the service
            // as an explicit command.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio264971.this, audioService.getClass());
            startIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Cleared so the title label is looked up again when the next title arrives.
            Audio264971.this.trackTitleView = null;
            // If the service is not yet bound, binding with the same intent reconnects, and
            // onServiceConnected updates the UI; otherwise the seek bar is updated at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                Audio264971.this.updateSeekBar();
            }
        }
    }
    @Override
    public void onClick(View view) {
        // Dispatches the control buttons by view id.
        if(view == null) {
            return;
        }
        Intent intent;
        switch (view.getId()) {
            case R.id.play: {
                // Play hands over this playlist and asks the service to start at the playlist's
                // current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, Audio264971.this, audioService.getClass());
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.next: {
                // While the service plays this playlist, next and previous are commands to the
                // service; otherwise only the local playlist's current index moves and the rows
                // are redrawn.
                if(isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio264971.this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio264971.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.prev: {
                if(isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio264971.this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio264971.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.pause: {
                // Pause and stop are sent to the service only when one is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio264971.this, audioService.getClass()));
                }

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio264971.this, audioService.getClass()));
                }

                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast for
            // the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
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
                break;
            }
        }
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 means the item came from another menu and is
        // left to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_RINGTONE_ITEM: {
                if (ringtoneMenuEnabled) {
                    // Sound items first require write-settings consent and then the storage
                    // permission; the request code chosen here selects the sound kind at the end.
                    if(canWriteSettings()) {
                        requestWriteStorage(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            }
            case CONTEXT_NOTIFICATION_ITEM: {
                if (notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        requestWriteStorage(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            }
            case CONTEXT_ALARM_ITEM: {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings()) {
                        requestWriteStorage(ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            }
            // Shares a "listening to" sentence for the track through ACTION_SEND as plain text; a
            // missing playlist or item shows an error toast and shares nothing.
            case CONTEXT_SHARE_ITEM: {
                if (shareMenuEnabled){

                    String message;
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            message = buildTrackLabel(audioItem);
                            if(message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(Audio264971.this, themeColor));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            message = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        message = null;
                    }

                    if (message != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(intent);
                    }

                }
                break;
            }
            // Only sets the pending item and shows dialog 3; onPrepareDialog then starts the
            // metadata fetch.
            case CONTEXT_METADATA_ITEM: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingTrackItem = audioItem;
                        showDialog(3 /* trackInfoTaskDialog */);
                    }
                }

                break;
            }
            // Only downloadable items that are not live streams are cached; the bound service gets
            // requestDownload with its third argument true, otherwise a DOWNLOAD intent with
            // AUTOPLAY true starts the service.
            case CONTEXT_CACHE_AND_PLAY_ITEM:
            {
                // When we request to cache a file and play it we start playing it immediately
                if (playlist != null)
                {
                    AudioItem audioItem2 = playlist.getItem(position);

                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                        if (cacheService != null)
                        {
                            // Start or schedule the caching of the audio file
                            cacheService.requestDownload(audioItem2.uri, false, true);
                        } else {
                            // Without a bound service, start it with the cache request
                            Intent startIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", audioItem2.uri);
                            startIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                            startService(startIntent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Same as cache and play, with the third requestDownload argument false and AUTOPLAY
            // false.
            case CONTEXT_CACHE_ITEM:
            {
                // When we request to cache a file but not play it we don't start playing it
                if (playlist != null)
                {
                    AudioItem audioItem2 = playlist.getItem(position);

                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                        if (cacheService != null)
                        {
                            // Schedule the caching of the given file
                            cacheService.requestDownload(audioItem2.uri, false, false);
                        } else {
                            // Without a bound service, start it with the cache request
                            Intent startIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", audioItem2.uri);
                            startIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling requires a bound cache service; without one the selection is consumed and
            // nothing happens.
            case CONTEXT_CANCEL_CACHE_ITEM:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem2 = playlist.getItem(position);

                    if (audioItem2 != null)
                        // Cancel the current or scheduled caching of the given file
                        cacheService.cancelDownload(audioItem2.uri);
                }
                break;
            }
            // Both play and stream items go through playTrack.
            case CONTEXT_PLAY_ITEM:
            {
                playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();

                break;
            }
            case CONTEXT_STREAM_ITEM:
            {
                playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();

                break;
            }
            // Pause and stop act only on this playlist's current item while the service is playing
            // it.
            case CONTEXT_PAUSE_ITEM:
            {
                // Only the currently playing item of our playlist can be paused
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio264971.this, audioService.getClass()));
                }
                break;
            }
            case CONTEXT_STOP_ITEM:
            {
                // Only the currently playing item of our playlist can be stopped
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio264971.this, audioService.getClass()));
                }
                break;
            }
            // For the current item of the playing playlist, the service seeks to 0 and the cached
            // progress is reset; for other items only the cached progress is reset, and that needs
            // the cache service.
            case CONTEXT_RESET_ITEM_POSITION:
            {
                if (audioService != null && playlist != null)
                {
                    boolean updatePlaylist;

                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);

                        updatePlaylist = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);

                        updatePlaylist = true;
                    }
                    else
                    {
                        updatePlaylist = false;
                    }

                    if (updatePlaylist)
                    {
                        // Refresh the items
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Cached data is deleted through the bound service or, without one, through a DELETE
            // intent that starts AudioCacheService.
            case CONTEXT_DELETE_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem2 = playlist.getItem(position);

                    if (audioItem2 != null)
                    {
                        // Clear any cached data corresponding to the given file
                        if (cacheService != null)
                        {
                            cacheService.deleteDownload(audioItem2.uri);
                        } else {
                            Intent startIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", audioItem2.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Returns a string comprising the title and artists of the item
     * @param track the track about which to produce the string
     * @return the "listening to" text for the given track
     */
    private String buildTrackLabel(AudioItem track)
    {
        // Example: title "Talk", artist "A", no album, year "2001" gives "Talk (A, 2001)"; a
        // remote track then gets its uri appended after a space.
        String trackLabel = "";

        if (track != null)
        {
            if (track.title != null && track.title.length() > 0)
            {
                trackLabel = track.title;

                boolean hasArtist1 = track.artist != null && track.artist.length() > 0;
                boolean hasArtist2 = track.album != null && track.album.length() > 0;
                boolean hasArtist3 = track.year != null && track.year.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, with the present values joined by ", " in that order.
                if (hasArtist1 || hasArtist2 || hasArtist3)
                {
                    trackLabel += " (";
                    if (hasArtist1)
                    {
                        trackLabel += track.artist;
                        if (hasArtist2) trackLabel += ", " + track.album;
                        if (hasArtist3) trackLabel += ", " + track.year;
                    } else if (hasArtist2)
                    {
                        trackLabel += track.album;
                        if (hasArtist3) trackLabel += ", " + track.year;
                    } else if (hasArtist3)
                    {
                        trackLabel += track.year;
                    }
                    trackLabel += ")";
                }

                if (track.isRemote())
                {
                    if (trackLabel.length() > 0)
                        trackLabel += " ";
                    trackLabel += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0)
            {
                // Without a title the uri alone is used; with neither title nor uri the label is
                // empty.
                trackLabel = track.uri;
            }
        }

        // The label is always wrapped in the "listening to" string.
        return getString(R.string.listening_to, trackLabel);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays true for handled items; false lets the base class also handle the item.
        boolean result = true;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.refresh: {
                // Save the current state so we can restore the user's position in the list
                savePosition();

                // The list position is saved before re-expanding so refreshList can scroll back to
                // it afterwards.
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio264971.this, audioService.getClass()));
                }

                break;
            }
            // The repeat items are handled only when a playlist exists; otherwise the base class
            // gets them.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    break;
                } else {
                    result = false;
                    break;
                }
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    result = false;
                    break;
                }
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    result = false;
                    break;
                }
            }
            // The shuffle items change the mode but leave result false, so the base class handling
            // runs as well.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,null);
                result = false;
                break;
            }
            // Prefers the service's now playing text, ignoring "no track", plus the uri of a
            // remote current item; otherwise the playlist's current item is described, and as a
            // last resort the app name is shared.
            case R.id.share: {
                String text = "";

                if(audioService != null && audioService.hasTrack())
                {
                    // If the user is already playing an audio file, we append its title to the share sentence

                    {
                        String songTitle = audioService.getNowPlayingText();
                        if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(Audio264971.this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            default:
                result = false;
        }
        // The base class is consulted only when this method did not handle the item.
        return result || super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share item is shown as an always-visible action with its icon when sharing is
        // enabled and removed otherwise; the refresh item exists only when needRefreshAction is
        // set.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays an animation that was requested before the menu was created.
            if (progressPending)
            {
                // Continue displaying the progress animation requested before the menu was created
                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown; an unknown repeat mode checks "off".
        MenuItem shuffle_mode = menu.findItem(R.id.shuffle_mode);
        if(shuffle_mode != null) {
            SubMenu subMenu = shuffle_mode.getSubMenu();
            if(subMenu != null) {
                MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeat_mode = menu.findItem(R.id.repeat_mode);
        if(repeat_mode != null) {
            SubMenu subMenu3 = repeat_mode.getSubMenu();
            if(subMenu3 != null) {
                Playlist.RepeatMode repeatMode2=getRepeatMode();
                int itemId=R.id.repeat_mode_off;
                switch (repeatMode2)
                {
                    case OFF: itemId=R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemId=R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId=R.id.repeat_mode_all; break;
                    default: itemId=R.id.repeat_mode_off; break;
                }
                MenuItem menuItem = subMenu3.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled, blinking stops and the service reference is dropped, so
        // no callback keeps working against this destroyed activity.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (labelBlinker != null) {
            labelBlinker.stop();
        }
        audioService = null;
    }
    /**
     * The pause button appears only when playing is true and the service plays this playlist; in
     * every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is only shown while our playlist is playing
        if (playing && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if(playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if(pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if(playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if(pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    @Override
    protected void setContentView() {
        // Provides the layout used for this activity's content.
        setContentView(R.layout.audio_main);
    }
    /**
     * The label is found once and reused; a missing view is ignored.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * @return true if the current playlist and {@link AudioService} aren't null
     * and the service is playing the current playlist
     */
    private boolean isPlayingPlaylist() {
        // Compares with matches rather than identity, so a separate instance of an equivalent
        // playlist also counts as this playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the label is missing, because it is saved in the instance
     * state and checked when playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Display the contents of the playlist through {@link TrackListAdapter}.
     */
    private void refreshList() {
        // The first call creates the adapter, later calls rebind it to the current playlist; both
        // then scroll to the saved "listIndex" row.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264971));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last saved position
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if(recyclerLayoutManager != null) {
                recyclerLayoutManager.scrollToPosition(index);
            }
        }

        // A pending refresh starts track 0 only when the service is stopped, or is paused on
        // another playlist; in all cases the request is consumed here.
        if (refreshPending && playlist != null && audioService != null) {
            boolean playlistPlaying = this.playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                playTrack(0);
            }

            refreshPending = false;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false.
        return false;
    }

}
