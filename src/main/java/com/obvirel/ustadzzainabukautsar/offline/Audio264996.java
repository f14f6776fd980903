/*
 * Runs the audio list screen: a playlist built from string-array resources, or loaded and expanded
 * by Audio264996_PlaylistManager, is shown in a RecyclerView, and play, pause, stop, previous and
 * next requests go to a bound AudioService as Intents. Broadcast receivers registered in onStart
 * and dropped in onStop bring service state and playlist-manager results back. Those results
 * replace the local playlist and refresh the seek bar, title, time labels and play or pause
 * buttons. Row context menus open a track info dialog, share text, drive the download cache and
 * set a track as ringtone, notification or alarm sound after permission checks. Shuffle and repeat
 * modes persist in shared preferences.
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

import com.obvirel.ustadzzainabukautsar.offline.Playlist.RepeatMode;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, track-click and track-context-menu listener; refreshList passes this
 * activity to TrackListAdapter in those roles, so row taps land in onTrackSelected and row menus
 * in onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio264996
    extends AndromoActivity
    implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextMenuListener {

    /**
     * Actions sent to Audio264996_PlaylistManager: startPlaylistLoad uses the load action and
     * savePlaylist the save action, while expandPlaylist sends its own EXPAND action string.
     */
    protected static final String ACTION_LOAD_PLAYLIST = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.action.LOAD";
    protected static final String ACTION_SAVE_PLAYLIST = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.action.SAVE";
    /**
     * Results broadcast back from the playlist manager. onStart registers all five with
     * PlaylistManagerReceiver, which swaps in a loaded or expanded playlist, expands when nothing
     * was loaded, and hides the refresh spinner on an expansion error.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_ERROR = "com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.broadcast.ERROR";
    /**
     * Application name resource id used for the share fallback text; it stays -1 until onCreate
     * fills it from AppInfo.getAppNameResId.
     */
    int appId = -1;
    /**
     * Menu type (1 to 3) and row index of a set-as-sound request that is waiting on a permission;
     * -1 in both means nothing is pending. They survive the dialog or settings-screen round trip
     * and are reset to -1 after every outcome, granted or not.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Bound playback service, set in playbackConnection.onServiceConnected and cleared in
     * onDestroy; callers check it for null before use and otherwise fall back to the local
     * playlist or do nothing.
     */
    private AudioService audioService;
    /**
     * Cache service set by cacheConnection. While it is null the download and delete menu actions
     * send Intents to AudioCacheService instead, and the cancel action does nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the one already shown.
     */
    private Toast toast = null;
    /**
     * Full color for active controls and a dimmed tint for inactive shuffle and repeat indicators.
     * applyThemeColors recomputes both from the toolbar theme or the swatch color, and
     * updateShuffleIcon and updateRepeatIcon choose between them per mode.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound turns true only when the connection callback arrives; bindRequested marks a
     * bindService call made earlier. onStart binds only when both are false, so a second bind is
     * not issued, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the context-menu entries and the toolbar share action, read in
     * onCreateTrackContextMenu, onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showContextShare = true;
    private boolean showShareAction = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Phase of the blinking current-time label while paused; flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post dialog changes out of onPrepareDialog and showTrackInfoFor.
     */
    private final Handler handler = new Handler();
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Track info dialog state. showingTrackInfo is true while dialog 2 is up; trackInfoItem is the
     * item whose metadata is being fetched behind dialog 3; the text fields are filled by
     * showTrackInfo and shown by onPrepareDialog. All of them survive recreation through the
     * bundle.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stream location compared by differsFromLastBadHtml; when a live stream's location equals it,
     * onPrepareDialog skips the online fetch. volatile makes the latest write visible to any
     * thread that reads the field.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog, captured on save and replayed by a posted scrollTo;
     * reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Running metadata fetch, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * needRefresh keeps the refresh item in the options menu. refreshPending records a spinner
     * request made before the menu existed, which onCreateOptionsMenu replays. refreshItem is that
     * menu item, or null when the menu is not built yet or the item was removed.
     */
    private boolean needRefresh;
    private boolean refreshPending;
    private MenuItem refreshItem;
    /**
     * Set true when a non-configuration instance is handed over and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the track resources need the playlist manager to expand them. It chooses between
     * the background load path and building the list directly in onCreate, and decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean refreshOnConnect;
    /**
     * List views; layoutManager also supplies the first fully visible row for saveListState and
     * the scroll target for refreshList.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar primary color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Each tick sets the label from the old blinkVisible and then flips it: with blinkVisible
     * false the label turns invisible and the flag becomes true, so the next tick shows it again.
     * The blinker is started when playback pauses and stopped, with the label forced visible, on
     * play, prepare and stop.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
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
            }
    );
    /**
     * Polls the service once per second: each run copies the position into the seek bar and time
     * label and reschedules itself only while the service reports playing. It ends by itself when
     * playback stops, when audioService is null, or when onStop has dropped seekBar. A position of
     * -1 sets the bar to -1 and the label to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Running cache reconciliation task; onStop cancels it.
     */
    private Audio264996.CacheSyncTask cacheSyncTask;
    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Builds the share text for a row. With a title, artist, album and year are appended in
     * parentheses in that order, comma-separated: title A, artist B, no album and year 2001 give A
     * (B, 2001). Without a title the location alone is used, or an empty string. The result always
     * passes through the listening_to format string; a null item formats an empty string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get a space and their location after the parenthesised part, so the
                // example reads A (B, 2001) followed by the location.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            } else {
                title = "";
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Reconciles the screen with the service once the bind completes. The seek bar is refreshed
     * and the blinker started if playback is paused. A service with no playlist or an empty one
     * receives the local playlist without autoplay; a matching service playlist is adopted
     * instead, so both sides share one current index and state, and the adapter is pointed at it.
     * A non-matching service playlist is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Starts the first track once and clears the flag, so later reconnections do not
                // restart playback.
                if (refreshOnConnect) {
                    playTrack(0);
                    refreshOnConnect = false;
                }
            }

            // Icons follow the stored modes, since getShuffleMode and getRepeatMode read
            // preferences first.
            updateIconsAndRepeat();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service and asks it for the cache file named by CACHE_FILE_NAME;
     * a disconnect drops the session but leaves cacheService set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestCacheFile(Audio264996.CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * PREFS_NAME stores the REPEAT_MODE and PLAYLIST_MODE preferences; SAVED_FILE_NAME is the file
     * the playlist manager loads and saves; PLAYLIST_KEY is the path given to every
     * PlaylistExpander; CACHE_FILE_NAME is requested from the cache service on connect.
     */
    static final String PREFS_NAME = "com.obvirel.ustadzzainabukautsar.offline.AudioActivity";
    static final String SAVED_FILE_NAME = "Audio264996_playlist.json";
    static final String PLAYLIST_KEY = "Audio264996/playlist_747250_245788_264996";
    static final String CACHE_FILE_NAME = "Audio264996_cache.dat";

    /**
     * Row taps with a negative index are ignored; any other index starts that track through
     * playTrack.
     */
    @Override
    public final void onTrackSelected(int idx) {
        if (idx >= 0) {
            playTrack(idx);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's menu. Every entry uses the row position as its item id and a group id that
     * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. A null playlist or invalid position gives an empty menu; a null item still
     * gets the sound and share entries under a generic header, without track info.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; on a device reporting no phone type it is
            // left out.
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showContextShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets a row as a system sound once external storage may be written. The request is stored in
     * pendingType and pendingTrack first. Without the permission it shows a rationale dialog whose
     * OK button requests it, or requests it directly; both use the menu type as the request code,
     * so onRequestPermissionsResult knows which sound to set. With the permission it sets the
     * sound now and clears the pending request.
     */
    private void setAsSound(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored menu type, 1 to 3, matching the
                                // cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio264996.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through.
                            default:
                                // Any button other than OK leaves nothing pending, so a later
                                // settings or permission result cannot act on this track.
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu types 1..3 map to ringtone types 1, 2 and 4.
            switch (type) {
                case 1:
                    setAsSoundNow(trackIndex, 1);
                    break;
                case 2:
                    setAsSoundNow(trackIndex, 2);
                    break;
                case 3:
                    setAsSoundNow(trackIndex, 4);
                    break;
            }
            // Cleared after the immediate path too, so onActivityResult cannot replay a request
            // that already ran.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Analytics labels: the localized activity title and the fixed type Audio.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264996_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Candidate parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. When the user
     * returns with the permission and a request is still pending, setAsSound is replayed and may
     * then ask for storage permission; otherwise the pending request is dropped. Every result also
     * reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        setAsSound(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control bar. Play hands the local playlist to the service and sends a play
     * Intent with the current index, or 0 with no playlist, and player type 0. Pause and stop send
     * the matching service action. Previous and next go through the service only when it is
     * playing this playlist; otherwise they move the local cursor without starting playback.
     * Shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int n = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", n);
                    i.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);

                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only the local cursor moves; every row is redrawn so the list reflects the
                    // new current index.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF, each
                // with its own toast.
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
                }
            }
        }
    }

    /**
     * Dispatches row menu choices. The item id is the row index and the group id the action. Id -1
     * goes to the base class through the check at the end, and unknown groups return its answer
     * directly; every handled group returns true. Groups 6 and 1 to 4 come from
     * onCreateTrackContextMenu; groups 11 to 19 are handled here but not added by that method.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean res = false;
        int idx = item.getItemId();
        if (idx != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Track info: remembers the item and shows the progress dialog; onPrepareDialog
                // for dialog 3 starts the fetch itself.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 14 and 15 both just play the row.
                case 14:
                    playTrack(idx);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(idx);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Share: the row's description goes out as a plain-text ACTION_SEND; a null
                // playlist or item shows an error toast and nothing is sent.
                case 4:
                    if (showContextShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(idx);
                            if (track != null) {
                                String msg = describeItem(track);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, Audio264996.this.appId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Sound groups 1 to 3: on Android M and later the app first needs permission to
                // write system settings; without it the request goes through the settings screen
                // and resumes in onActivityResult.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setAsSound(1, idx);
                        } else {
                            requestWriteSettings(1, idx);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setAsSound(2, idx);
                        } else {
                            requestWriteSettings(2, idx);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setAsSound(3, idx);
                        } else {
                            requestWriteSettings(3, idx);
                        }
                    }
                    break;
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(idx)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(idx)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Restart from the beginning: for the current track the player seeks to 0 and the
                // cached progress is reset; for any other row only the cached progress is reset,
                // which needs the cache service. Rows are redrawn only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(idx)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(idx), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(idx), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Download without autoplay. Live streams and items that are not downloadable are
                // skipped. With a bound cache service the request goes straight to it; otherwise a
                // DOWNLOAD Intent with the location and AUTOPLAY false starts AudioCacheService.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio264996.this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the choice is consumed and
                // nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Same as group 12 but with autoplay requested, both in the direct call and in the
                // Intent extra.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio264996.this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Deletes the downloaded copy, directly or through a DELETE Intent when the cache
                // service is not bound; no live-stream check is made here.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE",
                                        null,
                                        Audio264996.this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            res = true;
        }

        // Reached with res false only when the item id was -1.
        if (!res) {
            res = super.onContextItemSelected(item);
        }

        return res;
    }

    /**
     * Sets up the screen and picks a playlist path. After inflating the control bar and wiring the
     * buttons, saved state is restored. If the playlist manager is not already loading, an
     * expandable playlist is loaded in the background and arrives through PlaylistManagerReceiver,
     * while a plain one is built right here from four string arrays. If the manager is busy, only
     * the flags are set, and the refresh spinner is shown while it expands.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio264996_activity_title);
        ViewStub ctrlStub = (ViewStub)findViewById(R.id.music_controls);
        if (ctrlStub != null) {
            ctrlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated control bar with the id from its own layout rather than
            // one supplied by the stub.
            ctrlStub.setInflatedId(View.NO_ID);
            View controls = ctrlStub.inflate();
            if (controls == null) {
                ctrlStub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when its rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        boolean showingInfo = false;
        if (bundle != null) {
            // showingInfo is also true when a fetch was under way, so the load below gets a
            // maximum age of 0 in that case as well.
            showingInfo =
                showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = bundle.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = bundle.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner request made before the menu existed carries over, so onCreateOptionsMenu
            // can show it.
            refreshPending = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefresh = bundle.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        refreshOnConnect = false;

        // Skipped while a load started earlier is still running; its result broadcast is handled
        // by the receiver registered in onStart.
        if (!Audio264996_PlaylistManager.isLoading(Audio264996.this)) {
            playlistExpandable =
                Playlist.isExpandable(Audio264996.this,
                    R.array.Audio264996_track_types,
                    R.array.Audio264996_track_files
                );
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 86,400,000 ms, one day, in normal use, and 0 while a track
                // info dialog is being restored.
                startPlaylistLoad((!showingTrackInfo && !showingInfo) ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the files, titles,
                // descriptions and types arrays with the stored shuffle and repeat modes, then
                // shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio264996.this);
                expander.path = PLAYLIST_KEY;
                expander = expander.fromResources(Audio264996.this,
                    R.array.Audio264996_track_files,
                    R.array.Audio264996_track_titles,
                    R.array.Audio264996_track_descriptions,
                    R.array.Audio264996_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = Audio264996.this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start with a load already running, the flags are computed here; after
            // recreation they came from the bundle.
            if (bundle == null) {
                needRefresh =
                playlistExpandable =
                    Playlist.isExpandable(Audio264996.this,
                        R.array.Audio264996_track_types,
                        R.array.Audio264996_track_files
                    );
            }
            if (Audio264996_PlaylistManager.isExpanding(Audio264996.this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Rotation is read once here and stored in lastRotation.
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info; its view is kept in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll,
     * and both OK and cancel clear showingTrackInfo so it is not restored. Dialog 3 is an
     * indeterminate progress dialog shown while metadata loads; cancelling it during a fetch stops
     * the task and removes the dialog, so the next showDialog(3) creates and prepares it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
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

    /**
     * Builds the toolbar menu. Share is shown as an action or removed when showShareAction is
     * false. The refresh item is kept only when needRefresh is set, and a spinner request recorded
     * while the menu did not exist is replayed; otherwise refreshItem is cleared so
     * showRefreshItem only records requests.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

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
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * super runs first; then any fetch is cancelled, the pending item cleared, the blinker stopped
     * and the service reference dropped, so later callbacks see null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    /**
     * Handles toolbar items; items left with res false, including the shuffle items, also reach
     * the base class. Share prefers the service's now-playing text, unless it equals the no_track
     * string, plus the location of a remote current item; without a service track it describes the
     * local current item; an empty result becomes the app name. Repeat items need a playlist,
     * otherwise they fall through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so refreshList can scroll back once
            // the new list arrives.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String name = audioService.getNowPlayingText();
                if (name != null
                        && name.length() > 0
                        && !name.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, name);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += current.uri;
                }
            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                AudioItem current = playlist.getCurrentItem();
                text = describeItem(current);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            // res false lets the base class see the shuffle items as well.
            res = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            res = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                res = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                res = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                res = false;
            }
        } else {
            res = false;
        }

        if (!res) {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Scroll position and playlist state are written every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 before it shows and starts the fetch behind dialog 3. For dialog 2 the title
     * falls back to track_has_no_title. Artist, album, year, shoutcast and description each show
     * their heading, divider and text only when the value is non-empty and are set to GONE
     * otherwise, so an empty section takes no space.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a posted runnable, so it runs after
                            // the current layout work, when the scroll view has content to scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the metadata fetch behind the progress dialog. A live stream whose location
            // equals lastBadHtml skips the fetch and shows empty info at once. Assets are read
            // through a file descriptor from the asset manager; everything else is read through
            // its location. Every path ends in the info dialog or in removal of dialog 3.
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem thisItem = trackInfoItem;
                    if (thisItem.type.isLiveStream()) {
                        if (differsFromLastBadHtml(thisItem.uri)) {
                            trackInfoItem = thisItem;
                            OnlineMetadataTask.LoadListener callback = new Audio264996MetadataListener(this, thisItem);
                            OnlineMetadataTask task = new OnlineMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{thisItem.uri});
                        } else {
                            showTrackInfoFor(thisItem, AudioResult.empty());
                        }
                    } else {
                        trackInfoItem = thisItem;
                        TrackInfoListener callback = new Audio264996TrackInfoListener(this, thisItem);
                        if (thisItem.isAsset()) {
                            FileInfoTask task = new FileInfoTask(callback);
                            metadataTask = task;
                            try {
                                String path = thisItem.uri;
                                // Asset paths are relative to the playlist folder when it has one:
                                // folder audio and location a.mp3 open audio/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                // The item's own info is posted rather than shown here, because
                                // onPrepareDialog runs while dialog 3 is being shown.
                                if (handler != null) {
                                    handler.post(new Audio264996ShowInfoTask(this, thisItem));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{thisItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, an error task is posted instead.
                    handler.post(new Audio264996ErrorTask(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu radio item matching the current shuffle and repeat modes each time the
     * menu opens; repeat starts from the OFF item before the switch picks the real one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = submenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int repeatItem = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = submenu.findItem(repeatItem);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types passed by setAsSound; a grant maps them to ringtone
     * types 1, 2 and 4 and uses the stored row, and a denial does nothing. Pending values are
     * cleared for every request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundNow(pendingTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundNow(pendingTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundNow(pendingTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist refreshes ads and asks for the
     * manager's status: EXPANDED triggers a new expansion, SAVED a load with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio264996_PlaylistManager.getStatus(Audio264996.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Records that state is being retained across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state for onCreate. The item being fetched is stored only when
     * non-null. The dialog scroll is read from the live view only while the info dialog is
     * showing; otherwise no scroll is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the playback service and registers the three receivers. Binding happens only when no
     * bind is active or requested; each receiver is registered only while its field is null, and
     * onStop nulls them. updateSeekBar then looks up the views dropped in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this, AudioService.class);
            // Player type 0 travels with the bind Intent, as it does with the play button.
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioReceiver == null) {
            filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio264996.AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. Unbinding happens
     * whenever a bind was requested. trackTitleView and seekBar are dropped so the next
     * updateSeekBar looks them up and sets the title again; dropping seekBar also ends the
     * progress loop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio264996_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A running cache reconciliation is cancelled; its loop checks isCancelled before each
        // row.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are unregistered and nulled so the next onStart registers them again.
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

        // hideRefreshItem also drops any pending spinner request.
        hideRefreshItem();
    }

    /**
     * A primary color of -1 leaves the control bar background alone; the text color is always
     * applied, and -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The empty body does not call super, so the base class handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Settings.System.canWrite exists from Android M; earlier versions have no such runtime check,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        boolean res;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            res = Settings.System.canWrite(this);
        } else {
            res = true;
        }
        return res;
    }

    /**
     * True when the telephony service is missing or reports a phone type other than
     * PHONE_TYPE_NONE; only a device that reports no phone gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands a newly loaded playlist p to the service while keeping the playing track selected.
     * With no service or no p nothing happens. When the service's playlist is not this activity's
     * instance and does not match p, the method returns without touching the service. Otherwise
     * p's current index comes from the service playlist's index if that row is the service's
     * current item, else from finding the current item in p; a track that moved from row 3 to row
     * 5 selects row 5.
     */
    private void applyPlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                Playlist.sync();

                // Index matching is skipped when the service playlist is the same instance as this
                // activity's playlist; only the playback state is copied.
                if (! ap.isSameInstance(playlist)) {
                    if (! ap.matches(p)) {
                        return;
                    }
                    int idx = ap.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(ap.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            idx = p.indexOf(current);
                            // Lookup by item failed, so the current item is matched by its
                            // location instead.
                            if (idx == -1) {
                                idx = p.indexOfUri(current.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index of -1 or out of range leaves p's current index unchanged.
                    if (p.isValidIndex(idx)) {
                        p.setCurrentIndex(idx);
                    }
                }
                p.playbackState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
    }

    /**
     * Static helper taking the activity explicitly; true only with a bound cache service, a
     * non-empty location, and an existing file at the path the service reports for it.
     */
    private static boolean isCachedFileFor(Audio264996 activity, String location) {
        return activity.cacheService != null
                && location != null
                && location.length() > 0
                && new File(activity.cacheService.getPath(location)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first completely visible row, 0 when none is, plus the playlist's playback state
     * name and current index when a playlist exists, in this activity's private preferences.
     * refreshList scrolls back to listIndex. commit writes synchronously before returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load SAVED_FILE_NAME with the given maximum age in milliseconds; the
     * outcome arrives as a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeInMilliseconds) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio264996_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", SAVED_FILE_NAME);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as all
     * three listeners, later calls only swap the playlist in. The list then scrolls to the row
     * saved by saveListState, or row 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(Audio264996.this,
                        Audio264996.this,
                        Audio264996.this,
                        playlist,
                        R.layout.audio_list_row_audio264996
                ));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = Audio264996.this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int lastIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }

            if (refreshOnConnect) {
                if (playlist != null && audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean sameList = playlist.matches(p);
                    // Track 0 starts when the service is stopped, or paused on a different
                    // playlist; a pause on the same playlist is left as it is.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    refreshOnConnect = false;
                }
            }
        }
    }

    /**
     * Colors the control bar. themeColor comes from the argument or the toolbar theme; tintColor
     * is a dimmed form of it from ThemeUtils when a toolbar theme exists, otherwise equal to it.
     * Buttons and time and title labels get themeColor, while the shuffle and repeat indicators
     * start with tintColor until their update methods mark an active mode.
     */
    private void applyThemeColors(int color) {
        // -1 means: take the color from the toolbar theme.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, themeColor keeps its previous value.
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }
        tintColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, toolbarTheme), themeColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeText2 = (TextView)this.findViewById(R.id.time_total);
        if (timeText2 != null) {
            timeText2.setTextColor(themeColor);
        }
    }

    /**
     * Sets row which as the system sound of ringtone type 1, 2 or 4 by starting SetRingtoneService
     * with the item, the playlist folder and the type. External storage must be mounted. A missing
     * playlist, an invalid row, a live stream, or a ringtone request on a device without telephony
     * each end in a toast instead.
     */
    private void setAsSoundNow(int which, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String label = getTypeLabel(type);
                        Toast.makeText(Audio264996.this,
                                getString(R.string.unable_to_set_live_stream, label),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasPhoneService() && type == 1) {
                        Toast.makeText(Audio264996.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(Audio264996.this, SetRingtoneService.class);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio264996.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(Audio264996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String label = getTypeLabel(type);
            Toast.makeText(Audio264996.this,
                getString(R.string.unable_to_set_no_external_storage, label),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their labels for toasts; any other value throws
     * IllegalArgumentException, so callers must map menu types first.
     */
    private String getTypeLabel(int ringtoneType) {
        String label = "";
        switch (ringtoneType) {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * True only for a non-null location that differs from lastBadHtml; a null location is treated
     * like the stored one, so the info dialog opens with empty stream data.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Ends a metadata fetch and shows its result. The fetch fields are cleared at once, so
     * onSaveInstanceState no longer stores the item. The dialog swap is posted to run on the main
     * thread after the current callback: the progress dialog is removed, the fields are filled,
     * the scroll reset to 0, and dialog 2 shown with showingTrackInfo set for restoration.
     */
    void showTrackInfoFor(final AudioItem item, final AudioResult trackInfo) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Any metadata other than the shared AudioResult.empty() instance, compared by identity, counts
     * as a stream response. A non-empty stream name goes under the item title after a blank line.
     * The status text has five lines: online or offline, current and total listeners, peak,
     * maximum and bitrate. Artist, album and year are always blanked, so those sections stay
     * hidden.
     */
    private void showTrackInfo(AudioItem item, AudioResult metadata) {
        // Platform line separator; the title and the stream lines are joined with it.
        String newLine = System.getProperty("line.separator");

        if (metadata != null && metadata != AudioResult.empty()) {
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A nonzero status selects the online string.
            trackInfoShoutcast =
                (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                newLine +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                newLine +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                newLine +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                newLine +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item itself, whatever the metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * refreshPending so onCreateOptionsMenu shows it later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the item if present and always drops any pending request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * True when a service is bound, a local playlist exists and matches reports the service holds
     * the same list; it gates seeking, transport delegation and all service broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Syncs the seek bar with the service, looking the bar up afresh because onStop drops it. It
     * is enabled only while the service holds this playlist; with a track, the max is the
     * duration, the progress the position, the labels are set, and progressUpdater starts if
     * playing. A position or duration of -1 shows 0:00. The title is set only when trackTitleView
     * is null, after onStop or playTrack.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the player only when it holds this list; the time label follows
                // the thumb whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives for
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Label views are looked up lazily and cached in their fields.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing with the service holding
     * this playlist, play otherwise.
     */
    private void updateControls(boolean playing) {
        boolean showPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts row i. The local cursor moves first; the item comes from the adapter, and a null item
     * or no service means nothing is sent. The playlist goes to the service without autoplay and a
     * play Intent carries index i. trackTitleView is dropped so the next updateSeekBar sets the
     * title again. If the service is not bound yet, the same Intent binds it and
     * onServiceConnected refreshes the bar.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio264996.this, audioService.getClass());
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", i);

            startService(intent);

            trackTitleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four string-array resources and save it to
     * SAVED_FILE_NAME afterwards. A playlist carrying only the key, source, owner and stored modes
     * is placed with setCurrentPlaylist before the service starts. The spinner is shown now and
     * hidden when the EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264996.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264996_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = Audio264996.PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist list = expander.build();
        Audio264996_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264996_track_files);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264996_track_titles);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264996_track_descriptions);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264996_track_types);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", SAVED_FILE_NAME);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * The Intent names only the file, so the playlist itself is handed to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio264996_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", SAVED_FILE_NAME);

        Audio264996_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    private void updateIconsAndRepeat() {
        ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);
        RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    /**
     * Reads the stored repeat mode name from PREFS_NAME, OFF when none is stored; valueOf throws
     * IllegalArgumentException on a name that is not a RepeatMode constant. The playlist, service
     * and OFF fallbacks are reached only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE recolors the current drawable with themeColor to mark it active; SEQUENTIAL and any
     * other value reset the shuffle drawable and use the dimmed tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in full color, and
     * ALL_TRACKS the plain icon in full color, so color alone tells OFF from ALL_TRACKS.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
     * icon, stores the name under PLAYLIST_MODE and shows the toast if one is given. The local
     * list is reshuffled on SHUFFLE; the service list is reshuffled only when there is no local
     * list or hasSameOrder reports a different order.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist == null || !aPlaylist.hasSameOrder(playlist))) {
                aPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(Audio264996.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            Audio264996.this.showToast(toast);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon, stores the name under
     * REPEAT_MODE and shows the toast if one is given; the options menu passes null and shows
     * nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            Audio264996.this.showToast(toast);
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created once and its text replaced for each
     * message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Stores the pending sound request and explains why settings access is needed. OK opens the
     * system write-settings screen for this package with request code 50, handled in
     * onActivityResult; Cancel or back clears the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int idx) {
        pendingType = ringtoneType;
        pendingTrack = idx;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall through.
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Lower-cases Audio and appends the suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase()  + "_event";
    }

    /**
     * Mirrors service broadcasts in the views, but only while the service holds this playlist;
     * broadcasts about another list are ignored. STATE_CHANGED switches controls, blinker and seek
     * bar per state and then redraws the rows; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                    intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to hold the name of a PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updateControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Preparing shows the new title and the pause button and resets the time
                        // to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets bar and time, shows play, stops the blinker, and blanks
                        // the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControls(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; non-empty text arriving while the service is
                    // stopped and the title is not no_track becomes an empty title, in line with
                    // the Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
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
            if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored modes, reconcile it through applyPlaylist, refresh list and icons, and hand it to
     * the service when it had no playlist or one matching the old local list. LOADED also saves it
     * and resyncs seek bar and blinker; EXPANDED hides the spinner. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous local one.
                boolean needApply = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist aPlaylist = Audio264996_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateIconsAndRepeat();
                    savePlaylist();
                    if (needApply) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean needApply = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist aPlaylist = Audio264996_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateIconsAndRepeat();
                    if (needApply) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf requires the status extra to name a PlaylistStatus constant;
                    // statuses other than ERROR_EXPANDING change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass aligning cache entries with the playlist and player; owner must be set
     * before execute. For each row with an entry, a cached entry is unmarked unless deletion is
     * enabled and its file exists; with automatic queueing a QUEUED entry is requested again when
     * downloadable and not live; otherwise a PLAYING or STREAMING entry that is not the current
     * track becomes STOPPED. The current track is then marked STREAMING, PLAYING or PAUSED.
     * Without a service only the cached check runs.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio264996 owner;

        @Override
        protected final Object doInBackground(Object[] notUsed) {
            boolean modifying = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Both flags take the value of CacheSettings.isAvailable.
                boolean deleteFiles = CacheSettings.isAvailable();
                boolean queueAutomatically = CacheSettings.isAvailable();
                if (owner.audioService != null) {
                    boolean isPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service holds another list, the comparison result is never used,
                    // because both checks below also require isPlaylist.
                    AudioItem currentItem = isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    // The loop checks for cancellation before each row, so onStop can end it
                    // early.
                    for (int i = 0; i < n && ! isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isNowPlaying = item.isSameTrack(currentItem);
                            if (owner.cacheService.contains(location)) {
                                CacheItem cacheItem = owner.cacheService.getItem(location);
                                if (cacheItem.cached
                                        && !(deleteFiles && Audio264996.isCachedFileFor(owner, location))) {
                                    owner.cacheService.setCached(location, false);
                                    modifying = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (queueAutomatically && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isNowPlaying)) {
                                    owner.cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                    modifying = true;
                                }
                            }
                            if (isPlaylist && isNowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(location, CacheItem.CacheState.STREAMING);
                                        modifying = true;
                                    } else {
                                        owner.cacheService.setStatus(location, CacheItem.CacheState.PLAYING);
                                        modifying = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(location, CacheItem.CacheState.PAUSED);
                                    modifying = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && ! isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (owner.cacheService.contains(location)
                                    && owner.cacheService.getItem(location).cached
                                    && !(deleteFiles && Audio264996.isCachedFileFor(owner, location))) {
                                owner.cacheService.setCached(location, false);
                                modifying = true;
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(modifying);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modifying = (Boolean)result;
            if (! isCancelled() && modifying && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
