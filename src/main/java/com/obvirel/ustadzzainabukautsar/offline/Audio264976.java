/*
 * Lists a fixed set of audio tracks and drives a separately bound playback service from that list,
 * through direct calls and action intents. The service's broadcasts update the on-screen controls
 * only while it is playing this screen's playlist. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable allows, loaded or expanded by a playlist manager
 * service whose broadcasts PlaylistManagerReceiver turns into the playlist field. A per-track
 * context menu covers track info, ringtone permissions, sharing and cache downloads. onStart binds
 * the service and registers receivers, onStop saves, unbinds and unregisters them, and shuffle and
 * repeat modes persist in shared preferences.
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

/**
 * The activity is its own click listener for every control button and its own track click and
 * context-menu listener for TrackListAdapter, so the adapter calls back into onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Audio264976 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    /**
     * Dialog IDs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start the metadata task.
     * showTrackInfo then removes that busy dialog and shows DIALOG_TRACK_INFO filled from the
     * trackInfo* fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request types for setting a track as a ringtone, notification or alarm sound.
     */
    private static final int SET_AS_RINGTONE = 1;
    /**
     * These values are also the permission request codes passed to requestPermissions and matched
     * in onRequestPermissionsResult, and they are kept in pendingRequestCode. They must stay
     * distinct from PERMISSION_WRITE_SETTINGS_REQUEST_CODE (50), which onActivityResult matches.
     */
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;

    /**
     * Context menu groups.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    /**
     * The group id chooses the action in onContextItemSelected, and the item id carries the track
     * position. onCreateTrackContextMenu adds items in the track info, ringtone, notification,
     * alarm and share groups; onContextItemSelected also handles the preview, play, cache and
     * music-track groups.
     */
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_AUDIO_CACHE_DOWNLOAD = 11;
    private static final int MENU_GROUP_AUDIO_CACHE_DOWNLOAD_NO_AUTOPLAY = 12;
    private static final int MENU_GROUP_AUDIO_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PREVIEW = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE_MUSIC_TRACK = 16;
    private static final int MENU_GROUP_STOP_MUSIC_TRACK = 17;
    private static final int MENU_GROUP_RESET_MUSIC_TRACK = 18;
    private static final int MENU_GROUP_AUDIO_CACHE_REMOVE = 19;

    /**
     * Shared preferences used to store the shuffle and repeat modes.
     */
    private static final String PREF_NAME_AUDIO = "com.obvirel.ustadzzainabukautsar.offline.AudioActivity";
    /**
     * Both keys store an enum's name(). getShuffleMode and getRepeatMode parse the stored value
     * back with valueOf, so renaming a ShuffleMode or RepeatMode constant makes an already stored
     * value throw IllegalArgumentException when it is read.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean firstRun = true;

    /**
     * Application resource ID, used for the share text.
     */
    int appIconRes = -1;

    /**
     * The activity's toolbar color.
     */
    private int toolbarColor;

    /**
     * The status text.
     */
    private String statusText;

    /**
     * Constant used for permission request.
     */
    private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Pending request code.
     */
    private int pendingRequestCode = -1;

    /**
     * Pending type.
     */
    private int pendingType = -1;

    /**
     * Instance of the player service, for controlling playback from the activity.
     */
    private AudioService audioService;

    /**
     * Instance of the cache service, for controlling caching from the activity.
     */
    private AudioCacheService audioCacheService;

    /**
     * BroadcastReceiver used to receive broadcasts from the AudioService service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * BroadcastReceiver used to receive broadcasts from the SetRingtoneService service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * BroadcastReceiver used to receive broadcasts from the PlaylistManager service.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Task that syncs the cache state with the playlist.
     */
    private CacheSyncTask cacheTask;

    /**
     * The view used for showing the track info.
     */
    private View trackInfoView;

    /**
     * Vertical scroll position for the track info.
     */
    int trackInfoScrollY;

    /**
     * Track title, for displaying in the info dialog.
     */
    String trackInfoTitle;

    /**
     * Album, for displaying in the info dialog.
     */
    String trackInfoAlbum;

    /**
     * Artist, for displaying in the info dialog.
     */
    String trackInfoArtist;

    /**
     * Year, for displaying in the info dialog.
     */
    String trackInfoYear;

    /**
     * Shoutcast metadata for streaming tracks.
     */
    String trackInfoShoutcast;

    /**
     * Description of the track.
     */
    String trackInfoDescription;

    /**
     * AudioItem for the track we're trying to get info for.
     */
    AudioItem trackInfoItem;

    /**
     * Task that will execute to fetch track info, cancelable.
     */
    MetadataTask trackInfoTask;

    /**
     * Last HTML data from a request for metadata where the information could not be parsed.
     */
    volatile String lastBadHtml;

    /**
     * Whether or not there is a valid playlist file.
     */
    private boolean playlistExpandable;

    /**
     * Whether or not to start playing the first track of the playlist as soon as we get one.
     */
    private boolean pendingRefresh;

    /**
     * Whether or not a configuration change is being retained.
     */
    private boolean retainingConfig;

    /**
     * The recycler view.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether to show the refresh spinner once the refresh menu item is ready
     */
    private boolean refreshSpinning;

    /**
     * Whether the refresh action is needed.
     */
    private boolean needRefreshAction;

    /**
     * Whether or not the activity is showing the track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * The playlist.
     */
    private Playlist playlist;

    /**
     * Pending cache loader, cleared when the cache service disconnects.
     */
    private CacheSession pendingLoader;

    /**
     * The seek bar.
     */
    private SeekBar seekBar;

    /**
     * TextView used to display current time within the current track.
     */
    private TextView currentTimeView;

    /**
     * TextView used to display total track length.
     */
    private TextView totalTimeView;

    /**
     * TextView used to display current track title.
     */
    private TextView trackTitleView;

    /**
     * The play button.
     */
    private ImageButton playButton;

    /**
     * The pause button.
     */
    private ImageButton pauseButton;

    /**
     * The default player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast used to show transient messages.
     */
    private Toast toast = null;

    /**
     * The accent color (used for the buttons, shuffle/repeat indicators, etc.).
     */
    private int accentColor = -536870913;

    /**
     * The tinting color (used for the shuffle/repeat indicator when in default state).
     */
    private int tintColor = -536870913;

    /**
     * Whether the service is bound.
     */
    private boolean serviceBound = false;

    /**
     * Whether binding to the service has been started.
     */
    private boolean serviceStarted = false;

    /**
     * Whether to show the "Set as ringtone" menu item.
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Whether to show the "Set as notification sound" menu item.
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Whether to show the "Set as alarm sound" menu item.
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Whether to show the "Share" menu item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Whether to show the share item in the options menu as an action.
     */
    private boolean showShareAction = true;

    /**
     * Whether the current time text is visible or invisible now (for blinking).
     */
    private boolean blinkVisible = false;

    /**
     * Handler for posting to the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The device's current rotation.
     */
    private int lastRotation = -1;

    /**
     * For monitoring the playback service during binding.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs each time a bind started in onStart or playTrack completes. It takes the service
        // out of the binder, refreshes the seek bar, and reconciles the service's playlist with
        // this activity's playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioService; any
            // other binder makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // onStop stops the blinker, so it is restarted here when the reconnected service is
            // still paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Set the playlist as soon as we get a good connection
            if (playlist != null && audioService != null) {
                // If the service has no playlist, or an empty one, it is handed ours. If it holds
                // one that matches ours, the service's instance is adopted instead. A service
                // playlist that does not match is left untouched, so returning to this screen
                // never takes over another list that is playing.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The service only receives the list here and does not start playing; actual
                    // playback starts when playTrack or the play button sends an explicit play
                    // intent.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(svcPlaylist)) {
                        // After this assignment, index changes and shuffles made through the
                        // playlist field act on the very object the service plays from.
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter can still be null here when the playlist is waiting on the
                        // manager's broadcast and refreshList has not yet created it.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // The flag is cleared right after use so the first track is started only once per
                // refresh.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Both modes come from shared preferences first, so the icons show the last saved
            // choice even if the service's playlist carries another mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null, and most callers test audioService rather than serviceBound.
            serviceBound = false;
        }
    };
    /**
     * For monitoring the cache service during binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at this activity's own cache file name as soon as it is
            // bound.
            audioCacheService.requestCacheFile("Audio264976_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A pending cache loader does not outlive its service connection.
            pendingLoader = null;
        }
    };
    /**
     * Whether the cache service is bound.
     */
    private boolean cacheBound;
    /**
     * Blinker to toggle the display of the current time text.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current time text between visible and invisible. blinkVisible starts
        // false, so the first tick hides the text and the second shows it again. Callers that stop
        // the blinker set the view to VISIBLE themselves, because a stop can land on a hidden
        // phase.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped only when the view exists, so ticks before the view is found
                // do not shift the phase.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time while a track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Polls the service's position once a second and reposts itself only while the service
        // reports playing. After a pause or stop it stops on its own; updateSeekBar restarts it,
        // and so does the Playing broadcast, which calls updateSeekBar.
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none yet, and the label then shows "0:00"
                // instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // The repost goes through the seek bar's own queue, so the loop needs a live seek
                // bar; onStop sets the field to null, which ends the loop at its next run.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle).  Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must be set up before the view lookups below.
        super.onCreate(savedInstanceState);

        // Set the activity's title in its Toolbar
        setToolbarTitle(R.string.Audio264976_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A layout without the music_controls stub leaves the screen without these controls; every
        // later lookup of them checks for null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated ID of NO_ID keeps the ID of the layout's own root. onToolbarSwatchReady
            // looks up music_controls by it.
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseVisibility toggles them. The
        // other buttons only need a listener, since onClick dispatches on the view id.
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
        // Prev, next, shuffle and repeat buttons are optional in the layout, so each one is wired
        // only if found.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler view is required: a layout without R.id.recycler throws
        // NullPointerException here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app resource
        if (appIconRes == -1) {
            // Holds the value from AppInfo.getAppNameResId, which the share handlers later pass to
            // AppInfo.getAppName to build the fallback share text.
            appIconRes = AppInfo.getAppNameResId(this);
        }

        // Load or initialize state
        boolean updateFromBadHtml = false;
        // Every key read here must match the key written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            // Restore the showingTrackInfo flag
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored, visible info dialog or a restored pending info request both set this
            // flag, and the flag then shortens the playlist load age below.
            updateFromBadHtml = showingTrackInfo;

            // Restore HTML that was unable to be parsed
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore trackInfoItem, if we were getting track info
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a track info request was still running when the state was
            // saved.
            if (trackInfoItem != null) {
                updateFromBadHtml = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes straight back into the title view, so the title survives
            // rotation without waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags are restored so onCreateOptionsMenu can re-expand the refresh spinner
            // and keep or drop the refresh item.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every creation; of the code here, only onServiceConnected and refreshList read
        // it.
        pendingRefresh = false;

        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is sent; the result arrives through PlaylistManagerReceiver.
        if (!Audio264976_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check to see if we can load the playlist from the file
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264976_track_types, R.array.Audio264976_track_files);

            // An expandable playlist goes through the manager service, which answers by broadcast.
            // Otherwise the playlist is built right here from the resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;

                // If the user was showing track info, don't let the saved file expire
                long maxAgeMilliseconds = 86400000L; // 1 day
                // With the info dialog being restored, the load is asked with a maximum age of 0
                // instead of one day (86,400,000 ms); the manager decides what that value means
                // for the saved file.
                if (showingTrackInfo || updateFromBadHtml) {
                    maxAgeMilliseconds = 0L;
                }
                // The answer comes back as PLAYLIST_LOADED, which installs the playlist, or
                // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Construct the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio264976/playlist_747250_245788_264976";
                // Reads the four parallel resource arrays (files, titles, descriptions, types),
                // using the same path that expandPlaylist gives the manager.
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio264976_track_files,
                        R.array.Audio264976_track_titles,
                        R.array.Audio264976_track_descriptions,
                        R.array.Audio264976_track_types);
                // The shuffle and repeat modes come from preferences, so a rebuilt playlist starts
                // in the user's last chosen modes.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // The adapter is created here on this path. On the manager path it is created only
                // when a playlist broadcast arrives.
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed. After a restore they already came from
            // the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio264976_track_types, R.array.Audio264976_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Check for a pending refresh action
            if (Audio264976_PlaylistManager.isExpanding(this)) {
                // The spinner is requested now; if the options menu does not exist yet,
                // showRefreshSpinner only records the request for onCreateOptionsMenu.
                showRefreshSpinner();
            }
        }

        // Set Volume Control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an ad in our standard location
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be null, and lastRotation then keeps -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1 /* defaultAccentColor */);
    }

    @Override
    protected void onDestroy() {
        // Cancels any in-flight metadata task and drops the pending item so nothing is left to
        // restore or display. Unbinding is not done here; it happens in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Can be called from any thread, since the dialog work is posted to mainHandler, which was
     * created with the activity on the UI thread. The task and item are cleared first so
     * onSaveInstanceState no longer stores a running request.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioResult trackInfo2) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            // Posting also defers the dialog swap until after the caller's current work returns.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the busy indicator
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String sep = System.getProperty("line.separator");

                    // A null or empty result keeps only the item title, and the stream status text
                    // stays empty, so onPrepareDialog hides that section. Otherwise the status
                    // text is built as lines joined by the platform line separator: online when
                    // status is non-zero and offline when it is zero, then current and unique
                    // listeners, peak listeners, maximum listeners and bitrate.
                    if (trackInfo2 == null || trackInfo2 == AudioResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Set the title to the item's title followed by the stream's current title
                        if (trackInfo2.getSongTitle().length() > 0) {
                            // For an item titled "Episode" with the stream song "Live Now", the
                            // title becomes "Episode", two separators, then "Live Now", which
                            // leaves a blank line between them.
                            trackInfoTitle = audioItem.title + sep + sep + trackInfo2.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Set stream status
                        trackInfoShoutcast = (trackInfo2.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
                                getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    }

                    // Set blank artist, album, and year
                    trackInfoArtist = "";
                    // With the artist, album and year empty, onPrepareDialog hides those three
                    // sections; only the title, stream status and description can show.
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Set the description
                    trackInfoDescription = audioItem.description;

                    // Start at the top
                    trackInfoScrollY = 0;

                    // Show it
                    showingTrackInfo = true;
                    // showDialog builds the dialog once through onCreateDialog, then runs
                    // onPrepareDialog on each show, which copies the fields set above into the
                    // views, so they must be assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The pause button shows only when playback is on and the service is playing this activity's
     * playlist. In every other case the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // Only show the pause button if we're actually playing something
        boolean showPause = false;
        if (playing) {
            // When another screen's playlist is playing, this screen still offers play.
            showPause = isPlayingPlaylist();
        }

        // Show or hide the play and pause button as needed
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode set the plain shuffle icon in the dimmed tint. SHUFFLE only
     * recolours the button to the accent colour and keeps its current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist, shuffling it when SHUFFLE is chosen, then to
     * the service's playlist. It then updates the icon, stores the mode in preferences and
     * optionally shows a toast. Choosing SEQUENTIAL only sets the mode field and reorders nothing
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Tell the playlist and/or service
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist may be another screen's list; it still receives the new mode.
        Playlist temp = audioService != null ?
                audioService.getPlaylist() : null;
        if (temp != null) {
            temp.shuffleMode = mode;
            // When the service holds the instance adopted in onServiceConnected, that list was
            // just shuffled through the playlist field and already has the same order, so it is
            // not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !temp.hasSameOrder(playlist))) {
                temp.shuffle();
            }
        }

        // Update icons
        updateShuffleIcon(mode);

        // Save the mode in shared prefs so it will be the default going forward
        final SharedPreferences appSettings = getSharedPreferences(PREF_NAME_AUDIO, Context.MODE_PRIVATE);
        // The same file getShuffleMode and getRepeatMode read.
        if (appSettings != null) {
            final SharedPreferences.Editor ed = appSettings.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the next getShuffleMode call in the same frame
                // already reads the new mode.
                ed.commit();
            }
        }

        // Use a Toast to indicate that it changed
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in the dimmed tint, ONE_TRACK the repeat-one icon in the accent
     * colour, and ALL_TRACKS the repeat icon in the accent colour; anything else falls back to the
     * OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(colorPrimary);
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same sequence as setShuffleMode, without any reordering: service first, then the local
     * playlist, then the icon, preferences and optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Tell the service and/or playlist
        if (audioService != null) {
            // The service gets the mode through its setter and not through a field on its
            // playlist, so the service applies it itself.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update icons
        updateRepeatIcon(mode);

        // Save the mode in shared prefs so it will be the default going forward
        final SharedPreferences appSettings = getSharedPreferences(PREF_NAME_AUDIO, Context.MODE_PRIVATE);
        if (appSettings != null) {
            final SharedPreferences.Editor ed = appSettings.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        // Use a Toast to indicate that it changed
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Re-finds the seek bar on every call, because onStop sets the field to null. The bar is
     * enabled only while the service plays this playlist. On that path it shows position and
     * duration, starts the one-second updater when playing, installs the scrubbing listener and
     * syncs the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or with another playlist playing, the bar is disabled and its
            // progress is left as it was.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when no title view is cached yet; playTrack and
                    // onStop set the cached view to null so the next call reads fresh now-playing
                    // text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the UI now and keep it updated while playing
                    int pos = audioService.getPosition();
                    // Both a position and a duration of -1 mean the service has no value, and the
                    // label shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The updater is started only while playing; in a paused state the position
                    // shown here stays fixed.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call, and it reads the audioService field when
                // the user drags, not the instance seen here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The updater's own setProgress calls arrive
                        // with fromUser false, so they never seek back.
                        if (fromUser) {
                            if (audioService != null) {
                                // Only allow scrubbing if we're playing the selected playlist
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // The time label follows the drag as long as a service exists.
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot rather than from the intent, so
     * setCurrentPlaylist must run before startService. The file name matches the one loadPlaylist
     * and expandPlaylist use.
     */
    private void savePlaylistFile() {
        // Save the playlist so the next time we don't have to recreate it.
        Intent i = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.action.SAVE",
                null, this, Audio264976_PlaylistManager.class);
        i.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264976_playlist.json");
        // Whatever was last put in the slot is what the manager saves, so a later
        // setCurrentPlaylist before the service runs replaces it.
        Audio264976_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * True for any non-null text that differs from lastBadHtml. With lastBadHtml null, any
     * non-null uri counts as new; a uri equal to lastBadHtml returns false, and only basic info is
     * then shown.
     */
    private boolean isNewBadHtml(String trackInfoTaskBadHtml) {
        return trackInfoTaskBadHtml != null &&
                !trackInfoTaskBadHtml.equals(lastBadHtml);
    }

    /**
     * False without a cache service or with a null or empty path; otherwise it checks whether a
     * file exists at the cache service's path for that name.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Stores the request type and track index, then either runs setRingtoneFromItem at once when
     * storage access is already granted, or asks for it. The result then arrives in
     * onRequestPermissionsResult, which reads the stored index.
     */
    private void requestStoragePermission(int requestType, int itemIndex) {
        // Set pending request and type, for resuming in the onRequestPermissionsResult() method
        pendingRequestCode = requestType;
        pendingType = itemIndex;

        // Check for the storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request the permission
            boolean askAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When a rationale is expected, the user first sees it; only the positive button goes
            // on to the system permission prompt.
            if (askAgain) {
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Negative, unknown buttons and cancel all clear the pending pair, so
                        // onActivityResult or onRequestPermissionsResult cannot replay a choice
                        // the user withdrew.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode equals requestType here, so
                                // onRequestPermissionsResult receives one of the SET_AS_* codes.
                                ActivityCompat.requestPermissions(Audio264976.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                });
            } else {
                // We can request the permission without prompting
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Proceed immediately
            switch (requestType) {
                // The three request types map to the three RingtoneManager sound types; an unknown
                // type does nothing and only clears the pending pair.
                case SET_AS_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear pending request and type
            pendingRequestCode = -1;
            // Cleared after the immediate path because no callback follows it.
            pendingType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the sound type and pendingType supplies the track index. A
        // denied or cancelled request does nothing beyond clearing the pair.
        switch (requestCode) {
            case SET_AS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_AS_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_AS_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Codes that are not SET_AS_* go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request code and type
        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the `which` argument.
     * Dismissing with back reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Arrives when the user returns from the system write-settings screen. The decision rests
        // on canWriteSettings and not on resultCode.
        if (requestCode == PERMISSION_WRITE_SETTINGS_REQUEST_CODE) {
            // Have write settings?
            if (canWriteSettings()) {
                // Yes, see if we have a pending request
                if (pendingRequestCode != -1 && pendingType != -1) {
                    // With write access now granted, the flow continues with the storage
                    // permission for the same request, which is why both pending values are needed
                    // and why -1 in either one stops it.
                    requestStoragePermission(pendingRequestCode, pendingType);
                }
            } else {
                // Clear pending request code and type
                pendingRequestCode = -1;
                pendingType = -1;
            }
        }
        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (Android M) the write-settings permission is granted at install, so the check
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, explains the need and, on the positive button, opens the system screen
     * for this package. Its return lands in onActivityResult under
     * PERMISSION_WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        // Set pending request and type, for resuming in the onActivityResult() method
        pendingRequestCode = requestType;
        pendingType = itemIndex;

        // Request the permission
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data URI names this app's package so the screen opens on this app's
                        // own toggle.
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        goToSettings.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
                        startActivityForResult(goToSettings, PERMISSION_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        });
    }

    /**
     * Each guard ends in a toast: no mounted external storage, no playlist, an index outside the
     * playlist, a live stream, or a ringtone request on a device without telephony. Otherwise the
     * work goes to SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                // A stale or cleared index such as -1 fails this check and leads to the
                // could-not-get-item toast instead of an exception.
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams cannot become any of the three sounds, and the toast names the
                    // chosen type through getRingtoneTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the folder too, so it can resolve the item's file
                        // relative to the playlist.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                // The callers here pass only the three RingtoneManager types; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Returns "audio_event", built by lower-casing "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * An argument of -1 means no colour was given, and the accent then comes from the toolbar
     * theme's text colour when that theme attribute resolves. Because of this, opaque white, which
     * is -1 as a colour int, cannot be forced through this parameter. The tint for inactive
     * shuffle and repeat is the theme's dimmed version of the accent.
     */
    private void applyThemeColors(int defaultAccentColor) {
        if (defaultAccentColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            accentColor = defaultAccentColor;
        }

        // Set tint color
        tintColor = accentColor;
        // If the toolbar theme does not resolve, the tint stays equal to the accent colour.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, themeResId), accentColor);
        }

        // Set the button colors
        ImageView btn = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next, title and both time labels take the accent colour; shuffle and
        // repeat take the tint until their icons are updated for an active mode.
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * This is the gate for most service-facing UI updates: a service must exist, a playlist must
     * exist, and the service's playlist must match this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * One Toast instance is reused, so rapid taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created on first use with empty text and filled below.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The text is also kept in statusText, which is saved across rotation and compared with the
     * "no track" string by the receivers.
     */
    private void setTrackTitle(String title) {
        // Set the new title
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the track as current in the playlist, then hands the whole playlist to the service and
     * sends a play intent carrying the position. Without a bound service or an adapter item at
     * that position, only the local index changes.
     */
    private void playTrack(int pos) {
        // Select the track in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        // The item is taken from the adapter, so adapter positions must line up with playlist
        // indexes.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;

        // Play it
        if (item != null && audioService != null) {
            // Set the playlist in the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The intent's action comes from the service and its target is the service's own
            // class, so the service receives the position as TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", pos);
            // Starting the service as well as binding to it keeps it running after onStop unbinds.
            startService(intent);

            // Clear the cached track title view
            trackTitleView = null;

            // Bind to the service. The connection's onServiceConnected() method will call updateSeekBar().
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns the listening_to text around a description. With no title, the description is the
     * uri or empty. With a title, any artist, album and year follow in parentheses,
     * comma-separated and skipping empty ones, and a remote item also gets its uri after a space.
     * Example: title "T", artist "X", no album, year "Y" gives "T (X, Y)".
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            // Untitled items show only their uri, without metadata or a second copy of the uri.
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    itemDescription = item.uri;
                }
            } else {
                itemDescription = item.title;
                // Append artist, album and year, if we have any of them
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = !(artist == null || artist.length() <= 0);
                boolean hasAlbum = !(album == null || album.length() <= 0);
                boolean hasYear = !(year == null || year.length() <= 0);
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription += " (";
                    if (hasArtist) {
                        itemDescription += artist;
                        if (hasAlbum) {
                            itemDescription += ", " + album;
                        }
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemDescription += album;
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                }

                // Append the link, if the item has one
                if (item.isRemote()) {
                    // The space is guarded, but with a title present the description is never
                    // empty at this point.
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
            }
        }
        // The description is always wrapped in listening_to, even when it is empty.
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Creates the adapter on first call and otherwise only swaps its playlist. It then restores
     * the list scroll position that savePreferences stored, and honours a pending refresh.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter receives this activity as its click and context-menu listener, and the
            // row layout specific to this screen.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264976));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore list scroll position
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                // getPreferences(0) is this activity's private preferences file, and "listIndex"
                // defaults to the first row.
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts the first track only when the service is stopped, or when
            // it is paused on another playlist; playback of this playlist, or of another one still
            // playing, is not interrupted.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Returns the saved repeat mode. Since getString falls back to OFF's name when nothing is
     * stored, the fallback to the playlist or the service below runs only if getSharedPreferences
     * returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Use the mode we used last time. If we don't have one, use what the playlist or
        // audioService has, and failing that, use Off.
        Playlist.RepeatMode mode = null;
        final SharedPreferences appSettings = getSharedPreferences(PREF_NAME_AUDIO, Context.MODE_PRIVATE);
        if (appSettings != null) {
            // A stored string that is no longer a RepeatMode name makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(appSettings.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // Only reached without a preferences object; the playlist's mode wins over the service's
        // mode.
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Use the mode we used last time. If we don't have one, use what the playlist or
        // audioService has, and failing that, use Sequential.
        Playlist.ShuffleMode mode = null;
        final SharedPreferences appSettings = getSharedPreferences(PREF_NAME_AUDIO, Context.MODE_PRIVATE);
        if (appSettings != null) {
            mode = Playlist.ShuffleMode.valueOf(appSettings.getString(
                    PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Runs from onPause and before a manual refresh, storing the first fully visible row for
     * refreshList, plus the playlist's playback state and current index.
     */
    private void savePreferences() {
        // Save relevant UI state
        if (layoutManager != null) {
            // NO_POSITION (-1) appears when no row is fully visible, and it is stored as 0 so
            // refreshList never scrolls to -1.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                final SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisiblePosition);

                    // The state is stored as the enum's name() and the index as is, which can be
                    // -1 when nothing is current.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the player service, keeping the current track if it is in it.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Gives newPlaylist to the service. If the service already plays a different object, that
        // object must match newPlaylist, or the call returns without changing anything. The
        // currently playing track is then mapped into newPlaylist and the service's playback state
        // is copied over. The PlaylistManagerReceiver handlers assign the playlist field before
        // calling, so the instance check asks whether the service already holds the new object.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // When the service already holds this instance, no index mapping is needed; only
                // the playback state is copied below.
                if (!current.isSameInstance(playlist)) {
                    // A service playing some other list is left alone, and newPlaylist does not
                    // reach it.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = current.getCurrentIndex();
                    // The old index is kept when the old playlist's entry at that index is still
                    // the service's current item. Otherwise the playing item is searched in the
                    // new list.
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(current.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // Get the index of the currently playing track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The search tries the item itself first and then its uri. Example:
                            // old index -1, and the playing item sits at position 5 of the new
                            // list, so the new current index is 5.
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                // Look up by path
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the service's state, so UI built from it reflects what is
                // playing now.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist at all, which hands the new one over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /// The parent activities of this class
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set the content view
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264976_activity_title);
    }

    /**
     * Whether to handle a custom window color.
     *
     * @return False to use the default action.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when the toolbar swatch is ready for this activity.
     *
     * @param primaryColor The primary color.
     * @param accentColor  The accent color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary colour of -1 means none was given, and the control bar keeps its background.
        // The bar is found by the id kept by the stub setup in onCreate.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }
        // An accent of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(accentColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player control buttons.
     */
    @Override
    public void onClick(View view) {
        // Play hands the whole playlist to the service and plays its current index, or 0 without a
        // playlist; pause and stop are intents. Prev and next drive the service when it plays this
        // list, and otherwise only move the playlist cursor and redraw. Shuffle toggles; repeat
        // cycles through its modes.
        if (view != null) {
            int id = view.getId();
            // Play needs a bound service; before the connection completes, a tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Without this list playing, the cursor moves but nothing starts; the redraw shows
                // the newly selected row.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moves the local cursor only, so the next play starts from the new current
                    // index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, so it flips whatever was stored last, even if
                // the playlist's own field differs.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                switch (getRepeatMode()) {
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

    /**
     * Plays the clicked track.
     *
     * @param trackPosition The position of the track in the playlist.
     */
    @Override
    public void onTrackSelected(int trackPosition) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (trackPosition >= 0) {
            playTrack(trackPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Show a track-specific context menu, if applicable.
     *
     * @param menu          The context menu.
     * @param trackPosition The position of the track in the playlist, for which to display the menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackPosition) {
        // Every item added here uses the track position as its item id, which
        // onContextItemSelected reads back. An invalid position adds nothing, so no menu content
        // is built.
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem item = playlist.getItem(trackPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; without it the header falls
                // back to a generic title.
                menu.add(MENU_GROUP_TRACK_INFO, trackPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, and setRingtoneFromItem
            // checks the same condition again.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_AS_RINGTONE, trackPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, trackPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, trackPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing telephony service counts as having telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does. A tablet with Wi-Fi only, which reports PHONE_TYPE_NONE, returns
     * false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handles a context item selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id is the action. NO_POSITION and
        // unknown groups go to the base class; every known group reports the item as handled, even
        // when its guards skip the work.
        boolean handled;
        final int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case MENU_GROUP_PREVIEW:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case MENU_GROUP_SET_AS_RINGTONE:
                    // Without write-settings access, the settings flow runs first, and
                    // onActivityResult then resumes into the storage permission; otherwise the
                    // storage permission step starts directly. Both end in setRingtoneFromItem.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_AS_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(SET_AS_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_AS_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(SET_AS_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SET_AS_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_AS_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(SET_AS_ALARM, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        // The share text comes from describeItem, with an app-name fallback for an
                        // empty description; a missing item or playlist shows a toast and shares
                        // nothing.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // Get the item description
                                String itemDescription = describeItem(selectedItem);
                                if (itemDescription.length() == 0) {
                                    itemDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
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

                // Cancelling works only through a bound cache service; there is no intent fallback
                // for it.
                case MENU_GROUP_AUDIO_CACHE_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Live streams and items that are not downloadable are skipped. With a bound cache
                // service the download is requested directly; otherwise a DOWNLOAD intent carrying
                // the uri and AUTOPLAY true starts the service.
                case MENU_GROUP_AUDIO_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // The direct call also passes true as its last argument, mirroring the
                            // AUTOPLAY extra of the intent path.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                // Request the download if we don't have a service instance handy
                                Intent downloadIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                // Same as the download case, but with false as the last argument and as the
                // AUTOPLAY extra.
                case MENU_GROUP_AUDIO_CACHE_DOWNLOAD_NO_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                // Request the download if we don't have a service instance handy
                                Intent downloadIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Removal uses the bound service when it exists and a DELETE intent with the uri
                // otherwise.
                case MENU_GROUP_AUDIO_CACHE_REMOVE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                // Request the deletion if we don't have a service instance handy
                                Intent deleteIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing, so they never touch another track.
                case MENU_GROUP_PAUSE_MUSIC_TRACK:
                    if (audioService != null
                            && playlist != null) {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        // Before pausing, the service is told to start from index 0 without
                        // autoplay.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio264976.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_STOP_MUSIC_TRACK:
                    if (audioService != null
                            && playlist != null) {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio264976.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                // For the current track of this playlist, the service seeks to 0 and the cached
                // progress is zeroed. For any other row, only the cached progress is zeroed, which
                // needs the cache service. The list is redrawn when either case applied.
                case MENU_GROUP_RESET_MUSIC_TRACK:
                    if (audioService != null
                            && playlist != null) {
                        // This single flag combines "this list is playing" with "this row is its
                        // current track".
                        boolean isCurrentPlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        boolean refresh = false;
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            refresh = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            // The uri comes from the playlist by index, so the reset applies to
                            // that track's cache entry.
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            // Refresh the entire list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Only the item is stored here. Showing the busy dialog makes onPrepareDialog pick
                // the item up and start the matching task.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates the track info dialog and the busy dialog shown while getting the track info.
     *
     * @param id The ID of the dialog to create.
     * @return The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog is inflated once; trackInfoView is kept so onPrepareDialog and
        // onSaveInstanceState can reach its child views. Both OK and cancel clear
        // showingTrackInfo, which stops onSaveInstanceState from restoring the dialog.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent, because the alert dialog supplies its own
                // container.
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate spinner stays up until showTrackInfo or the task's listeners remove
            // it.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Cancelling cancels the task and removes the dialog, so the next showDialog
                // builds a fresh one and onPrepareDialog starts a new task. A cancel with no task
                // running does none of this.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the track info task, if any
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Fills in the track info dialog, or starts getting the track info for the busy dialog.
     *
     * @param id     The ID of the dialog.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each show fills the info dialog from the trackInfo* fields, or starts the fetch for the
        // busy dialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Set the information, if we have it
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty or missing title shows the "no title" text instead of a blank line.
                    TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txt != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            txt.setText(trackInfoTitle);
                        } else {
                            txt.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist info
                    View titleView = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section below (artist, album, year, stream status, description) hides
                    // its heading, divider and text together when its value is null or empty, and
                    // shows all three with the text otherwise.
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // With artist empty, as showTrackInfo always leaves it, this section stays
                    // hidden.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }

                    // Album info
                    titleView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }

                    // Year info
                    titleView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }

                    // Hide the shoutcast data view if we don't have any data
                    titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }

                    // Description
                    titleView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The saved scroll position is restored only when a description is
                            // shown.
                            if (scrollview != null) {
                                // Posted so the scroll runs after the dialog has laid out;
                                // scrolling earlier would be clamped to the unmeasured content.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Picks a fetch by item kind: online metadata for live streams, a file read for
            // assets, and a uri-based read for other items; each path ends in showTrackInfo or an
            // error task.
            case DIALOG_GETTING_TRACK_INFO:
                // Start a task to get the info for the selected track
                final AudioItem infoItem = trackInfoItem;
                // Without a stored item, for example after a restore with none saved, the error
                // task is posted instead.
                if (infoItem != null) {
                    // Live streams are queried online only when their uri differs from
                    // lastBadHtml; otherwise showTrackInfo runs at once with the empty result and
                    // shows basic info.
                    if (infoItem.type.isLiveStream()) {
                        // On this path the task is assigned to trackInfoTask before execute, so a
                        // cancel from the busy dialog can reach it.
                        if (isNewBadHtml(infoItem.uri)) {
                            // Get the stream's metadata
                            trackInfoItem = infoItem;
                            OnlineMetadataTask.LoadListener listener = new Audio264976MetadataListener(this, infoItem);
                            OnlineMetadataTask task = new OnlineMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{infoItem.uri});
                        } else {
                            // Display basic info
                            showTrackInfo(infoItem, AudioResult.empty());
                        }
                    } else {
                        // Stored again so onSaveInstanceState keeps the request while the task
                        // runs.
                        trackInfoItem = infoItem;
                        TrackInfoListener listener = new Audio264976TrackInfoListener(this, infoItem);
                        // Asset items are opened through the asset manager; every other item is
                        // read by its uri string.
                        if (infoItem.isAsset()) {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String trackFilename = infoItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // The folder is prefixed when set and non-empty. Example: folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3"; no folder gives
                                // "a.mp3".
                                String assetPath = audioFolder != null && !"".equals(audioFolder)
                                        ? audioFolder + "/" + trackFilename : trackFilename;
                                // openFd throws IOException for a missing asset, and also for an
                                // asset that is stored compressed.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // On failure the request is dropped, and the item's basic info is
                                // shown through a posted task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio264976ShowInfoTask(this, infoItem));
                                }
                            }
                        } else {
                            // The uri is passed as a string and the task reads it.
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{infoItem.uri});
                        }
                    }
                } else if (mainHandler != null) {
                    // Posted so the error is shown after the dialog has finished preparing.
                    mainHandler.post(new Audio264976ErrorTask(this));
                }
                break;
        }
    }

    /**
     * Writes everything onCreate reads back: the pending info request, the dialog state and
     * scroll, the info texts, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the item only if we have an active track info request
        if (trackInfoItem != null) {
            // Present only while a request runs; onCreate treats its presence as a reason to keep
            // the saved playlist file.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Store the last HTML document with invalid results
        outState.putString("LastBad7Html", lastBadHtml);

        // Store whether we're showing the track info popup, and its scroll position
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog, so a hidden dialog keeps its last stored value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the pending refresh spinner status
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        // Need refresh action?
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Playlist expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Receivers are unregistered between onStop and onStart, so on return the manager's status is
     * read instead of waiting for a broadcast. EXPANDED asks for a new expansion; SAVED loads the
     * file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A playlist built directly from resources needs none of this.
        if (playlistExpandable) {
            AdManager.refresh();
            // Any other status leaves the current playlist in place.
            PlaylistStatus status = Audio264976_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player once, registers the three receivers once each, then syncs the controls with
     * whatever service is known; until the connection arrives, updateSeekBar disables the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the default player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceStarted) {
            // serviceStarted prevents a second bindService while the first connection is still
            // pending; onStop resets both flags.
            serviceStarted = true;
            // Binding with the START action and BIND_AUTO_CREATE creates the service if it does
            // not exist yet.
            Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Attach broadcast receivers
        if (audioReceiver == null) {
            // Covers state, now-playing text, position, track change and error broadcasts from the
            // player service.
            IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");
            // The default category is added because these filters match intents that carry it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Set up the UI components based on the service's state
        updateSeekBar();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds, unregisters the receivers and drops the cached views; onStart and the next
     * lookups rebuild them.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist so the next time we don't have to recreate it
        if (playlistExpandable && !Audio264976_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is busy, so two writes of the same file cannot overlap.
            savePlaylistFile();
        }

        // Cancelling with interrupt keeps the sync from running on after the screen is gone.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound, which
        // is why both flags guard it and are reset together.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Detach receivers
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

        // Clear views
        trackTitleView = null;
        // Setting the seek bar to null also ends the progress updater loop at its next run, since
        // it checks for null.
        seekBar = null;

        // Stop blinking; onServiceConnected starts it again after the next bind if still paused
        if (blinker != null) {
            blinker.stop();
        }

        // Stop refresh progress, if active
        hideRefreshSpinner();
    }

    /**
     * Saves the scroll position and playlist state on every pause, including before a rotation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saved here because onPause is the last callback guaranteed to run before the process can
        // be killed.
        savePreferences();
        retainingConfig = false;
    }

    /**
     * Marks a retained configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Show the refresh progress spinner, or remember to show it once the refresh menu item exists.
     */
    private void showRefreshSpinner() {
        // Expands the refresh item's action view into a spinner. If the menu does not exist yet,
        // only the flag is set and onCreateOptionsMenu shows it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // It'll happen when we re-create the options menu
            refreshSpinning = true;
        }
    }

    /**
     * Hide the refresh progress spinner.
     */
    private void hideRefreshSpinner() {
        // The flag is cleared even without a menu, so a later menu creation does not show a stale
        // spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the manager to load the saved playlist file, with a maximum age that it applies itself.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Load the playlist
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.action.LOAD",
                null, this, Audio264976_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264976_playlist.json");
        // onCreate passes 0 or one day, and onRestart passes one day.
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Inflates the options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return Whether the menu is to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows Share as an always-visible action with its icon, or removes it. The refresh item
        // is kept only when a refresh action is needed, and refreshMenuItem is cleared otherwise
        // so the spinner calls become no-ops.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Should we show the Share item on the action bar, or remove it?
        if (showShareAction) {
            // When the layout's menu has no share item, nothing changes.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only if it's needed
        if (needRefreshAction) {
            // A spinner requested before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            // Removing the item and clearing the field together keep the spinner methods from
            // touching a detached item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles an options menu item selection.
     *
     * @param item The menu item that was selected.
     * @return True if the selection was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, and shuffle items, also reach the base class, which may handle
        // them in turn.
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Saves the scroll position first so refreshList can restore it once the expanded list
            // arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Builds the share text from the service's now-playing text and the uri of a remote
            // current item; if the service has no track, it uses describeItem on the playlist's
            // current item, and the app-name text when both are empty. Example: now-playing "Talk"
            // and a remote item give the listening_to text for "Talk", a space, then the uri.
            case R.id.share:
                String itemDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Get the current track's description
                    String trackTitle = audioService.getNowPlayingText();
                    // The "no track" text is not shared as a title.
                    if (trackTitle != null
                            && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        itemDescription = getString(R.string.listening_to, trackTitle);
                    }
                    // For a remote item, the uri is appended even when no title text was found.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (itemDescription.length() > 0) {
                            itemDescription += " ";
                        }
                        itemDescription += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the playlist has a current index.
                    itemDescription = describeItem(playlist.getCurrentItem());
                }
                // App name fallback, so the share never sends empty text.
                if (itemDescription.length() == 0) {
                    itemDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
                }

                // Launch the share activity
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items act only with a playlist, unlike the shuffle items.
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
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio items that match the saved modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set radio for shuffle mode
        MenuItem item2 = menu.findItem(R.id.shuffle_mode);
        if (item2 != null) {
            SubMenu subMenu = item2.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                item2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        // Set radio for repeat mode
        item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            SubMenu subMenu = item2.getSubMenu();
            if (subMenu != null) {
                // Defaults to the "off" item when the mode matches no case.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
                item2 = subMenu.findItem(itemId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Parks a playlist with the path, source, modes and owner in the manager's static slot, and
     * sends the resource array ids and file name in the intent; it then shows the spinner until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist from the resources and save it
        Intent expandIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio264976_PlaylistManager.class);
        // The path matches the one used in onCreate, so both build paths agree on the playlist's
        // identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio264976/playlist_747250_245788_264976";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The slot is filled before startService so the manager finds it when the intent is
        // handled.
        Audio264976_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264976_track_files);
        expandIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264976_track_titles);
        expandIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264976_track_descriptions);
        expandIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264976_track_types);
        expandIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264976_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save again.
        expandIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the menu is not ready yet, the spinner appears once onCreateOptionsMenu runs.
        showRefreshSpinner();
    }

    /**
     * Syncs the cache state of the playlist's tracks with the player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Audio264976 activity;

        /**
         * Walks every playlist item and reconciles the cache service's records with the files and
         * the player. It returns whether any record changed, so onPostExecute can redraw, and
         * cancellation is checked before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAvailable();
                if (activity.audioService != null) {
                    // The current track matters only when the service plays this playlist;
                    // otherwise playing is false and no record is set to a playing state.
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list plays, the placeholder item is used only together with
                    // playing, which is false here.
                    AudioItem currentTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    updated = false;
                    // With n items the loop runs at most n times and stops early after cancel.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem != null) {
                            String nextFilename = nextItem.uri;
                            // Are we playing this file?
                            boolean currentTrackFile = nextItem.isSameTrack(currentTrack);
                            // Only items the cache service already knows are checked against the
                            // disk, or queued or stopped.
                            if (activity.audioCacheService.contains(nextFilename)) {
                                CacheItem info = activity.audioCacheService.getItem(nextFilename);
                                // Unmark downloads whose files are gone
                                if (info.cached && !(cacheEnabled && activity.cacheFileExists(nextFilename))) {
                                    // A record marked cached is unmarked when caching is
                                    // unavailable or its file is gone.
                                    activity.audioCacheService.setCached(nextFilename, false);
                                    updated = true;
                                }
                                CacheItem.CacheState state = info.state;
                                // Queued, downloadable, non-live items get a download request
                                // without autoplay; this does not count as a change.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (nextItem.isDownloadable() && !nextItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(nextItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !currentTrackFile)) {
                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not current is reset to STOPPED.
                                    activity.audioCacheService.setStatus(nextFilename, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as it
                            // is.
                            if (playing && currentTrackFile) {
                                // Update the cache state to match the player's
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(nextFilename, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(nextFilename, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(nextFilename, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the missing-file check runs.
                    int n = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem != null) {
                            String nextFilename = nextItem.uri;
                            // Unmark downloads whose files are gone
                            if (activity.audioCacheService.contains(nextFilename)
                                    && activity.audioCacheService.getItem(nextFilename).cached
                                    && !(cacheEnabled && activity.cacheFileExists(nextFilename))) {
                                activity.audioCacheService.setCached(nextFilename, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                updated = false;
            }
            // Returned boxed because the task's result type is Object.
            return new Boolean(updated);
        }

        /**
         * Runs on the UI thread and redraws the list only if the task was not cancelled, something
         * changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean status = (Boolean) result;
            // The cast and unboxing rely on doInBackground returning a non-null Boolean.
            if (!isCancelled() && status && activity.recyclerView != null) {
                // Refresh the entire list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts, and
     * unregistered in onStop.
     */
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
     * LOADED and EXPANDED install the manager's playlist, with the saved modes, in the field, the
     * service, the list and the icons. NOT_LOADED falls back to expanding, and an ERROR broadcast
     * with ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is computed before the field is replaced, because it compares the
            // service's list with the old playlist.
            if ("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when a service exists and either holds no playlist or holds one matching
                // the old list. Example: a service playing another screen's list gives false, and
                // only updateServicePlaylist may then touch it.
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the result through its static slot; a null slot leaves
                // everything unchanged.
                Playlist pl = Audio264976_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already points at the new playlist when it is passed here.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving after a load rewrites the file with the current modes.
                    savePlaylistFile();
                    // Direct hand-over for a service that held nothing or this screen's old list,
                    // even when updateServicePlaylist returned early.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the blinking time display
                    // resumes.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable file triggers a fresh expansion from resources, and that
                // shows the spinner.
                expandPlaylist();
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a load, done before the field is replaced.
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio264976_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the slot was empty, so the spinner never stays up after an
                // expansion.
                hideRefreshSpinner();
            } else if (!"com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvirel.ustadzzainabukautsar.offline.Audio264976.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; SAVED and TRACK_CHANGED-like broadcasts are
                // ignored.
                String status = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status string that is not a PlaylistStatus name makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

    /**
     * Receives the player service's broadcasts and updates the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every update here is gated on the service playing this playlist, so broadcasts about
         * another list leave this screen's controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked for every action, so even an error for another list does not change the
            // title here.
            if (isPlayingPlaylist()) {
                if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                    intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    // The state extra must be present and must be a PlaybackState name; a null or
                    // unknown string makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing already shows pause, and the position is reset to the
                            // start.
                            updatePlayPauseVisibility(true);

                            // Stop blinking
                            if (blinker != null && currentTimeView != null) {
                                // The view is made visible after stopping, since the blinker may
                                // have stopped on a hidden phase.
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // The seek bar may be null after onStop, so it is re-found before the
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the title unless it's the "No Track" text
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // The title is cleared except when it already shows the "no track"
                                // text.
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts the one-second updater, which stopped on its
                            // own during the pause.
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            // Stop blinking
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Play shows again and the time starts blinking.
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track playback state, so every state change redraws the whole
                    // list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra moves the bar to 0.
                        int pos = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newTitle = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the "no track" text. A stopped service blanks
                    // any new title unless the title already shows "no track".
                    if (newTitle != null && newTitle.length() != 0) {
                        // While stopped, clear the title unless it's the "No Track" text
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    } else {
                        // Used for both a null and an empty extra.
                        newTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(newTitle);
                } else if (!"com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; without a message the title stays as
                    // it was.
                    String errorMessage = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
