/*
 * Shows one audio playlist as a RecyclerView list above a strip of play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService while a separately
 * connected AudioCacheService handles downloaded copies. The playlist is either built at once from
 * resource arrays or loaded or expanded by the playlist manager service, whose broadcasts replace
 * the local playlist and pass it on to the audio service. Seek bar, title, play/pause buttons and
 * list rows follow the service through its broadcasts and a one-second polling runnable. Shuffle
 * and repeat modes live in a named preferences file, while the list position lives in the
 * activity's own preferences. A per-track context menu offers track information dialogs filled by
 * background tasks, ringtone, notification and alarm assignment behind permission checks, sharing
 * and cache actions. onCreate builds the views and starts the playlist source, onStart binds and
 * registers the receivers, and onStop undoes both.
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
 * Audio activity
 */
@SuppressWarnings("ConstantConditions")
public class Audio264988 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    /**
     * Background pass over the playlist that brings the cache service's entries in line with files
     * on disk and, when the audio service is connected, with what it is playing. It returns true
     * when any entry changed, and only then does onPostExecute redraw the list. It reads the
     * playlist, both services and the recycler through the activity field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Source of the playlist, services and recycler used on both threads; doInBackground and
         * onPostExecute read it without a null check, so it must be set before the task runs.
         */
        Audio264988 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Collects whether any cache entry was changed; stays false when the playlist or cache
            // service is missing, so nothing is redrawn.
            boolean updatePlaylist = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Get preferences
                final boolean removeObsoleteFiles = CacheSettings.isAvailable();
                final boolean clearQueued = CacheSettings.isAvailable();

                // With the audio service connected the pass can also derive playing, streaming and
                // paused states; without it only the cached flags are reconciled.
                if (activity.audioService != null) {
                    // The service's current item only counts when the service is playing this same
                    // playlist; otherwise the empty item is the comparison target, so the
                    // current-item checks below only apply to the playlist the service is playing.
                    final boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();

                    // The loop checks isCancelled on every track, so a cancel from onStop ends the
                    // pass between tracks; whatever was gathered is returned but onPostExecute
                    // ignores it once cancelled.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        // Slots that yield no item are skipped rather than ending the pass.
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean isCurrentItem = item.isSameTrack(currentItem);

                        // Check state of cached file
                        if (activity.cacheService.contains(uri)) {
                            // getItem is only reached after contains has confirmed the uri has an
                            // entry.
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // An entry marked cached is set to not cached unless the obsolete-file
                            // option is on and its file is on disk; either change marks the list
                            // for a redraw.
                            if ((cacheItem.cached) && (!((removeObsoleteFiles) && (activity.isCachedFileExisting(uri))))) {
                                activity.cacheService.setCached(uri, false);
                                updatePlaylist = true;
                            }

                            // Queued entries are asked to download again, while playing or
                            // streaming entries that are not the service's current track of this
                            // playlist are set back to STOPPED.
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            if (clearQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Restart queued download
                                if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                    // Live streams and items that are not downloadable are never
                                    // queued again; the last argument is false here as in the
                                    // plain download menu action, where download-and-play passes
                                    // true.
                                    activity.cacheService.requestDownload(item.uri, false, false);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && ((!isCurrentPlaylist) || (!isCurrentItem))) {
                                // Cannot be playing anymore, so set state to stopped
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                // Re-requesting a queued download does not set the flag, but this
                                // STOPPED reset does, because the row's state changes.
                                updatePlaylist = true;
                            }
                        }

                        // For the service's current track the live service state wins: playing
                        // becomes STREAMING or PLAYING and paused becomes PAUSED; a stopped
                        // service leaves the entry as it is.
                        if ((isCurrentPlaylist) && (isCurrentItem)) {
                            // Get audio service's state for current item
                            if (activity.audioService.isPlaying()) {
                                // Streaming is told apart from local playback so the row can show
                                // which source is in use.
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    updatePlaylist = true;
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    updatePlaylist = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updatePlaylist = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service: no track can be known to be playing, so only the cached
                    // flag is checked for each item.
                    final int trackCount = activity.playlist.size();

                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if ((activity.cacheService.contains(uri)) && (activity.cacheService.getItem(uri).cached)
                                    && (!((removeObsoleteFiles) && (activity.isCachedFileExisting(uri))))) {
                                activity.cacheService.setCached(uri, false);
                                updatePlaylist = true;
                            }
                        }
                    }
                }
            }

            // True means at least one entry changed state or cached flag during this pass.
            return updatePlaylist;
        }

        @Override
        protected final void onPostExecute(Boolean updatePlaylist) {
            // The redraw is skipped when the task was cancelled, nothing changed, or the list view
            // is gone.
            if ((!isCancelled()) && (updatePlaylist) && (activity.recycler != null)) {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no clean-up: any result is discarded and onPostExecute is not called
         * after a cancel.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId and the share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    int themeId = -1;

    /**
     * Named preferences file that keeps the shuffle and repeat modes; the list position and track
     * index go to the activity's own getPreferences store instead.
     */
    private final static String PREFS_NAME = "com.obvirel.ustadzzainabukautsar.offline.AudioActivity";
    /**
     * Both mode keys hold an enum name() and are read back with valueOf, so renaming an enum
     * constant breaks stored values.
     */
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * These three keys are written by savePlaylistState into getPreferences, and
     * PREF_PLAYLIST_INDEX is read again by refreshPlaylistView to scroll the list.
     */
    private static final String PREF_PLAYLIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_TRACK_INDEX = "currentTrack";
    private final static String ANALYTICS_ACTIVITY_TYPE_NAME = "Audio";
    /**
     * Request codes for WRITE_EXTERNAL_STORAGE; the code travels through requestPermissions and
     * comes back to onRequestPermissionsResult to pick the ringtone type, and -1 marks that
     * nothing is pending.
     */
    private final static int PERMISSION_REQUEST_DEFAULT = -1;
    private final static int PERMISSION_REQUEST_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission
     * and checked in onActivityResult.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;
    /**
     * -1 means no pending request; the other three are the RingtoneManager types passed to
     * SetRingtoneService, and getRingtoneTypeName throws for any other value.
     */
    private final static int RINGTONE_TYPE_DEFAULT = -1;
    private final static int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private final static int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private final static int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    /**
     * Marker meaning no color was supplied, so applyThemeColors falls back to the toolbar theme;
     * as an ARGB int this equals 0xFFFFFFFF, so an opaque white passed in is treated the same way.
     */
    private final static int NO_COLOR = -1;
    /**
     * 86,400,000 ms, one day, passed as the maximum age when loading the saved playlist; onCreate
     * passes 0 instead when a track info dialog is being restored.
     */
    private final static long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    private final static String STATUS_EMPTY = "";
    /**
     * Intent actions, extras and broadcast names shared with the audio, cache, ringtone and
     * playlist services; the receivers only see broadcasts whose action equals one of these
     * strings, so both sides must use the same values.
     */
    private static final String EXTRA_TRACK_INDEX = "com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.obvirel.ustadzzainabukautsar.offline.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY";
    private static final String ACTION_AUDIO_START = "com.obvirel.ustadzzainabukautsar.offline.audio.action.START";
    private static final String ACTION_CACHE_DOWNLOAD = "com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE";
    private static final String BCAST_STATE_CHANGED = "com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED";
    private static final String BCAST_NOW_PLAYING_TEXT_CHANGED = "com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BCAST_POSITION_CHANGED = "com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED";
    private static final String BCAST_TRACK_CHANGED = "com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED";
    private static final String BCAST_AUDIO_ERROR = "com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR";
    private static final String BCAST_RINGTONE_SET = "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET";
    private static final String BCAST_RINGTONE_ERROR = "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Pending permission flow: the request code and the value stored with it outlive the
     * permission dialogs, system prompt and settings screen, and every outcome resets both to
     * their defaults.
     */
    private int permissionRequestCode = PERMISSION_REQUEST_DEFAULT;
    /**
     * Despite its name it holds the playlist position of the track chosen in the context menu,
     * since callers pass the menu item id here and setItemAs reads it as an index; -1 means none.
     */
    private int pendingRingtoneType = RINGTONE_TYPE_DEFAULT;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    private int themeTextColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback, bindRequested as soon as bindService is
     * called; together they stop onStart from binding twice and tell onStop that unbindService is
     * needed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which context menu entries are added and handled, and whether the share
     * action is kept in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private static boolean firstRun = true;
    /**
     * Refresh menu item whose expanded action view shows progress; it is null until
     * onCreateOptionsMenu runs and also when no refresh action is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu replays it, and
     * it is saved in instance state so it survives recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh item is kept in the menu; onCreate sets it for expandable playlists and
     * it is saved in instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and
     * onCreate passes a maximum age of 0 when it was saved as true.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so onSaveInstanceState
     * can save it and the receiver can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Whether the playlist comes from the manager service rather than being built at once; decides
     * whether onStop saves, onRestart reloads and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts playback at index 0 and then
     * clears it; onCreate resets it to false.
     */
    private boolean restorePending;
    /**
     * Created while the activity is constructed on the main thread, so work posted here runs on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private CacheSession cacheHandle;
    private AudioCacheService cacheService;
    /**
     * Context menu group ids; each group names an action while the item id carries the track
     * position, which is how onContextItemSelected knows both.
     */
    private final static int MENU_CONTEXTGROUPID_RINGTONE = 1;
    private final static int MENU_CONTEXTGROUPID_NOTIFICATION = 2;
    private final static int MENU_CONTEXTGROUPID_ALARM = 3;
    private final static int MENU_CONTEXTGROUPID_SHARE = 4;
    private final static int MENU_CONTEXTGROUPID_TRACK_INFO = 6;
    private final static int MENU_CONTEXTGROUPID_PLAY = 14;
    private final static int MENU_CONTEXTGROUPID_STREAMING_PLAYBACK_RESUME = 16;
    private final static int MENU_CONTEXTGROUPID_STREAMING_PLAYBACK_STOP = 17;
    private final static int MENU_CONTEXTGROUPID_STREAMING_PLAYBACK_RESTART = 18;
    private final static int MENU_CONTEXTGROUPID_CACHE_ITEMREMOVE_PLAYLIST = 13;
    private final static int MENU_CONTEXTGROUPID_CACHE_PLAYCACHED = 15;
    private final static int MENU_CONTEXTGROUPID_CACHE_ITEMREMOVE_PHONE = 19;
    private final static int MENU_CONTEXTGROUPID_CACHE_STARTDOWNLOADANDPLAY = 11;
    private final static int MENU_CONTEXTGROUPID_CACHE_STARTDOWNLOAD = 12;
    /**
     * Instance-state keys for the track info dialog, the now-playing text and the refresh and
     * expansion flags, written in onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_STATUS = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private final static String STATE_REFRESH = "StartProgressWhenActionReady";
    private final static String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Contents of the track info dialog, filled by showTrackInfo or restored from instance state
     * and read by onPrepareDialog; empty or null values hide their section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Ids for the showDialog API: GETTRACKINFO is the progress dialog during which the info is
     * fetched, TRACK_INFO the dialog with the result.
     */
    private static final int DIALOG_GETTRACKINFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track whose information is being fetched; saved as a Parcelable so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata or file-info task, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * A stream URL compared by isNewBadHtml; when a live stream's uri equals it, onPrepareDialog
     * shows basic information instead of starting an online fetch. Volatile so a write from
     * another thread is seen at once.
     */
    volatile String lastBadHtml;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotationValue = -1;

    /**
     * Handler for blinking indicator
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until the current-time view has been found, so early ticks are
            // harmless.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after applying the current value so the next tick does the opposite.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handler for updating seek bar while playing
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            int value;
            if (audioService != null) {
                if (seekBar != null) {
                    value = audioService.getPosition();
                    // -1 means the service has no position yet, and the time text then reads 0:00.
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                    else {
                        seekBar.setProgress(value);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000); // Update every second
                    }
                }
            }
        }
    };

    /**
     * Receives the bound AudioService and reconciles playlists: if the service already plays a
     * matching non-empty playlist the activity adopts the service's instance, otherwise it hands
     * its own playlist over. The seek bar, blinker and mode indicators are then brought up to
     * date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Expects the binder to be a ServiceBinder whose serviceRef yields the AudioService;
            // any other binder throws ClassCastException here.
            audioService = (AudioService) (((ServiceBinder) binder).serviceRef.get());
            serviceBound = true;

            // The seek bar is refreshed now because onStart called updateSeekBar before a service
            // was connected and so left it disabled.
            updateSeekBar();

            // Starts blinking at once when the activity reattaches to a service that is already
            // paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (Audio264988.this.playlist != null) {
                if ((audioService != null)) {
                    // Get the playlist from the AudioService
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        // Adopting the service's instance shows the current index and state the
                        // service is using; a non-matching playlist on the service is left
                        // untouched.
                        if (playlist.matches(servicePlaylist)) {
                            // Change local playlist to the playlist used by audio service
                            playlist = servicePlaylist;
                            // Every hand-off of a playlist to the service in this class sets
                            // startIndex to 0 and autoplay to false in the same way.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Refresh view
                            final TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // Audio service doesn't (yet) have a valid playlist, so set the
                        // local playlist to the audio service.
                        audioService.setPlaylist(Audio264988.this.playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A pending restore starts playback at index 0 once the service is there, and
                    // is cleared so it runs only once.
                    if (restorePending) {
                        playTrackAt(0);
                        restorePending = false;
                    }
                }
            }

            // Indicators are redrawn because the modes may fall back to the playlist or service
            // values when preferences give none.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; onStop still unbinds when bindRequested is set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection;

    {
        // Instance initializer that builds the cache connection; once connected it keeps the
        // AudioCacheService and asks it to use this activity's own cache data file.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) (((ServiceBinder) binder).serviceRef.get());
                cacheBound = true;

                // The file name is tied to this activity, so each audio activity keeps its own
                // cache records.
                cacheService.requestCacheFile("Audio264988_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // The cache handle is dropped together with the bound flag when the service goes
                // away.
                cacheHandle = null;
            }
        };
    }

    private boolean cacheBound;

    /**
     * Title and type reported to the base activity's analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264988_activity_title);
    }

    /**
     * Lowercases the type name and adds a suffix, so "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE_NAME.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE_NAME;
    }

    /**
     * Sets the text color (given, or taken from the toolbar theme when NO_COLOR) and an accent
     * color dimmed from it, then tints the controls. The buttons, title and times get the text
     * color; the shuffle and repeat indicators get the accent color, which the indicator updaters
     * use for the off state. Called from onCreate with NO_COLOR and from onToolbarSwatchReady.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == NO_COLOR) {
            // A result of 0 means the toolbar_theme attribute did not resolve, and the text color
            // then keeps its previous value.
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeTextColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
            }
        }
        else {
            themeTextColor = textColor;
        }

        // The accent color defaults to the text color
        themeAccentColor = themeTextColor;

        // When the theme does not resolve the accent stays equal to the text color, so on and off
        // indicators then look the same.
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeAccentColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, theme), themeTextColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and alpha but paints it entirely in the given color.
            playButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView nowPlayingTextView = (TextView) findViewById(R.id.track_title);
        if (nowPlayingTextView != null) {
            nowPlayingTextView.setTextColor(themeTextColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeTextColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Both indicators start in the accent color; the updaters switch them to the text
            // color when their mode is on.
            shuffleIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeTextColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Saved state is read in onCreate instead, so nothing extra happens here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Maps a RingtoneManager type to its localized label for the toast messages; for example
     * TYPE_ALARM gives the alarm_sound string, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        final String result;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    private boolean hasTelephony() {
        // Returns true when no TelephonyManager is available or the phone type is anything other
        // than PHONE_TYPE_NONE; on a device reporting PHONE_TYPE_NONE the ringtone entry is left
        // out of the menu and setItemAs refuses the ringtone type.
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        final boolean result = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install time, so only M and
        // later need the runtime check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Builds the share text for a playlist item: the title plus artist, album and year in
     * parentheses, the uri appended for remote items, or just the uri when there is no title. For
     * example title "Talk", no artist, album "Series" and no year gives "Talk (Series)". The
     * result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            final String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));

                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    // Only the parts that are present are listed, joined by ", "; a title with no
                    // artist, album or year stays bare.
                    text = title + " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }

                    text += ")";
                }
                else {
                    text = title;
                }

                // Remote items get a space and their uri after the text, so the shared message
                // carries the stream location.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // Without a title the uri is shown on its own, and a null or empty uri leaves the
                // text empty.
                final String assetFilePath = item.uri;
                if ((assetFilePath != null) && (assetFilePath.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON file, giving it the maximum
        // age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
        // second one triggers expandPlaylist.
        final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.action.LOAD", null, this, Audio264988_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264988_playlist.json");
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    @Override
    protected void onPause() {
        // The list position and track index are saved on every pause so refreshPlaylistView can
        // scroll back to them.
        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }

    private void updateSeekBar() {
        // Looked up again on each call because onStop drops the cached seek bar reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is only enabled while the service holds a playlist matching this one;
            // otherwise it is disabled and its listener and buttons are left as they were.
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the service's duration, so progress values are positions in
                    // the same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is only taken from the service when the view is not cached;
                    // playTrackAt clears that reference so the next update shows the new track's
                    // text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    value = audioService.getDuration();
                    if (value != -1) {
                        setTotalTimeText(TimeFormatter.format(value));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Polling starts only while playing; the runnable then keeps itself going each
                    // second until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call, so only one is ever attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the time text follows the thumb even when this
                        // playlist is not the service's, but seekTo is sent only when it is.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                });

                // audioService cannot be null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Finds the time view lazily and ignores the call when the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup so the text is saved even when the view is
        // missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any running fetch is cancelled and the pending item dropped so no track info is shown
        // for an activity that is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        // Dropping the reference stops later callbacks from reaching the service through this
        // activity.
        audioService = null;
    }

    /* Shows the track information */
    void showTrackInfo(final AudioItem item, final AudioResult trackInfo) {
        // The fetch counts as finished, so the task and pending item are cleared before the dialog
        // is built.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next fetch builds
                    // a new one through onCreateDialog.
                    removeDialog(DIALOG_GETTRACKINFO);

                    // AudioResult.empty() is compared by reference. Both it and null mean only the
                    // item's own title and description are shown.
                    if ((trackInfo == null) || (trackInfo == AudioResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = STATUS_EMPTY;
                    }
                    else {
                        // With metadata the title gets a blank line and the song title, for
                        // example "Radio" and "Song" give "Radio", an empty line, then "Song"; the
                        // status block lists online state, listeners, peak, maximum and bitrate
                        // one per line.
                        final String newLine = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online, zero as offline.
                        trackInfoShoutcast = (trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = STATUS_EMPTY;
                    trackInfoAlbum = STATUS_EMPTY;
                    trackInfoYear = STATUS_EMPTY;
                    trackInfoDescription = item.description;
                    // Scroll goes back to the top for a new dialog; only restored state carries
                    // another offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog builds the dialog through onCreateDialog the first time and fills
                    // it through onPrepareDialog every time.
                    Audio264988.this.showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null url that differs from lastBadHtml; a null url gives false.
        return (url != null) && (!url.equals(lastBadHtml));
    }

    private boolean isCachedFileExisting(String uri) {
        // False when the cache service is not connected or the uri is null or empty; otherwise
        // checks that the path the cache service gives for the uri exists on disk.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(cacheService.getPath(uri)).exists());
    }

    /**
     * Second step of setting a track as a sound: stores the request code and track position, then
     * acts at once if WRITE_EXTERNAL_STORAGE is granted, or else shows a rationale dialog or asks
     * directly. The grant comes back in onRequestPermissionsResult using the same code, so the
     * stored values must survive until then.
     */
    private void setAudioWithPermission(int permissionRequestCode, int ringtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = ringtoneType;

        final int stp = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (stp != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog is only shown when Android says the user refused before;
                // cancelling or declining it clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is passed on so onRequestPermissionsResult can
                                // tell which sound type was asked for.
                                ActivityCompat.requestPermissions(Audio264988.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio264988.this.permissionRequestCode);
                                break;
                            default:
                                Audio264988.this.permissionRequestCode = PERMISSION_REQUEST_DEFAULT;
                                Audio264988.this.pendingRingtoneType = RINGTONE_TYPE_DEFAULT;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio264988.this.permissionRequestCode = PERMISSION_REQUEST_DEFAULT;
                        Audio264988.this.pendingRingtoneType = RINGTONE_TYPE_DEFAULT;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
            }
        }
        else {
            // Permission already granted: the code picks the RingtoneManager type and the stored
            // position the track, then both are reset.
            switch (permissionRequestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setItemAs(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setItemAs(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setItemAs(pendingRingtoneType, RINGTONE_TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = PERMISSION_REQUEST_DEFAULT;
            this.pendingRingtoneType = RINGTONE_TYPE_DEFAULT;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAs(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAs(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAs(pendingRingtoneType, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = PERMISSION_REQUEST_DEFAULT;
        pendingRingtoneType = RINGTONE_TYPE_DEFAULT;
    }

    /**
     * Shows a rationale and, on OK, opens the system write-settings page for this package; the
     * stored code and position wait for onActivityResult, and declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int ringtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = ringtoneType;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings page for this application directly.
                        intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        Audio264988.this.permissionRequestCode = PERMISSION_REQUEST_DEFAULT;
                        Audio264988.this.pendingRingtoneType = RINGTONE_TYPE_DEFAULT;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio264988.this.permissionRequestCode = PERMISSION_REQUEST_DEFAULT;
                Audio264988.this.pendingRingtoneType = RINGTONE_TYPE_DEFAULT;
            }
        });
    }

    /**
     * After the write-settings page, continues to the storage permission step only if writing is
     * now allowed and a request is still pending; otherwise the pending values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != PERMISSION_REQUEST_DEFAULT) && (pendingRingtoneType != RINGTONE_TYPE_DEFAULT)) {
                    setAudioWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            }
            else {
                permissionRequestCode = PERMISSION_REQUEST_DEFAULT;
                pendingRingtoneType = RINGTONE_TYPE_DEFAULT;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by button id; back or
        // touching outside reaches the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Despite the parameter name, contextMenuItemIndex is a playlist position. Refuses with a
     * toast when storage is not mounted, there is no playlist or item, the item is a live stream,
     * or a ringtone is asked for without telephony; otherwise it starts SetRingtoneService with
     * the item, the playlist folder and the type, whose result comes back as a broadcast.
     */
    private void setItemAs(int contextMenuItemIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(contextMenuItemIndex)) ? playlist.getItem(contextMenuItemIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // allowed without one.
                        if ((!hasTelephony()) && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(EXTRA_AUDIO_ITEM, item);
                            intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        final int contextMenuItemIndex = item.getItemId();
        if (contextMenuItemIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_CONTEXTGROUPID_RINGTONE:
                    // **** Manage ringtone menu ****
                    if (ringtoneMenuEnabled) {
                        // Without write-settings access the settings page is opened first and the
                        // storage permission step follows in onActivityResult.
                        if (canWriteSettings()) {
                            setAudioWithPermission(PERMISSION_REQUEST_RINGTONE, contextMenuItemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, contextMenuItemIndex);
                        }
                    }
                    break;
                case MENU_CONTEXTGROUPID_NOTIFICATION:
                    // **** Manage notification menu ****
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(PERMISSION_REQUEST_NOTIFICATION, contextMenuItemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, contextMenuItemIndex);
                        }
                    }
                    break;
                case MENU_CONTEXTGROUPID_ALARM:
                    // **** Manage alarm menu ****
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(PERMISSION_REQUEST_ALARM, contextMenuItemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, contextMenuItemIndex);
                        }
                    }
                    break;
                case MENU_CONTEXTGROUPID_SHARE:
                    // **** Manage share menu ****
                    if (shareMenuEnabled) {
                        String text = null;
                        Intent i = null;

                        if (playlist != null) {
                            AudioItem aItem = playlist.getItem(contextMenuItemIndex);

                            if (aItem != null) {
                                // Uses the same text format as the now-playing share, with the app
                                // name as a fallback.
                                text = buildNowPlayingText(aItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case MENU_CONTEXTGROUPID_TRACK_INFO:
                    // Get track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTRACKINFO);
                        }
                    }
                    break;
                case MENU_CONTEXTGROUPID_STREAMING_PLAYBACK_RESUME: {
                    // Resume playback
                    if ((audioService != null) && (playlist != null)) {
                        // Resume and stop only act when the service plays this playlist and the
                        // chosen row is its current track; for any other row nothing happens.
                        boolean retainResumePosition = playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(contextMenuItemIndex));
                        if (retainResumePosition) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
                case MENU_CONTEXTGROUPID_STREAMING_PLAYBACK_STOP: {
                    // Stop playback of streaming item
                    if ((audioService != null) && (playlist != null)) {
                        boolean retainResumePosition = playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(contextMenuItemIndex));
                        if (retainResumePosition) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
                case MENU_CONTEXTGROUPID_STREAMING_PLAYBACK_RESTART: {
                    // Restart playback from the beginning
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateList;
                        // For the current track the service seeks to 0 and the stored resume
                        // position is cleared; for another track only the stored position is
                        // cleared, and only when the cache service is connected.
                        boolean resetResumePosition = playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(contextMenuItemIndex));
                        if (resetResumePosition) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Reset the cached resume position, if available
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(contextMenuItemIndex), 0);
                            }
                            updateList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(contextMenuItemIndex), 0);
                            updateList = true;
                        }
                        else {
                            updateList = false;
                        }

                        if (updateList) {
                            // The list is redrawn so rows show the reset progress.
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case MENU_CONTEXTGROUPID_PLAY: {
                    // Play index
                    playTrackAt(contextMenuItemIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case MENU_CONTEXTGROUPID_CACHE_PLAYCACHED: {
                    // Play item from cache
                    playTrackAt(contextMenuItemIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case MENU_CONTEXTGROUPID_CACHE_ITEMREMOVE_PHONE: {
                    // Delete the cached file of the playlist item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                        if (audioItem != null) {
                            // Uses the connected cache service when there is one, otherwise sends
                            // ACTION_CACHE_DELETE with the uri, which starts the service to do the
                            // work.
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            }
                            else {
                                final Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case MENU_CONTEXTGROUPID_CACHE_ITEMREMOVE_PLAYLIST: {
                    // Remove the playlist item from the cache
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case MENU_CONTEXTGROUPID_CACHE_STARTDOWNLOAD: {
                    // Start download of playlist item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                        // Only downloadable items that are not live streams can be cached; the two
                        // download actions differ only in the autoplay flag.
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, false);
                            }
                            else {
                                final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case MENU_CONTEXTGROUPID_CACHE_STARTDOWNLOADANDPLAY: {
                    // Start download of playlist item and play the item once downloaded
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onStart() {
        // Rereads the player type, binds AudioService, registers the three receivers and refreshes
        // the seek bar. The binding is asynchronous, so the seek bar stays disabled until
        // onServiceConnected calls updateSeekBar again.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);

            // BIND_AUTO_CREATE creates the service if it is not running, so this activity can
            // start it.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only once; onStop unregisters and nulls it, so registrations
        // stay paired with onStop.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(BCAST_STATE_CHANGED);
            intentFilter.addAction(BCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BCAST_POSITION_CHANGED);
            intentFilter.addAction(BCAST_TRACK_CHANGED);
            intentFilter.addAction(BCAST_AUDIO_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(BCAST_RINGTONE_SET);
            intentFilter.addAction(BCAST_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is busy saving or expanding, then
        // cancels the cache pass, unbinds, unregisters everything onStart registered, and drops
        // cached views so they are found again later.
        super.onStop();

        if (playlistExpandable && !Audio264988_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinding is needed as soon as bindService was called, even if the connection never
            // arrived.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The title view and seek bar are looked up again after restart because the layout may
        // have changed.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    private void savePlaylistState() {
        // Save position in playlist and track index
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREF_PLAYLIST_INDEX, pos);

                    if (playlist != null) {
                        ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item into its progress view, or records the request for
     * onCreateOptionsMenu when the menu is not built yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the progress view and drops any pending request, so a later menu build does not
     * show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use with this activity as click and context menu listener,
        // otherwise gives the existing adapter the current playlist; then scrolls to the saved row
        // and runs a pending restore.
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                // Specify an adapter
                recycler.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264988));
            }
            else {
                final TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to saved list index
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstItemPos = prefs.getInt(PREF_PLAYLIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstItemPos);
                }
            }

            // Check if any track should be restored
            if ((restorePending) && (playlist != null) && (audioService != null)) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                // A pending restore only starts playback when the service is stopped, or paused on
                // a different playlist, so a paused track of this playlist is not restarted.
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
                    playTrackAt(0);
                }

                restorePending = false;
            }
        }
    }

    /**
     * Despite its name, true whenever both exist and the service's playlist matches this one,
     * whatever the playback state; most UI updates use it to decide whether service events belong
     * to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when the service plays and holds
        // this playlist.
        boolean palyingListItem = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (palyingListItem) {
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
            if (palyingListItem) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the playlist to a file.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.action.SAVE", null, this, Audio264988_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264988_playlist.json");
        Audio264988_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Carries the current track and player state over to the given playlist and hands it to the audio service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With a service playlist that is a different instance from the local one, a new playlist
        // that does not match it is not handed over at all.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();

                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // When the service playlist's current slot does not hold the service's current
                    // item, the item is looked up in the new playlist, first as an item and then
                    // by uri. For example a service on uri U with U at position 4 of the new list
                    // makes 4 the current index; -1 leaves the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Playback state is copied so the new list shows the same playing or paused state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever both are non-null and no early return happened, including when the
            // service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is checked against the "material" key by the shared
        // checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is kept in a field so showRefreshAction and hideRefreshAction can expand or
            // collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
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
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void expandPlaylist() {
        // Builds an empty playlist describing where the tracks live and which modes to use, stores
        // it in the manager, then asks the manager to expand it from the resource arrays and save
        // it afterwards. The progress view stays until a PLAYLIST_EXPANDED or ERROR broadcast
        // hides it.
        final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264988_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio264988/playlist_747250_245788_264988";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Stored before startService so the manager already has the playlist when the EXPAND
        // action arrives.
        Audio264988_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264988_track_files);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264988_track_titles);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264988_track_descriptions);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264988_track_types);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264988_playlist.json");
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                final MenuItem modeItem = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;

                switch (repeatMode) {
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

                final MenuItem modeItem = repeatMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins, with SEQUENTIAL as its default; a stored name that is not a
        // ShuffleMode constant makes valueOf throw IllegalArgumentException. The playlist, the
        // service and SEQUENTIAL are only used when the preferences give no value.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the stored name, defaulting to OFF, then the playlist, the
        // service and OFF.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Applies a shuffle mode to the local playlist, reshuffling it for SHUFFLE, and to the
     * service's playlist, then redraws the indicator, stores the mode and shows the optional
     * message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is only reshuffled when its order differs from the local
                // one after the local shuffle; without a local playlist it is always reshuffled.
                final boolean regenerateShuffleOrder = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (regenerateShuffleOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat mode goes to the service and the local playlist, then the indicator, the
        // preferences and the optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Null or empty messages are ignored; otherwise the single toast is created once and
        // reused.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onRestart() {
        // For expandable playlists this resumes from the manager's state: EXPANDED leads to a
        // fresh expansion and SAVED to loading the saved file with the one-day maximum age; other
        // states do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio264988_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play
                if (audioService != null) {
                    // Play always hands this playlist to the service and asks for its current
                    // index, 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // Pause
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                // Stop
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // Prev
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Next
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle On/Off
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat: Off/Repeat Current Track/Repeat All
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Navigate to current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                selectionHandled = true;
            }
            break;
            case R.id.refresh: {
                // Refresh playlist
                savePlaylistState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                selectionHandled = true;
            }
            break;
            case R.id.shuffle_mode_on: {
                // Shuffle mode on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                // Shuffle mode off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.repeat_mode_off: {
                // Repeat mode off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectionHandled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                // Repeat mode single
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectionHandled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                // Repeat mode all
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectionHandled = true;
                }
            }
            break;
            case R.id.share:
                String nowListening = "";

                // Build description of what is playing
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowListening = getString(R.string.listening_to, title);
                    }

                    AudioItem aItem = audioService.getCurrentItem();
                    if (aItem != null) {
                        if (aItem.isRemote()) {
                            if (nowListening.length() > 0) {
                                nowListening += " ";
                            }

                            nowListening = nowListening + aItem.uri;
                        }
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // Nothing is playing, so use the track at the current index
                        nowListening = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // When nothing could be described the share text names the app instead.
                if (nowListening.length() == 0) {
                    nowListening = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, nowListening);
                startActivity(i);

                selectionHandled = true;
                break;
            case R.id.stop:
                // Stop
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                selectionHandled = true;
                break;
            default:
                break;
        }

        return selectionHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The control strip comes from a ViewStub. NO_ID as the inflated id keeps the id from
        // the root's own layout.
        setToolbarTitle(R.string.Audio264988_activity_title);

        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            final View inflated = musicControls.inflate();
            if (inflated == null) {
                // An inflate that yields nothing hides the stub so no empty space is left.
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their listener.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        final ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // The list view is required: the next lines call it without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        boolean restoreTrack = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
            // A track info fetch or an open dialog at save time counts as a track to restore.
            restoreTrack = (pendingTrackItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_STATUS);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh progress
            startProgressPending = savedInstanceState.getBoolean(STATE_REFRESH);
            // Refresh icon needed
            needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);

            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        restorePending = false;

        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // no new request is made.
        if (!Audio264988_PlaylistManager.isLoadingOrExpanding(this)) {
            // Neither loading nor expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264988_track_types, R.array.Audio264988_track_files);

            if (playlistExpandable) {
                // Load the saved playlist; it is expanded if it could not be loaded
                needRefreshAction = true;

                // A fresh start allows a saved playlist up to one day old; restoring a track info
                // dialog loads with a maximum age of 0.
                if ((!showingTrackInfo) && (!restoreTrack)) {
                    loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                // Playlist is not expandable, so build it from the resources
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio264988/playlist_747250_245788_264988";
                final Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio264988_track_files, R.array.Audio264988_track_titles, R.array.Audio264988_track_descriptions, R.array.Audio264988_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();

                // Show playlist
                refreshPlaylistView();
            }
        }
        else {
            // Playlist is being loaded or expanded

            if (savedInstanceState == null) {
                // When starting (not restoring), determine if the playlist is expandable
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio264988_track_types, R.array.Audio264988_track_files);
            }

            // Progress is only shown for an expansion, not for a plain load.
            if (Audio264988_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null here, and the rotation stays -1 then.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        applyThemeColors(NO_COLOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_ITEM, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog and also kept in the field, so
                // both the saved state and onPrepareDialog use it.
                final int scrollY = trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, scrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_STATUS, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_REFRESH, startProgressPending);
        outState.putBoolean(STATE_REFRESH_NEEDED, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusbarColor) {
        if (toolbarColor != NO_COLOR) {
            this.toolbarColor = toolbarColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusbarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog result;
        switch (id) {
            case DIALOG_GETTRACKINFO:
                ProgressDialog gettingInfo = new ProgressDialog(Audio264988.this);
                gettingInfo.setMessage(getString(R.string.getting_track_info));
                gettingInfo.setIndeterminate(true);
                gettingInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel only cleans up when a fetch is running; the dialog is then
                        // removed so a later request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null; // Cancel dialog

                            removeDialog(DIALOG_GETTRACKINFO);
                        }
                    }
                });

                result = gettingInfo;
                break;
            case DIALOG_TRACK_INFO:
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set up Artist section
                View textHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                View headerRule = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.VISIBLE);
                    }
                    if (textText != null) {
                        textText.setText(this.trackInfoArtist);
                        textText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.GONE);
                    }
                    if (textText != null) {
                        textText.setVisibility(View.GONE);
                    }
                }

                // Set up Album section
                textHeader = this.trackInfoView.findViewById(R.id.album_heading);
                headerRule = this.trackInfoView.findViewById(R.id.album_line);
                textText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.VISIBLE);
                    }
                    if (textText != null) {
                        textText.setText(this.trackInfoAlbum);
                        textText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.GONE);
                    }
                    if (textText != null) {
                        textText.setVisibility(View.GONE);
                    }
                }

                // Set up Year section
                textHeader = this.trackInfoView.findViewById(R.id.year_heading);
                headerRule = this.trackInfoView.findViewById(R.id.year_line);
                textText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.VISIBLE);
                    }
                    if (textText != null) {
                        textText.setText(this.trackInfoYear);
                        textText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.GONE);
                    }
                    if (textText != null) {
                        textText.setVisibility(View.GONE);
                    }
                }

                // Set up status section
                textHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                headerRule = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.VISIBLE);
                    }
                    if (textText != null) {
                        textText.setText(this.trackInfoShoutcast);
                        textText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.GONE);
                    }
                    if (textText != null) {
                        textText.setVisibility(View.GONE);
                    }
                }

                // Set up Description section
                textHeader = this.trackInfoView.findViewById(R.id.description_heading);
                headerRule = this.trackInfoView.findViewById(R.id.description_line);
                textText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.VISIBLE);
                    }
                    if (textText != null) {
                        textText.setText(this.trackInfoDescription);
                        textText.setVisibility(View.VISIBLE);

                        // The saved offset is applied only when there is a description, since it
                        // is the section that makes the view scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the scroll happens after layout, when the content
                                    // height is known.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.GONE);
                    }
                    if (textText != null) {
                        textText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTRACKINFO) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams get an online metadata fetch unless their uri equals lastBadHtml,
                // in which case only the item's own title and description are shown.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        final OnlineMetadataTask task = new OnlineMetadataTask(new Audio264988MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        // Show simple information only
                        showTrackInfo(item, AudioResult.empty());
                    }
                }
                else {
                    // Other tracks get a file-info task: assets are opened through the asset
                    // manager, any other uri is passed as a string.
                    pendingTrackItem = item;

                    final TrackInfoListener receiver = new Audio264988TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        // Check asset
                        final FileInfoTask task = new FileInfoTask(receiver);
                        trackInfoTask = task;
                        try {
                            final String uri = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder, when set, prefixes the asset path, so folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; without a folder the uri
                            // is used as given.
                            final String audioFile = ((folder != null) && (!"".equals(folder))) ? (folder + "/" + uri) : uri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(audioFile) });
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened ends the fetch and posts a task that
                            // shows basic information.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null) {
                                // There was an error, so just show basic information
                                mainHandler.post(new Audio264988ShowInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        final FileInfoTask task = new FileInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no pending item an error task is posted instead of a fetch.
                if (mainHandler != null) {
                    mainHandler.post(new Audio264988ErrorTask(this));
                }
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_CONTEXTGROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is only offered when the device reports telephony.
            if ((ringtoneMenuEnabled) && (hasTelephony())) {
                menu.add(MENU_CONTEXTGROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_CONTEXTGROUPID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_CONTEXTGROUPID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_CONTEXTGROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackSelected(final int itemPosition) {
        // Negative positions are ignored.
        if (itemPosition >= 0) {
            // Start playback - this also selects the item
            playTrackAt(itemPosition);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the position, then plays the adapter's item at that position through the service
     * using the play action with EXTRA_TRACK_INDEX. Nothing is sent when the adapter has no item
     * there or no service is connected; the recycler must already exist.
     */
    private void playTrackAt(int position) {
        // Set the current index of the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                // Set the playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);

                // Clear the trackTitle view so it will be set from the playing service
                trackTitleView = null;

                // If the connection has not arrived yet, the same intent is used to bind and the
                // connection callback updates the seek bar; otherwise it is updated at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Receiver class for cache service broadcasts; its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies audio service broadcasts to the control strip and list, but only while the service
     * holds this playlist, so events for another screen's playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if (BCAST_STATE_CHANGED.equals(action)) {
                    // State changed
                    final String stateString = intent.getStringExtra(EXTRA_STATE);
                    final int playerTypeInt = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // EXTRA_STATE must hold a PlaybackState name; a missing or unknown name makes
                    // valueOf throw.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Stopping clears the title unless it already reads no_track.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Preparing resets the bar and time to the start of the new track and
                            // shows the pause button before playback actually begins.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing refreshes the whole seek bar, which also restarts the
                            // once-a-second polling.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so row states follow the
                    // service.
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if (BCAST_POSITION_CHANGED.equals(action)) {
                    // Position changed
                    if (seekBar != null) {
                        // Position updates are ignored until the seek bar has been found.
                        final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if (BCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    // Now playing text changed
                    String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                    // An empty text becomes no_track; while stopped a non-empty text is blanked
                    // unless the title already reads no_track, so a stopped player does not show
                    // an old track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if (BCAST_AUDIO_ERROR.equals(action)) {
                    // Playback error
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // Errors replace the title text; a broadcast without a message changes
                    // nothing.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BCAST_RINGTONE_SET.equals(action)) {
            }
            else if (BCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's stored
     * playlist with the modes from preferences, pass it to the service and redraw; NOT_LOADED
     * starts an expansion, and an ERROR for expansion hides the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or its playlist matches the old local one, false when there is no
                // service or it plays some other playlist. After the swap the comparison would
                // test the new list instead.
                boolean changeServicePlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(Audio264988.this.playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio264988_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Set the loaded playlist to the local reference
                    Audio264988.this.playlist = loadedPlaylist;
                    // Modes from preferences override whatever the loaded file carried.
                    Audio264988.this.playlist.repeatMode = repeatMode;
                    Audio264988.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio264988.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again right away with the modes just applied.
                    savePlaylistFile();

                    // audioService is non-null here because changeServicePlaylist can only be true
                    // with a service.
                    if (changeServicePlaylist) {
                        audioService.setPlaylist(Audio264988.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // When the service is paused on this playlist the time text starts blinking at
                    // once.
                    if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changeServicePlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(Audio264988.this.playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio264988_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Set the expanded playlist to the local reference
                    Audio264988.this.playlist = loadedPlaylist;
                    Audio264988.this.playlist.repeatMode = repeatMode;
                    Audio264988.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio264988.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (changeServicePlaylist) {
                        audioService.setPlaylist(Audio264988.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress view is hidden even when the manager delivered no playlist.
                hideRefreshAction();
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264988.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatus = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra must be a PlaylistStatus name; an unknown name makes
                    // valueOf throw.
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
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
     * Cache reconciliation task; onStop cancels it and clears this reference.
     */
    private CacheSyncTask cacheSyncTask;
}
