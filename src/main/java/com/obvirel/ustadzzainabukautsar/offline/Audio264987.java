/*
 * Runs an audio player screen that shows a track list in a RecyclerView, binds to AudioService for
 * playback, and drives the transport buttons, seek bar, shuffle and repeat modes and a per-track
 * context menu. The playlist either comes from Audio264987_PlaylistManager, which loads a saved
 * copy or expands one from resource arrays and replies by broadcast to PlaylistManagerReceiver, or
 * is built directly from those arrays when Playlist.isExpandable reports false. The local playlist
 * field and the service's playlist are kept in step: on connect, on load and on play the activity
 * hands its playlist to the service, and isCurrentPlaylistPlaying decides whether service state is
 * shown here. Shuffle and repeat modes persist in a named preference file, while the list scroll
 * position and current track go to the activity's own preferences in onPause. Binding and receiver
 * registration happen in onStart and are undone in onStop, so code that uses the service has to
 * tolerate a null audioService.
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
import android.graphics.Color;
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

/**
 * One instance is the click listener for the transport and mode buttons and also the row-tap and
 * row-context-menu listener handed to TrackListAdapter in refreshAdapter, so all those callbacks
 * read and write the same playlist and service fields.
 */
public class Audio264987
        extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextMenuListener

{

    private static boolean initialized = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each group ID is matched in onContextItemSelected, while the menu item ID carries the row
     * position, so one group constant covers every row of the list.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_CACHE_PLAY_NOW = 11;
    private static final int MENU_GROUP_CACHE_PRELOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_LISTEN_NOW = 15;
    private static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
    private static final int MENU_GROUP_STOP_PLAYBACK = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    // Pending sound actions, also used as permission request codes
    private static final int MENU_SET_AS_RINGTONE = 1;
    /**
     * These three values serve as pendingRequestCode, as the request code passed to
     * requestPermissions and as the switch keys in onRequestPermissionsResult and
     * requestAudioPermissionAndSet; codes outside them go to the superclass there, so they must
     * stay distinct from request codes the superclass handles.
     */
    private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_AS_ALARM_SOUND = 3;

    /**
     * Managed-dialog IDs: showDialog builds each dialog once through onCreateDialog, and
     * onPrepareDialog refills it on every show until removeDialog discards the instance.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission
     * and recognised in onActivityResult.
     */
    private static final int SCREEN_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Named preference file holding the shuffle and repeat mode names; the list index, player
     * state and current track keys are written instead to the activity's own getPreferences file
     * by savePlaybackState and read back in refreshAdapter.
     */
    private static final String PREFERENCES_NAME = "com.obvirel.ustadzzainabukautsar.offline.AudioActivity";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";

    /**
     * Sent with every load, save and expand request so the playlist manager reads and writes the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio264987_playlist.json";
    /**
     * Assigned to PlaylistExpander.path both when expanding through the manager and when building
     * the list directly from resources in onCreate.
     */
    private static final String PLAYLIST_CONFIG_ID = "Audio264987/playlist_747250_245788_264987";
    // One day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Returned by getActivityTypeForAnalytics and lowercased by getEventName.
     */
    private static final String DEFAULT_ACTIVITY_TYPE = "Audio";

    // Keys to store activity state
    private static final String BUNDLE_LAST_STATUS_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds refreshPending, so a refresh display requested before the options menu existed is
     * applied again after recreation.
     */
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Holds needsRefreshAction, which decides in onCreateOptionsMenu whether the refresh item
     * stays in the menu.
     */
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Background colour of the controls bar, set only when onToolbarSwatchReady receives a base
     * colour other than white.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it survives recreation through the bundle and is compared
     * with the no_track string by the service receiver when deciding whether to clear or blank the
     * title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so code checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Assigned only in cacheConnection's onServiceConnected; the context-menu download and delete
     * actions fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and cleared in onStop; the task's loops poll isCancelled and
     * stop early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and read again in onPrepareDialog and
     * onSaveInstanceState; null until that dialog has been created once.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the text the info dialog shows; setTrackInfo fills them or
     * onCreate restores them from the bundle, so the dialog can be refilled after recreation
     * without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is parcelled in onSaveInstanceState and restored in
     * onCreate, and cleared when the result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; onDestroy and the progress dialog's cancel listener cancel it with
     * interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * Restored from and written to the bundle; hasChangedHtml compares a stream URI against it,
     * and when they are equal the info dialog opens with an empty result instead of fetching
     * stream metadata.
     */
    volatile String lastStatusHtml;

    // Whether this player uses a playlist expander.
    private boolean playlistExpandable;

    // Whether to start the first track once the service is available.
    private boolean needsRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu does not exist yet or
     * needsRefreshAction is false; showRefreshAction and hideRefreshAction both tolerate null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh display requested while refreshMenuItem was null; onCreateOptionsMenu
     * applies it once the item exists, and hideRefreshAction cancels it.
     */
    private boolean refreshPending;
    private boolean needsRefreshAction;
    /**
     * True while the info dialog is up; the dialog's OK and cancel listeners clear it, and it
     * decides whether onPrepareDialog fills the view and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list; after onServiceConnected adopts a matching service playlist it
     * is the very instance the service holds, so index and mode changes made here reach the
     * service too.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects, since it belongs to that connection.
     */
    private CacheSession pendingLoader;

    // UI views
    private SeekBar seekBar;
    /**
     * Views are looked up lazily and cached; onStop drops trackTitleView and seekBar, and
     * playTrackAt drops trackTitleView so the next updateSeekBar sets the title from the service
     * again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int themeResId = -1;
    /**
     * Sound action and row position waiting for a permission result; -1 means none, and every
     * grant, denial and cancel path resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Placeholder tints until applyThemeColors replaces both from the toolbar theme or the toolbar
     * swatch; inactiveColor is the dimmed variant used for the shuffle and repeat indicators when
     * they are off.
     */
    private int activeColor = 0xdfffffff; // color for enabled button and text
    private int inactiveColor = 0xdfffffff; // color for disabled button and text

    /**
     * serviceBound follows the connection callbacks, while serviceStartRequested records that
     * bindService was called; together they keep onStart from binding twice and tell onStop
     * whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Switches for the context-menu entries; each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    // Set to true if the items have a short description that can be shared
    private boolean showShareAction = true;

    /**
     * Blink phase: the next tick shows the time when true and hides it when false, then flips the
     * flag.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection for AudioService, bound from onStart and from playTrackAt; on connect it
     * reconciles the activity's playlist with whatever playlist the service already holds.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {

                    // The binder exposes the service through serviceRef; the cast assumes
                    // AudioService returns a ServiceBinder from onBind.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    // Refresh the seek bar, times and buttons now that service state can be read.
                    updateSeekBar();
                    // A service left paused makes the current time blink, matching how the Paused
                    // broadcast is handled.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    // Check if there is an existing playlist in the service, otherwise use the
                    // current automatic playlist.
                    if (playlist != null && audioService != null) {
                        // A non-empty service playlist that matches ours replaces our instance, so
                        // the service's current index and state show in the list; a non-empty one
                        // that does not match is left alone and ours is not handed over.
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.matches(servicePlaylist)) {
                                playlist = servicePlaylist;
                                // Reset the start index and turn off auto-play so adopting the
                                // playlist does not itself start playback.
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                // Update the adapter
                                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        else {
                            // Set the default playlist
                            audioService.setPlaylist(playlist);
                            // An empty or missing service playlist is replaced by ours, again with
                            // auto-play off.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        }
                        // Start track 0 when needsRefresh asks for it, then clear the flag so a
                        // reconnect does not restart playback.
                        if (needsRefresh) {
                            playTrackAt(0);
                            needsRefresh = false;
                        }
                    }

                    // Icons are read back through the stored preferences, not from the adopted
                    // playlist.
                    updateModeIcons();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // Only the flag is cleared; audioService keeps its last reference until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    /**
     * Connection for AudioCacheService; on connect it asks the service for this screen's cache
     * data file.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {

                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheServiceBound = true;

                    // Request the cache data file
                    cacheService.requestCacheFile("Audio264987_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    cacheServiceBound = false;
                    // Any in-progress loader belongs to the lost connection, so it is dropped with
                    // it.
                    pendingLoader = null;
                }
            };

    // Blinks the time
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // Each tick toggles the current-time text's visibility; stopBlinking stops the
                    // timer and forces the text visible so it is not left hidden.
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    // Updates the progress bar
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public final void run() {

                    // Reschedules itself once a second only while the service reports playing;
                    // once it stops, updateSeekBar starts the chain again.
                    if (audioService != null) {
                        if (seekBar != null) {
                            int seekPosition = audioService.getPosition();
                            // -1 from getPosition means no position is known; the bar is then set
                            // to -1, which ProgressBar clamps to its minimum, and the text shows
                            // 0:00.
                            if (seekPosition != -1) {
                                seekBar.setProgress(seekPosition);
                                setCurrentTimeText(TimeFormatter.format(seekPosition));
                            }
                            else {
                                seekBar.setProgress(seekPosition);
                                setCurrentTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    // Builds the share text for a track
    private String buildTrackDescription(AudioItem track) {

        // Builds the title plus whichever of artist, album and year are present, comma-separated
        // in parentheses: title Talk with artist A and album B but no year gives Talk (A, B). With
        // no title the URI alone is used, or an empty string, and the result is then wrapped in
        // the listening_to format string.
        String description;
        if (track != null) {
            description = track.title;
            if (description != null && description.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three parts is non-empty, so
                // a bare title passes through unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = description + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text = text + year;
                    }
                    description = text + ")";
                }
                // Only remote tracks get their URI appended after a space; local tracks share only
                // their text.
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + track.uri;
                }
            }
            else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
                else {
                    description = "";
                }
            }
        }
        else {
            description = "";
        }

        // e.g. "I am listening to National Public Radio"
        return getString(R.string.listening_to, description);
    }

    /**
     * Runs a ringtone, notification or alarm action once external-storage write permission is
     * held. The action and row are stored as pending first, because without the permission the
     * outcome arrives later in onRequestPermissionsResult, which reads pendingSoundType; with the
     * permission already granted the action runs at once and the pending values are cleared.
     */
    private void requestAudioPermissionAndSet(int actionResId, int itemIndex) {
        // With Android 6 (API level 23) runtime permissions, check if we have permission to store
        // audio files in device memory. If not, request it.

        pendingRequestCode = actionResId;
        pendingSoundType = itemIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we request it or ask the user to approve?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Provide an additional rationale to the user. This would happen if the user denied
                // the request previously, but didn't check the "Don't ask again" checkbox.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the stored request code; Cancel,
                                // or any other button, drops the pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(
                                                Audio264987.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale dialog without a button also drops the
                                // pending action.
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        }
                );
            }
            else {
                // Request the permission. The result is received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        actionResId);
            }
        }
        else {
            // We have permission, do the thing
            switch (actionResId) {
                // Each action code maps to its RingtoneManager type; an unknown code does nothing
                // but still clears the pending values below.
                case MENU_SET_AS_RINGTONE:
                    performSoundAction(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
                case MENU_SET_AS_NOTIFICATION_SOUND:
                    performSoundAction(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case MENU_SET_AS_ALARM_SOUND:
                    performSoundAction(itemIndex, RingtoneManager.TYPE_ALARM); break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Starts the playlist manager with a LOAD action, the shared file name and maxAgeMillis as the
     * maximum age extra; onCreate passes 0 while the info dialog is shown or being restored, and
     * onRestart passes one day. The reply arrives as a broadcast to PlaylistManagerReceiver, which
     * expands the playlist when PLAYLIST_NOT_LOADED comes back.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // Send an intent to the PlaylistManager service. The result is sent as a broadcast.
        Intent intent =
                new Intent(
                        "com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio264987_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);

    }

    // Fills in the track info fields from the item and its stream metadata
    private void setTrackInfo(AudioItem item, AudioResult result) {

        // AudioResult.empty() is compared by reference, so only that shared instance or null
        // counts as no metadata.
        if (result != null && result != AudioResult.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title the dialog title spans lines: item title Radio and song title Song
            // give Radio, a blank line, then Song.
            if (result.getSongTitle().length() > 0) {
                // Show the stream info
                trackInfoTitle =
                        item.title + separator + separator + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Update the Shoutcast info
            String listeners = result.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            // Builds the listener statistics text: online or offline from status, then current and
            // unique listeners, peak, maximum and bitrate, each on its own line.
            listeners +=
                    separator +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate, result.bitrate);

            trackInfoShoutcast = listeners;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are reset to empty on every call, so onPrepareDialog hides those
        // three sections for freshly fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Shows the track info dialog on the main thread
    void showTrackInfo(final AudioItem item, final AudioResult result) {

        // Clear the task and item first so onSaveInstanceState stops parcelling a fetch that has
        // finished.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {

                            // Dismiss the progress dialog
                            removeDialog(DIALOG_PROGRESS);

                            // The progress dialog is removed first so the next info request
                            // rebuilds it; the fields are filled before showDialog because
                            // onPrepareDialog reads them.
                            setTrackInfo(item, result);
                            // A newly opened info dialog starts scrolled to the top.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            hasChangedHtml(item.uri);
                        }
                    });
        }

    }

    /**
     * Shuffle keeps whatever drawable is set and only changes the tint; the other modes reset the
     * drawable and use the dimmed tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, refreshes the icon,
     * persists the mode name and shows the toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to shuffle reorders at once; switching back to sequential only changes the
            // flag here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled unless hasSameOrder says it already has the local
            // order, which avoids a second shuffle when the two already agree; with no local
            // playlist it is reshuffled regardless.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // commit writes synchronously, so a following getShuffleMode sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off and repeat-all share one drawable and repeat-one has its own; off takes the dimmed tint
     * and both repeat modes the active one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, refreshes the icon and stores the
     * name under the repeat key; the options-menu callers pass null, which skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both icons come from the stored preferences through the getters, so they are right even
     * before a playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Show a confirmation dialog. The user can accept or deny. Listeners are notified.
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        // The same listener receives both buttons and tells them apart by the which argument; a
        // back-press dismissal goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when the service is playing and its playlist matches ours; otherwise play
     * shows, so playback of another playlist never shows a pause control here. When both buttons
     * are found they are always opposite in visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showingPauseButton = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the cached copy of the given track exists on disk
    private boolean isCachedFilePresent(String uri) {
        // Short-circuits before touching the disk when the cache service is not bound or the URI
        // is null or empty; otherwise checks the file at the service's path for that URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True when the URI is non-null and differs from lastStatusHtml; a null URI returns false,
     * which makes onPrepareDialog skip the online fetch.
     */
    private boolean hasChangedHtml(String uriString) {

        return (uriString != null && !uriString.equals(lastStatusHtml));
    }

    /**
     * Stores the pending action, explains why the settings screen is needed and opens it on OK;
     * onActivityResult checks the outcome and retries the action through
     * requestAudioPermissionAndSet.
     */
    private void requestWriteSettingsPermission(int actionResId, int itemIndex) {

        pendingRequestCode = actionResId;
        pendingSoundType = itemIndex;

        // Request permission to write the ringtone (i.e. modify settings) on the device. Unlike
        // most permissions, the user is sent to the settings system screens to grant permission.
        // Show a permission request message to the user, then send them to the screen after
        // they accept.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch screen to manage the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Targets this app's own entry on the write-settings screen.
                                intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
                                startActivityForResult(intent, SCREEN_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                }
        );

        // The result is returned to onActivityResult()
    }

    // Takes over the service's current track and state for a newly loaded playlist
    private void applyLoadedPlaylist(Playlist loaded) {

        // Both callers assign playlist = loaded before calling, so the instance test below asks
        // whether the service holds some object other than the new list.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service holding a different, non-matching playlist keeps it: return
                    // without handing over the loaded one.
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // Keep the service's index if it still points at the item the service is
                    // playing; otherwise search the loaded list for that item, first with indexOf
                    // and then with indexOfUri. For example, if the service's index is 3 but its
                    // current item sits at 5 in the reloaded list, the search yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index
                    // untouched.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list copies the service's playback state so the rows show that state.
                loaded.playbackState = audioService.getState();
            }
            // Reached when the service's playlist is null, is the same instance, or matches; the
            // service then holds the loaded list with start index 0.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    // Show a Toast, reusing the same one in order to avoid queueing many toasts
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE stands for no swatch: the active colour is then the text colour of the toolbar
     * theme, if one is set. The inactive colour starts equal to it and is dimmed when the theme
     * resolves. Transport buttons and time texts take the active tint, and the shuffle and repeat
     * indicators the inactive one until updateShuffleIcon or updateRepeatIcon retints them.
     */
    private void applyThemeColors(int swatchColor) {

        // Without a swatch color, take the highlight color from the toolbar theme
        if (swatchColor == Color.WHITE) {

            int readableContrastId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (readableContrastId != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.resolveTheme(this, readableContrastId));
            }
        }
        else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(
                    ThemeUtils.resolveTheme(this, id), activeColor);
        }

        // Tint the playback buttons and texts
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * holds an item, that it is not a live stream and, for ringtones, that the device has
     * telephony; the first failed check shows a toast. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the type.
     */
    private void performSoundAction(int position, int type) {

        // Check if device external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {

                    // A live stream can't be saved as a sound
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }

                    // Without telephony, a ringtone can't be set
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        // The item travels as an intent extra, so AudioItem has to be Parcelable
                        // or Serializable for this putExtra call.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and does nothing when the layout has no total-time view.
     */
    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, hands the whole playlist to the service and sends a play intent
     * carrying the row index. The item is read from the adapter, so nothing is sent when there is
     * no adapter, the row has no item or the service is not connected yet.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {

            // Set the service playlist, then request the selected track
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", position);
            startService(intent);

            // Make sure the new track is showing
            trackTitleView = null;

            // When not bound, bind again with the same play intent and mark the request so onStop
            // unbinds it; when bound, refresh the bar at once.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }

    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases the activity type, giving audio_event.
     */
    private static String getEventName() {

        String eventName = "Audio".toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        String name = null;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is stored before the view lookup so it is saved and compared even when the title
     * view is missing.
     */
    private void setTrackTitle(String text) {

        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // The new playlist is loaded in the PlaylistManagerReceiver callbacks.
    private void expandPlaylist() {

        // Asks the playlist manager to rebuild the playlist from the resource arrays and save it.
        // The expander with path, source, modes and owner class is handed over through a static
        // setter before the service starts, since the intent carries only resource IDs and the
        // file name. The refresh action shows until PLAYLIST_EXPANDED or an expansion error hides
        // it.
        Intent intent =
                new Intent(
                        "com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio264987_PlaylistManager.class);

        // Create a playlist expander and assign the parameters
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_CONFIG_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Hand the playlist to the manager before starting the service
        Audio264987_PlaylistManager.setCurrentPlaylist(expander.build());

        // Also set the resource IDs in the intent
        intent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio264987_track_files);
        intent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio264987_track_titles);
        intent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio264987_track_descriptions);
        intent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264987_track_types);
        intent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded list to PLAYLIST_FILENAME so a later loadPlaylist
        // can find it.
        intent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, passing this activity as context and as both row
     * listeners; later calls only swap the playlist in. It then scrolls to the row stored by
     * savePlaybackState, 0 if none, and when needsRefresh is set starts track 0 if the service is
     * stopped or paused on another playlist.
     */
    private void refreshAdapter() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio264987);
                recyclerView.setAdapter(adapter);
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedListIndex = prefs.getInt(PREFERENCE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedListIndex);
                }
            }

            // Start the first track if the service isn't playing this playlist
            if (needsRefresh && playlist != null && audioService != null) {

                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                // A service that is playing, or paused on this same playlist, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                // needsRefresh is cleared only when playlist and service are both ready; otherwise
                // it stays set for onServiceConnected to act on.
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat name, defaulting to OFF; valueOf throws IllegalArgumentException for
     * a stored name that is not in the enum. The playlist, service and OFF fallbacks run only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        // Restore the state when the player was opened last
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same as getRepeatMode for the shuffle key, defaulting to SEQUENTIAL, with the same valueOf
     * behaviour on an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        // Restore the state when the player was opened last
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    modeName);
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

    /**
     * Stores the first fully visible row, or 0 when none is fully visible such as in an empty
     * list, plus the local playlist's state name and current index, in the activity's own
     * preferences. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, firstVisiblePosition);

                    if (playlist != null) {
                        // Save the current track in the playlist
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches ours, whether it is playing, paused or stopped;
     * it gates seek-bar, button and broadcast handling.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager is treated as telephony present; otherwise any phone type except
     * NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists, otherwise defers through
     * refreshPending.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            // Applied in onCreateOptionsMenu(), when the refresh item is added
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending in both cases, so a refresh hidden before the menu existed is not
     * shown later.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Used when playback stops: the bar goes to 0 and the time text to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-reads the seek bar on every call, since onStop drops the cached one. The bar is enabled
     * only when the service's playlist matches ours; then its maximum is the track duration,
     * position and times are copied, and the one-second updater starts if playing.
     */
    private void updateSeekBar() {

        // Update the seek bar position
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only while the view is not cached, so
                    // playTrackAt nulls it to force a fresh title.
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
                    // -1 means the duration is unknown and shows as 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call; only user drags seek, and only while our
                // playlist is the service's, though the time text follows the drag regardless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }

        }
    }

    /**
     * Hands the current playlist to the manager through the static setter and then starts a SAVE
     * request naming the shared file; the setter comes first because the intent does not carry the
     * playlist.
     */
    private void savePlaylistState() {

        Intent intent = new Intent(
                "com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.action.SAVE",
                null,
                this,
                Audio264987_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio264987_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onTrackSelected(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the menu for one row, using the row position as each entry's item ID, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A valid index without an item still gets a generic header and the sound and
                // share entries, but no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264987_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return DEFAULT_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names read from a string array resource and returned for the superclass to use.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings screen's result is handled here; every result still reaches the
        // superclass below.
        if (requestCode == SCREEN_MANAGE_WRITE_SETTINGS) {
            // Check if the app has permission now, then restart the operation
            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    // Restart the action now that settings may be written; this may still ask for
                    // the storage permission.
                    requestAudioPermissionAndSet(pendingRequestCode, pendingSoundType);
                }
            }
            else {
                // The user backed out of the screen without approving access
                pendingRequestCode = -1;
                pendingSoundType = -1;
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

        // Dispatches on the view ID; a null view or an unknown ID does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    // Store the current playlist in the service
                    audioService.setPlaylist(playlist);
                    // Play hands our playlist to the service first, so pressing play switches the
                    // service over from any other playlist, starting at our current index, or 0
                    // with no playlist.
                    audioService.startIndex = 0;

                    // Start the service with a "track at index" request
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Send an intent to the service
                if (audioService != null) {
                    // Pause and stop are sent whichever playlist the service holds, unlike prev
                    // and next below.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // Send an intent to the service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on another playlist, prev and next only move our cursor and
                // redraw the rows; nothing plays until play is pressed.
                if (isCurrentPlaylistPlaying()) {
                    // Send an intent to the service
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Change to the previous item in the playlist
                    if (playlist != null) {
                        playlist.previous();
                        // Force the adapter to refresh
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    // Send an intent to the service
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Change to the next item in the playlist
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Force the adapter to refresh
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Anything not sequential counts as shuffle, so the toggle goes back to
                // sequential.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles off to repeat-one to repeat-all and back to off, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the row from the item ID set by onCreateTrackContextMenu and dispatches on the group.
     * Every known group reports the item handled even when its checks fail; unknown groups and a
     * NO_POSITION ID go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        // The context menu item ID is the position of the item in the list
        int position = item.getItemId();

        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Both play groups start the row through playTrackAt.
                case MENU_GROUP_PLAY_TRACK:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case MENU_GROUP_PLAY_LISTEN_NOW:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Shares the row's description as plain text through ACTION_SEND; an empty
                // description is replaced by the listening_to text built from the app name.
                case MENU_GROUP_SHARE:
                    if (showShareMenu) {

                        Intent shareIntent = null;

                        if (playlist != null) {

                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String desc = buildTrackDescription(item2);

                                // Use the app name as a fallback
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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

                // Sound actions need two grants in sequence: write-settings first, through the
                // settings screen, then the storage permission inside
                // requestAudioPermissionAndSet.
                case MENU_GROUP_RINGTONE:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestAudioPermissionAndSet(MENU_SET_AS_RINGTONE, position);
                        }
                        else {
                            // Ask to enable the WRITE_SETTINGS permission, which isn't granted by
                            // default. A settings management screen is opened to manage this app's
                            // permissions.
                            requestWriteSettingsPermission(MENU_SET_AS_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestAudioPermissionAndSet(MENU_SET_AS_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_SET_AS_NOTIFICATION_SOUND, position);
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestAudioPermissionAndSet(MENU_SET_AS_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_SET_AS_ALARM_SOUND, position);
                        }
                    }
                    handled = true;
                    break;

                // Stores the row for the info fetch and shows the progress dialog; onPrepareDialog
                // then starts the task that fills the info dialog.
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();

                            // Save the item for use in the background, then show the progress dialog
                            pendingTrackItem = item2;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    handled = true;
                    break;

                // Downloads a downloadable, non-live track with auto-play on, through the bound
                // cache service when available, else through a DOWNLOAD intent to
                // AudioCacheService.
                case MENU_GROUP_CACHE_PLAY_NOW:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(
                                        item2.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI",
                                        item2.uri);
                                intent.putExtra(
                                        "com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                // Same as play-now but with auto-play off, in both the bound and intent paths.
                case MENU_GROUP_CACHE_PRELOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(
                                        item2.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI",
                                        item2.uri);
                                intent.putExtra(
                                        "com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_GROUP_CACHE_CANCEL:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Cancel the download
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    handled = true;
                    break;

                // Pause and stop apply only when this row is the current track of the playlist the
                // service holds.
                case MENU_GROUP_PAUSE_PLAYBACK:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Send an intent to the service
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_STOP_PLAYBACK:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Send an intent to the service
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                // For the current track the service seeks to 0 and the cache progress is zeroed;
                // for any other row only the cache progress is reset, which needs the cache
                // service. The list is redrawn when either change happened.
                case MENU_GROUP_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean shouldUpdateUI;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Reset progress in the service
                            audioService.seekTo(0);

                            // Also set the progress in the cache, if available
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(position),
                                        0);
                            }

                            shouldUpdateUI = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(position),
                                    0);

                            shouldUpdateUI = true;
                        } else {
                            shouldUpdateUI = false;
                        }

                        if (shouldUpdateUI) {
                            RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                            if (adapter2 != null) {
                                adapter2.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                case MENU_GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(item2.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI",
                                        item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires the listeners, sets up the list and restores dialog and refresh
     * state, then either asks the playlist manager to load a stored playlist or builds one from
     * resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264987_activity_title);

        // Inflate the view containing the buttons. This uses the default button layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the controls layout and hidden if inflation returns nothing;
        // setInflatedId(View.NO_ID) leaves the inflated root with the ID from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);

        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);

        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when rows change but its own bounds
        // do not.
        recyclerView.setHasFixedSize(true);

        // Use the vertical layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = AppInfo.getAppNameResId(this);
        }

        // Whether the track info dialog is shown or being prepared
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {

            // Restore view states
            boolean wasShowingTrackInfo = showingTrackInfo =
                    savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastStatusHtml = savedInstanceState.getString(BUNDLE_LAST_STATUS_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // Treat the info dialog as being restored when a fetch was pending or the dialog was
            // showing; either case makes the load below ask for a copy with a maximum age of 0.
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            // Restoring statusText through setTrackTitle puts the last title or error back on
            // screen before the service reconnects.
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needsRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        // needsRefresh is cleared on every create, so opening the screen does not start a track by
        // itself.
        needsRefresh = false;

        // Load or expand a playlist, unless the playlist manager is already working on it
        if (!Audio264987_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable reads the track type and file arrays; an expandable playlist goes
            // through the manager and keeps the refresh item in the menu.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio264987_track_types,
                    R.array.Audio264987_track_files);

            if (playlistExpandable) {
                // Load the saved playlist. Accept a copy up to a day old, unless the track
                // info is being shown.
                needsRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ?
                        PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else {
                // The playlist doesn't require online access if there aren't streams so
                // build it right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same expander setup as expandPlaylist, but built in-process, so the adapter is
                // filled before the service connects.
                expander.path = PLAYLIST_CONFIG_ID;
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Audio264987_track_files,
                        R.array.Audio264987_track_titles,
                        R.array.Audio264987_track_descriptions,
                        R.array.Audio264987_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh start works out expandability itself, while after
            // recreation the restored flags are kept; the refresh action is shown only while the
            // manager is expanding.
            if (savedInstanceState == null) {
                needsRefreshAction =
                        playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio264987_track_types,
                        R.array.Audio264987_track_files);
            }
            if (Audio264987_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Use the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the app banner ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial tints from the toolbar theme; onToolbarSwatchReady reapplies them with the
        // swatch colour later.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Builds each dialog once; the activity keeps it until removeDialog, and onPrepareDialog fills
     * the content on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or cancel clears showingTrackInfo, so
                                // onSaveInstanceState stops saving its scroll offset and
                                // onPrepareDialog stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog
                        // so the next info request starts clean; with no task running, the cancel
                        // changes nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called before each show. For the info dialog each section is shown with its text, or hidden
     * with its heading and divider when empty, and the title falls back to track_has_no_title. For
     * the progress dialog it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the new text is laid out; scrolling
                        // at once would be clamped to the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // Chooses the fetch by track kind: live streams read online metadata, assets are read
            // through an asset file descriptor, and anything else is opened by URI; each task
            // reports through a listener built with this activity and the item.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Get the stream metadata, unless it was fetched for this stream already
                    if (hasChangedHtml(item.uri)) {
                        pendingTrackItem = item;
                        OnlineMetadataTask.LoadListener listener = new AudioTrackListener(this, item);
                        OnlineMetadataTask task = new OnlineMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        // The stream was already queried, so the dialog opens with the shared
                        // empty result, which setTrackInfo treats as no metadata.
                        showTrackInfo(item, AudioResult.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new AudioInfoCallback(this, item);
                    if (item.isAsset()) {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed, so folder audio and URI a.mp3 open
                            // audio/a.mp3; openFd throws an IOException for a missing asset and
                            // also for one stored compressed.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and a runnable built with the
                            // item is posted instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new AudioDialogRunnable(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // With nothing pending, an error runnable is posted instead of a fetch.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists are refreshed on return: the manager's last status decides whether
     * to expand again or reload the saved copy, and any other status leaves the current list.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Pick up the playlist again depending on what the playlist manager did last
            PlaylistStatus status = Audio264987_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Set during a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item is forced into the toolbar; the refresh item is kept only when
     * needsRefreshAction is set, and a refresh requested earlier is applied now that the item
     * exists. The three-argument superclass call finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The info fetch and blink timer are stopped so neither keeps working for the destroyed
        // screen; audioService is dropped last.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    /**
     * Handles toolbar and overflow items; the shuffle entries leave handled false, so the
     * superclass also sees them, and the repeat entries count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Scroll position and current track are stored before expanding, so refreshAdapter
                // can scroll back once the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Answers every press with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:

                String shareDesc = "";

                // With a track loaded in the service, the share text is its now-playing text,
                // unless that is the no_track placeholder, plus the URI of a remote item;
                // otherwise the local current item is described. For example a now-playing text T
                // and a remote URI U give the listening_to text for T, a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareDesc = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareDesc.length() > 0) {
                            shareDesc += " ";
                        }
                        shareDesc += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareDesc = buildTrackDescription(playlist.getCurrentItem());
                }

                // Use the app name as a fallback
                if (shareDesc.length() == 0) {
                    shareDesc = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareDesc);
                startActivity(shareIntent);

                handled = true;
                break;

            // Stop is sent whichever playlist the service holds.
            case R.id.stop:
                // Send an intent to the service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Items left unhandled go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // List position and current track are written on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry matching each stored mode before the menu shows; an unknown
        // repeat mode checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOffItem = subMenu.findItem(menuItemId);
                if (shuffleOffItem != null) {
                    shuffleOffItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the three sound request codes are handled here; for each, an empty result array, which
     * a cancelled request gives, counts as denied. A grant runs the action for the row in
     * pendingSoundType, and the pending values are cleared afterwards for every code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        boolean granted = false;

        switch (requestCode) {

            case MENU_SET_AS_RINGTONE:
                // If the request was canceled, the result array is empty.
                if (grantResults.length > 0) {
                    granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    performSoundAction(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_SET_AS_NOTIFICATION_SOUND:
                // If the request was canceled, the result array is empty.
                if (grantResults.length > 0) {
                    granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    performSoundAction(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_SET_AS_ALARM_SOUND:
                // If the request was canceled, the result array is empty.
                if (grantResults.length > 0) {
                    granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    performSoundAction(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other request codes belong to the superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Either the user approved, or not. Clear the pending request properties now either way.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is saved only during a fetch; its presence makes onCreate treat the
        // info dialog as being restored.
        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(BUNDLE_LAST_STATUS_HTML, lastStatusHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save just the info contents
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needsRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds to AudioService with a START action unless a bind is done or
     * pending, registers the three receivers and refreshes the seek bar. onStop undoes the binding
     * and the receivers, so they exist only while the screen is started.
     */
    @Override
    protected void onStart() {

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service, starting it if needed
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; serviceConnection then reconciles
            // the playlists.
            Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers if they're not still registered
        if (audioServiceReceiver == null) {

            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");

            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Reconciles the cache with the disk and the player in the background: entries flagged cached
     * whose file is gone are unflagged, queued entries are requested again, and play states are
     * corrected from the service. It returns whether anything changed, and onPostExecute then
     * redraws the list. The activity field must be set before execute, since the task reads it
     * without a null check.
     */
    final class CacheSyncTask
            extends AsyncTask {

        Audio264987 activity;

        @Override
        protected final Object doInBackground(Object[] paramsArray) {

            boolean changed = false;
            // Without a playlist or bound cache service there is nothing to reconcile, so it
            // reports no change.
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(changed);
            }

            // Both flags come from CacheSettings.isAvailable: one gates the file checks, the other
            // the re-requesting of queued downloads.
            boolean canAccessFiles = CacheSettings.isAvailable();

            boolean queued = CacheSettings.isAvailable();

            int itemCount;
            if (activity.audioService != null) {
                boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                // When another playlist is in the service, the empty item stands in so isSameTrack
                // compares against a non-null placeholder.
                AudioItem currentItem = isPlaylistPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; i++) {

                    // Checked on every row so cancel(true) from onStop ends the loop promptly.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String audioUri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (activity.cacheService.contains(audioUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(audioUri);

                            // If the item is flagged as cached but the file is gone, clear the flag
                            if (cacheItem.cached
                                    && !(canAccessFiles && activity.isCachedFilePresent(audioUri))) {
                                activity.cacheService.setCached(audioUri, false);
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries are requested again as downloads with auto-play off;
                            // live streams and non-downloadable items are skipped.
                            if (queued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(
                                            item.uri,
                                            false,
                                            false);
                                }
                            }

                            // If the state indicates that it's playing and it isn't, set it
                            // back to stopped.
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isCurrentItem)) {
                                // Entries marked playing or streaming are set to stopped unless
                                // they are the current track of the playlist the service holds.
                                activity.cacheService.setStatus(
                                        audioUri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Set the cache state of the current item from the player state
                        if (isPlaylistPlaying && isCurrentItem) {
                            // The current track's entry then follows the player: streaming or
                            // playing while it plays, paused while paused; a stopped player leaves
                            // the entry as is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(
                                            audioUri,
                                            CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(
                                            audioUri,
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(
                                        audioUri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Without the player service, just check the cached flags of the items.
            else {
                // Without the player only the cached flags are checked, since play states cannot
                // be read.
                itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; i++) {

                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String audioUri = item.uri;
                        if (activity.cacheService.contains(audioUri)
                                && activity.cacheService.getItem(audioUri).cached
                                && !(canAccessFiles && activity.isCachedFilePresent(audioUri))) {
                            activity.cacheService.setCached(audioUri, false);
                            changed = true;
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
        protected final void onPostExecute(Object resultObj) {

            Boolean changed = (Boolean) resultObj;
            // A cancelled task's result is ignored, so a stopped screen is not redrawn.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Update the adapter
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache task, unbinds, unregisters the receivers, drops cached views
     * and collapses the refresh action.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Save the tracklist
        if (playlistExpandable && !Audio264987_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // Cancel any running cache task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the main player service
        if (serviceBound || serviceStartRequested) {
            // Unbinding also covers a bind that was requested but whose connection has not arrived
            // yet.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are dropped so the next updateSeekBar and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A white base colour means no swatch, so the controls keep their background; the highlight
     * colour still goes through applyThemeColors, where white again selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int highlightColor) {

        // Set the toolbar colors
        if (baseColor != Color.WHITE) {
            toolbarColor = baseColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(highlightColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reflects AudioService broadcasts only while the service's playlist matches ours, so playback
     * of another playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {

                if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
                    // A missing STATE extra passes null to valueOf below, which throws
                    // NullPointerException; a name not in PlaybackState throws
                    // IllegalArgumentException.
                    String stateString = intent.getStringExtra(
                            "com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                    intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);

                    // Update the UI
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the pause control early and resets the time to 0:00
                        // while the track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopping resets bar and time and clears the title, unless it is null or
                        // already shows no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Clear the text unless it is the "no track" text
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused makes the time blink until playing, preparing or stopping calls
                        // stopBlinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so their state follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes no_track. A non-empty text is replaced by
                    // an empty title while the service is stopped and the current title is
                    // anything other than no_track, such as an error message.
                    String text = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        // Don't let now playing text overwrite an error message, if there was one
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if (!"com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
                    // An error message, when present, replaces the title; track-change broadcasts
                    // fall through without effect.
                    String errorMessage = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies the playlist manager's replies: a loaded or expanded playlist is taken from the
     * manager's static holder with the stored modes, a missing stored copy triggers expansion, and
     * an expansion error hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean refreshAPlayingItem;

            String action = intent.getAction();
            if ("com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the playlist to the service if it has none or is playing this one
                refreshAPlayingItem = false;
                // Computed before playlist is replaced, so it asks whether the service has no
                // playlist or holds one matching the old list.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    refreshAPlayingItem = (servicePlaylist == null ||
                            servicePlaylist.matches(playlist));
                }

                // Always use the current modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio264987_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The stored modes override whatever the loaded list carries.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyLoadedPlaylist runs first so the service's current track is carried
                    // over before the list is drawn.
                    applyLoadedPlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    // Save the playlist
                    savePlaylistState();

                    // A service that had no playlist, or was on the old list, gets the new one.
                    if (refreshAPlayingItem) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this list brings back the time blink.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from the configuration
                expandPlaylist();
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                refreshAPlayingItem = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    refreshAPlayingItem = (servicePlaylist == null ||
                            servicePlaylist.matches(playlist));
                }

                // Always use the current modes
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                Playlist loaded = Audio264987_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    if (refreshAPlayingItem) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion is over whether or not a playlist came back.
                hideRefreshAction();
            } else if (!"com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvirel.ustadzzainabukautsar.offline.Audio264987.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status changes anything; a missing status is ignored,
                // and a name not in PlaylistStatus makes valueOf throw IllegalArgumentException.
                String statusString = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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
}
