/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * binds to AudioService for playback and to AudioCacheService for downloads. Service state is
 * mirrored in a seek bar, time labels, play and pause buttons, and shuffle and repeat icons.
 * Loading goes through Audio264966_PlaylistManager as a started service whose broadcasts reach
 * PlaylistManagerReceiver, which swaps in the new playlist, syncs it into the bound service and
 * redraws the list. AudioServiceReceiver acts only while the activity's playlist matches the
 * service's. Context menu entries set a track as a system sound after a write-settings and storage
 * permission chain, share it, or show a track info dialog filled by background metadata tasks.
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

public class Audio264966 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    /**
     * Context menu group ids. onCreateTrackContextMenu puts one of these in the group id and the
     * track index in the item id, and onContextItemSelected reads both back, so a group value must
     * not be reused for another action.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Permission request codes that also name the pending sound kind. requestSoundPermission and
     * onRequestPermissionsResult both map 1, 2 and 3 to the sound types 1, 2 and 4 that setAsSound
     * and getSoundTypeName take, so the two sets of values must never be mixed.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen. When that screen returns,
     * onActivityResult checks canWriteSettings again and continues the stored sound request only
     * if access was granted.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the two managed dialogs. onCreateDialog builds them, and onPrepareDialog fills the
     * info dialog or starts the metadata load behind the progress dialog each time showDialog is
     * called with one of them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Preference file for the shuffle and repeat modes. It is separate from getPreferences, which
     * holds the list scroll position and the playback snapshot written by savePlaylistState.
     */
    private static final String PREFS_NAME = "com.obvirel.ustadzzainabukautsar.offline.AudioActivity";
    /**
     * Bundle keys for state that must survive recreation: the track still waiting for info, the
     * info dialog fields and scroll, the refresh flags and the status line. onSaveInstanceState
     * writes them all and onCreate reads them back.
     */
    private static final String BUNDLE_TRACK_INFO_WANTED = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means unset. onCreate replaces it with AppInfo.getAppNameResId, and the share actions
     * pass the value to AppInfo.getAppName as the fallback text.
     */
    int themeColor;
    private int toolbarColor;
    /**
     * Last text that setTrackTitle put in the title line. It is saved in the bundle and compared
     * against the no-track string when a stop or new now-playing text decides whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared only in onDestroy. Binding is asynchronous,
     * so nearly every path checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound follows the cache connection's callbacks; cacheService is set on connect and used
     * by the download, delete and progress menu actions.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills its children and onSaveInstanceState reads the scroll view's offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, restored by a posted scrollTo in onPrepareDialog. The text
     * fields below are what that dialog shows, filled by fillTrackInfo or from the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set from the context menu before the progress
     * dialog opens, read by onPrepareDialog, and cleared by showTrackInfo, by a cancelled load or
     * in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask infoLoadTask;
    /**
     * Restored from and saved to the bundle. A live stream whose uri equals this value skips the
     * online metadata fetch and shows empty stream info. volatile makes a write from another
     * thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion through Audio264966_PlaylistManager. The
     * playlist is then loaded, saved and refreshed through that service instead of being built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshTrackList starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null before the menu exists or when needRefresh is
     * false. start and stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before refreshMenuItem existed; onCreateOptionsMenu
     * replays it and the flag is saved in the bundle.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the info dialog is closed by OK or cancel; it gates
     * onPrepareDialog's filling and the scroll save.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. Whether it matches the service's playlist decides if the
     * controls follow the service or only move this list's current index.
     */
    private Playlist playlist;
    private CacheSession playlistSaver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no sound request pending. Both fields are set together when a request starts and
     * reset together on every cancel, denial or completion, so a later callback knows which track
     * and type to act on.
     */
    private int pendingPermType;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType streamType;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast;
    /**
     * Colors for active and inactive controls. applyColorTheme replaces both; highlight goes to
     * active controls and dim to inactive mode icons.
     */
    private int highlightColor;
    private int dimColor;
    /**
     * serviceBound follows the playback connection callbacks. serviceStarting marks a bind that
     * was requested but not yet connected, so onStart does not bind twice and onStop still unbinds
     * it.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Switches for the context menu and its handlers; each action is offered and carried out only
     * while its flag is true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionShown;
    /**
     * Phase of the paused-time blink; the blink runnable shows the label when it is true and then
     * flips it.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, which runs on the main thread, so posted runnables run there
     * too.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation;
    /**
     * Connection for AudioService, used by onStart's bind, by playTrackAt's bind and by onStop's
     * unbind.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer timeBlinker;
    /**
     * Seek bar refresher started by updateSeekBar; see the constructor.
     */
    private Runnable progressUpdater;

    /**
     * Sets field defaults before onCreate and builds the two service connections and two
     * runnables. These anonymous classes read the activity's fields at run time, not copies taken
     * here.
     */
    public Audio264966() {
        themeColor = -1;
        pendingPermType = -1;
        pendingTrackIndex = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        highlightColor = -536870913 /* 0xdfffffff */;
        dimColor = -536870913 /* 0xdfffffff */;
        serviceBound = false;
        serviceStarting = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionShown = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        // On connect, the activity takes the service and reconciles playlists. A service with no
        // playlist, or an empty one, gets this activity's playlist. A matching one replaces the
        // activity's copy, so both share one instance. A different non-empty playlist is left
        // alone and the UI treats it as foreign.
        playbackConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // ServiceBinder exposes the service through serviceRef; the cast to ServiceBinder
                // fails if another binder arrives on this connection.
                audioService = (AudioService)(((ServiceBinder)binder).serviceRef.get());
                serviceBound = true;
                updateSeekBar();
                // A service already paused when this activity binds gets the blinking time label
                // at once.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
                if (playlist != null && 
                    audioService != null) {
                    Playlist playlist1 = audioService.getPlaylist();

                    // setPlaylist, startIndex = 0 and setAutoPlay(false) together hand over a
                    // playlist without starting playback; the same trio recurs through this file.
                    if (playlist1 == null || 
                        playlist1.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(playlist1)) {
                        // Using the service's instance keeps the current index and playback state
                        // in one object, so the list highlights the track the service plays.
                        playlist = playlist1;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist1);
                        }
                    }

                    // A refresh asked for while the service was not bound starts the first track
                    // now. It only runs when a playlist was present to reconcile.
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
                updateModeIcons();
            }

            // Only the flag is cleared; audioService stays set until onDestroy, so later null
            // checks still pass for this reference.
            public final void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };
        // Connection for AudioCacheService; on connect it asks the service for this screen's cache
        // file by name.
        cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                cacheService = (AudioCacheService)(((ServiceBinder)binder).serviceRef.get());
                cacheBound = true;
                cacheService.requestCacheFile("Audio264966_cache.dat");
            }

            // Dropping playlistSaver here means a later use must check it for null.
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                playlistSaver = null;
            }
        };
        // Makes the current position blink while playback is paused.
        timeBlinker = new BlinkTimer(new Runnable() {
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // The visibility is applied before the flip, so each tick alternates the label
                    // between visible and invisible.
                    blinkVisible = !blinkVisible ? true : false;
                }
            }
        });
        // Reschedules itself every 1000 ms only while the service reports playing, so the loop
        // ends by itself after a pause or stop. updateSeekBar starts it.
        progressUpdater = new Runnable() {
            public final void run() {
                if (audioService != null && 
                    seekBar != null) {
                    int pos = audioService.getPosition();

                    // -1 means the service has no position. The bar still receives -1, which
                    // SeekBar clamps to 0, and the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Lowercases the type name, giving "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for toasts. Any other value throws
     * IllegalArgumentException, including request code 3, so callers must pass converted sound
     * types.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds share text for one track. A titled item gives its title, with whichever of artist,
     * album and year are present in parentheses, separated by commas. An untitled item gives its
     * uri alone. Example: title "Talk", artist "B", album "A", no year gives "Talk (B, A)".
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // With no artist, album or year the title stands alone with no empty parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    text += itemTitle + " (";
                    if (hasArtist) {
                        text += itemArtist;
                        if (hasAlbum) {
                            text += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            text += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        text += itemAlbum;
                        if (hasYear) {
                            text += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        text += itemYear;
                    }
                    text += ")";
                } else {
                    text = itemTitle;
                }
                // The uri is appended only for remote items in the titled branch, separated by one
                // space; an untitled item already shows its uri.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // An item with neither title nor uri leaves text empty.
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text always goes through the listening_to format, even when empty or when item is
        // null.
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of the set-sound flow, reached after write-settings access. With storage write
     * permission granted it calls setAsSound at once. Without it, the request is made directly or
     * after a confirm dialog when the platform wants a rationale. The answer comes back in
     * onRequestPermissionsResult with ringtoneType as the request code.
     */
    private void requestSoundPermission(final int ringtoneType, int trackIndex) {
        // Stored first because the permission answer arrives in a separate callback that carries
        // only the request code.
        pendingPermType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // A result other than 0, PERMISSION_GRANTED, means the write permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one, as
                            // showConfirmDialog wires both to this listener; any other value also
                            // drops the pending request.
                            case -2:
                                pendingPermType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case -1:
                                // The stored type is used as the request code, so the result
                                // callback maps it back the same way.
                                ActivityCompat.requestPermissions(Audio264966.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermType);
                                break;

                            default:
                                pendingPermType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface di) {
                        pendingPermType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, ringtoneType);
            }
        } else {
            // Converts request codes 1, 2, 3 to sound types 1, 2, 4; any other code sets nothing,
            // but the pending values are still cleared below.
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;

                case 2:
                    setAsSound(trackIndex, 2);
                    break;

                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }
            pendingPermType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver turns NOT_LOADED into a full expansion.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.action.LOAD", null, this, Audio264966_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264966_playlist.json");
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog shows. Artist, album and year are always set to empty,
     * so their rows stay hidden, and the description always comes from the item itself.
     */
    private void fillTrackInfo(AudioItem item, AudioResult info) {
        // AudioResult.empty() is a marker compared by identity. It and null both fall back to the
        // item's own title with no stream status.
        if (info != null && info != AudioResult.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Show" and song title "Song" give "Show", two line separators,
            // then "Song"; an empty song title leaves just "Show".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero status reads as online. Current and unique listeners share one line, and
            // peak listeners, max listeners and bitrate each get their own, joined by the platform
            // line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            // No stream info means the stream status text is empty, which hides its section in the
            // dialog.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a metadata load. The load state is cleared at once, so a progress-dialog cancel
     * arriving later finds no task. The dialog swap is posted to the handler, so it runs on the
     * main thread.
     */
    void showTrackInfo(final AudioItem item, final AudioResult info) {
        infoLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // removeDialog discards the progress dialog, so the next
                    // TRACK_INFO_PROGRESS_DIALOG request builds a fresh one and starts a new load
                    // in onPrepareDialog.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Records the text in statusText even when the title view is missing, so it still reaches the
     * saved bundle. The view lookup is cached; onStop and playTrackAt reset the cache to null.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current playlist, then restores
     * the saved scroll row. When refreshPending is set it starts track 0 only if the service is
     * stopped, or paused on a different playlist. A playing session, or one paused on this
     * playlist, is left alone.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264966));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex is written by savePlaylistState in onPause and before a manual refresh; 0
            // is used when nothing is saved.
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                int scrollTo = state.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollTo);
                }
            }

            // The flag is cleared only when a playlist and service are both present; otherwise it
            // waits for onServiceConnected.
            if (refreshPending && 
                playlist != null && 
                audioService != null) {
                boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || 
                    audioService.isPaused() && !playlistIsCurrent) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * SHUFFLE only changes the tint to highlight and keeps the current drawable; the other modes
     * reset the drawable and use the dim tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, then to the service's
     * playlist. It persists the mode under PLAYLIST_MODE, updates the icon and shows the toast
     * text if there is any. Null toast text shows nothing, which the options menu uses.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist1 = null;
        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        }
        // The service playlist is shuffled again only when its order differs from the activity's
        // just-shuffled one. When both are the same instance, the tracks are shuffled once, not
        // twice.
        if (playlist1 != null) {
            playlist1.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameTracks = false;
                if (playlist != null) {
                    sameTracks = playlist1.hasSameOrder(playlist);
                }
                if (!sameTracks) {
                    playlist1.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit writes before returning, so a getShuffleMode right after reads the new mode.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads the stored mode name, with SEQUENTIAL as the default when nothing is stored. valueOf
     * throws IllegalArgumentException for a stored name not in the enum.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Reached only when getSharedPreferences returns null; then the playlist's mode, then the
        // service's, then SEQUENTIAL.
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
     * ONE_TRACK switches to the repeat-one drawable; OFF and the default use the plain drawable
     * and the dim tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The repeat-one drawable tells this mode apart from ALL_TRACKS, which uses the
                // same highlight tint.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, and the activity's playlist gets it
     * directly. Then the mode is persisted under REPEAT_MODE and shown in the icon. Empty or null
     * toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same lookup as getShuffleMode with OFF as the default. The fallbacks run only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // A stored name not in the enum makes valueOf throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Icons follow the stored modes, not the playlist objects, so they stay right before any
     * playlist loads.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Writes a snapshot to the activity's private preferences: the first fully visible row, plus
     * playback state and current index when a playlist exists. Nothing is saved until the layout
     * manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int scrollTo = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example during layout; row 0 is saved instead.
            if (scrollTo == -1) {
                scrollTo = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollTo);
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
     * A device with no telephony service counts as a phone. Only a service that reports
     * PHONE_TYPE_NONE makes this false, and that gates the ringtone menu entry and the ringtone
     * action.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)(getSystemService("phone"));
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress. Without the item yet, the
     * request waits in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared whether or not the menu exists, so a later menu build does not
     * start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Called for the Paused state from the service connection, the state broadcast and a fresh
     * playlist load.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Forces the label visible after stopping, since the blink may have ended on its hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the bar again if onStop cleared the field, then shows position 0 in both the bar and
     * the label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the bar from the service. It is disabled unless the service plays this activity's
     * playlist. Otherwise it gets duration, position and time labels, starts progressUpdater while
     * playing, and gets a drag listener. The bar is looked up on every call because onStop clears
     * the field.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || 
                !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // With no track loaded the bar is enabled at position 0 and the labels keep their
                // text.
                if (audioService.hasTrack()) {
                    // Max and progress share the service's time units, so a drag to progress p
                    // seeks straight to p.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no position yet; the bar and label show 0.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // An unknown duration, -1, shows 0:00 as the total.
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress from code reports fromUser false and
                        // is ignored. The label follows the thumb even when the service is on
                        // another playlist and no seek happens.
                        if (fromUser && 
                            audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Caches the view lookup; onStop does not clear this field, so it keeps the view it found.
     */
    private void setCurrentTime(String display) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(display);
        }
    }

    private void setTotalTime(String display) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(display);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is on this activity's playlist.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Starts a save of the playlist to the shared file name used by loadPlaylistFile and
     * expandPlaylist.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.action.SAVE", null, this, Audio264966_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264966_playlist.json");
        // The playlist goes through a static slot on the manager, not the intent, so the slot must
        // be set before startService.
        Audio264966_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four track resource arrays in the manager service and asks it
     * to save afterwards. The expander carries path, modes and owner, and its build goes into the
     * static slot. Results come back as PLAYLIST_EXPANDED or ERROR broadcasts, which stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264966_PlaylistManager.class);
        // Uses the same path as the direct build in onCreate, so both routes describe the same
        // playlist.
        Playlist.PlaylistExpander expander1 = new Playlist.PlaylistExpander(this);
        expander1.path = "Audio264966/playlist_747250_245788_264966";
        expander1.source = Playlist.PlaylistSource.AUTOMATIC;
        expander1.shuffleMode = getShuffleMode();
        expander1.repeatMode = getRepeatMode();
        expander1.ownerClassName = getClass().getName();
        // The manager reads this slot when it handles the intent, so it is filled before
        // startService.
        Audio264966_PlaylistManager.setCurrentPlaylist(expander1.build());
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264966_track_files);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264966_track_titles);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264966_track_descriptions);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264966_track_types);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264966_playlist.json");
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True when the service's playlist matches this activity's. Most UI updates and broadcast
     * handling depend on it, so the screen ignores a service playing another playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && 
        playlist != null && 
        playlist.matches(audioService.getPlaylist());
    }

    // Hands the reloaded playlist to the service, keeping the track that is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes. When the service has no playlist,
        // the new one is handed over with no index or state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service already shares the activity's instance, the index is kept and
                // only the playback state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playlist that does not match the new one keeps playing unchanged,
                    // and the new playlist is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept only while it still points at the
                    // service's current item. Otherwise the item is found in the new playlist,
                    // first by identity, then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist sits at index 3, but its item there is not the
                    // current item. The current item is then found at, say, index 5 of the new
                    // playlist, and 5 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list show the playing or paused track right away.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service then plays from the new instance, so both screens and the service share
            // it.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Tap on a list row from the adapter; it plays that row.
     */
    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry keeps the track index as its item id and the action as its group id. The info
     * entry is added only for a non-null item, the ringtone entry only on phones, and nothing is
     * added for an index outside the playlist.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && 
            playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Type and title reported to the base activity for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264966_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Possible parent activity class names from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Makes a track current on the activity's playlist and hands the whole playlist to the
     * service. Then it sends the play action with the index. Nothing is sent when the adapter has
     * no item at that index or audioService is null.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)(adapter.getItem(trackIndex));
        }
        // The item is taken from the adapter, so the index must also be valid there.
        if (item != null && 
            audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Starting the service as well as binding keeps it running after this activity unbinds
            // in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fill the title from the
            // service's now-playing text.
            titleView = null;
            final Intent finalIntent = intent;
            // With no live connection the same intent is used to bind; otherwise the bar is
            // refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(finalIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True for a non-null uri other than lastBadHtml. A null uri counts as not different, so a
     * live stream with a null uri goes straight to the empty result.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Last step of the set-sound flow, after both permissions. It checks that storage is mounted,
     * that a playlist and item exist, that the item is not a live stream, and for a ringtone that
     * the device is a phone. Then it passes item, folder and type to SetRingtoneService. A failed
     * check shows a long toast instead.
     */
    private void setAsSound(int trackIndex, final int ringtoneType) {
        // "mounted" is the value Environment reports for mounted external storage.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    // Live streams have no file to use as a sound, so they are refused with the
                    // sound type's name.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The folder is sent with the item so the service can resolve asset paths
                        // the same way onPrepareDialog does.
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step when write-settings access is missing. After the user confirms, it opens the
     * system screen for this package, and onActivityResult continues with requestSoundPermission
     * using the stored pending values. Declining or cancelling clears them.
     */
    private void requestWriteSettings(final int ringtoneType, int trackIndex) {
        pendingPermType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case -1:
                        // Opens the system page where the user grants write-settings access to
                        // this package.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * -1 means no color was supplied: highlight comes from the toolbar theme's text color, or
     * keeps its previous value if that attribute is absent. dimColor is derived from highlight
     * through the same theme, or equals highlight without it.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeString = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeString != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeString));
            }
        } else {
            highlightColor = color;
        }
        // dim starts equal to highlight so it is defined when the theme attribute is missing.
        dimColor = highlightColor;
        int themeString = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeString != 0) {
            dimColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, themeString), highlightColor);
        }

        ImageView playIcon = (ImageView)(findViewById(R.id.play));
        if (playIcon != null) {
            playIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)(findViewById(R.id.pause));
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)(findViewById(R.id.track_title));
        if (titleText != null) {
            titleText.setTextColor(highlightColor);
        }

        TextView currentTimeText = (TextView)(findViewById(R.id.time_current));
        if (currentTimeText != null) {
            currentTimeText.setTextColor(highlightColor);
        }

        ImageView prevIcon = (ImageView)(findViewById(R.id.prev));
        if (prevIcon != null) {
            prevIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)(findViewById(R.id.next));
        if (nextIcon != null) {
            nextIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start dim here; updateModeIcons later sets highlight for an active
        // shuffle or repeat mode.
        ImageView shuffleIcon = (ImageView)(findViewById(R.id.indicator_shuffle));
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)(findViewById(R.id.indicator_repeat));
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)(findViewById(R.id.time_total));
        if (totalTimeText != null) {
            totalTimeText.setTextColor(highlightColor);
        }
    }

    /**
     * Only the write-settings request is handled here; every result still reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The result code is ignored and access is checked directly, since leaving the
                // system screen gives the same code either way.
                if (canWriteSettings()) {
                    if (pendingPermType != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingPermType, pendingTrackIndex);
                    }
                } else {
                    pendingPermType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves list position and playback snapshot each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        // Cleared here and set again only if a configuration change follows.
        configRetained = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the action from the group id and the track index from the item id. For sound actions
     * the write-settings check comes first, then the storage permission. Every matched group
     * reports handled even when its guard skipped the action; unknown groups and item id -1 go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean handled;
        // -1 marks an item with no track index, handled by the base class.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // The break inside the if leaves the switch; without write access, control
                        // falls through to requestWriteSettings.
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                            break;
                        }
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                            break;
                        }
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                            break;
                        }
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, trackIndex);
                    }
                    break;

                // Shares the track's description as plain text through the system chooser, or
                // shows a toast when there is no playlist or item.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String text = describeItem(trackItem);
                                // Empty description text falls back to the listening_to format
                                // with the app name.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : text;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Info request: the track is stored in pendingItem and the progress dialog is
                // shown, whose onPrepareDialog starts the load.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingItem = trackItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // With the cache service bound the download is requested directly;
                            // otherwise an intent starts AudioCacheService with the uri and an
                            // autoplay flag of true.
                            if (cacheService != null) {
                                cacheService.requestDownload(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download only.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // The break inside the if skips the intent path; the intent sends
                            // autoplay false to match the direct call.
                            if (cacheService != null) {
                                cacheService.requestDownload(trackItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; there is no intent path for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(trackIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(trackIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause the current track.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Acts only on the current track of the playlist the service is playing;
                        // any other row is left alone.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop the current track.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Same guard as pause: only the current track of the playing playlist is
                        // stopped.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind the track to its start.
                    if (audioService != null && playlist != null) {
                        // changed records whether any progress was reset, so the list redraws only
                        // after a real change.
                        boolean changed;
                        // The current track of the playing playlist also seeks to 0. Any track's
                        // saved cache progress is reset when the cache service is bound.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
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

                case 19:
                    // Delete the downloaded file.
                    if (playlist != null) {
                        // With the cache service bound the file is deleted directly; otherwise a
                        // DELETE intent starts it with the uri.
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(trackItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    // Returns at once, so an unknown group skips the handled flag below.
                    return super.onContextItemSelected(item);
            }
            // Every case that breaks from the switch counts as handled.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * result false hands the item on to the base class afterwards. The shuffle entries change the
     * mode and also return false, so the base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; each case that does not consume its item sets it to false.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position first so refreshTrackList can restore it once the expanded
            // playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            // Repeat entries need a playlist; without one the base class gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            // Builds share text for whatever is playing now, falling back to the app name.
            case R.id.share:
                String text = "";

                // The service's now-playing text is used unless it is the no-track placeholder,
                // and a remote current item adds its uri. Without a service track, the playlist's
                // current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))){
                            text += getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item1.uri;
                        }
                    }
                } else if (playlist != null) {
                    // -1 means no current track, which leaves the text empty for the fallback.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        text += describeItem(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to the listening_to format with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // Stop is sent without checking which playlist the service is playing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                result = false;
                break;
        }
        // Unhandled items go to the base class.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                // An unexpected mode checks the repeat-off entry.
                switch (repeatMode) {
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
     * For an expandable playlist, the manager's last status picks the reload. EXPANDED expands
     * again from resources, SAVED reloads the file with an 86400000 ms (24 hour) maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // The status is read from the manager and not from this activity, so it reflects work
            // done while the screen was stopped.
            PlaylistStatus status = Audio264966_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 become sound types 1, 2 and 4. A denial, or the empty result array
     * of an interrupted request, skips setAsSound. The pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // Only the first result is checked, since each request asks for the single storage
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            // Other request codes go to the base class, and the pending sound request is still
            // cleared.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after use, so a stale index cannot be reused by a later callback.
        pendingPermType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs during a configuration change after onPause has cleared configRetained, so the flag
     * stays true only across that restart.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the track still waiting for info, the dialog fields, refresh
     * flags and status text. The info dialog's scroll is read from its view, and only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A pending item means a load was still running; onCreate treats it as info wanted.
        if (pendingItem != null) {
            bundle.putParcelable(BUNDLE_TRACK_INFO_WANTED, pendingItem);
        }

        bundle.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);

        bundle.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // When the dialog is not showing the scroll key is left out, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);

        bundle.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);

        bundle.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);

        bundle.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);

        bundle.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

        bundle.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Saving progressPending lets a refresh animation started before recreation resume in the
        // new menu.
        bundle.putBoolean(BUNDLE_START_PROGRESS, progressPending);

        bundle.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefresh);

        bundle.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);

        bundle.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService unless a bind is active or pending, registers each of the three
     * receivers once, and refreshes the seek bar. onStop undoes each step, so they repeat on every
     * start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceStarting stays true until onStop, guarding against a second bind before the
        // connection callback.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service for the binding without starting it; play
            // intents start it separately.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts handled by AudioServiceReceiver: state, now-playing text, position,
        // track change and error.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");

            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");

            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");

            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");

            // The default category is added to each filter.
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

        // Outcomes of the playlist manager's load, save and expand work, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the bar from whatever the service already knows, before any broadcast arrives.
        updateSeekBar();
    }

    /**
     * Mirrors onStart, so onStart can redo every step. It saves an expandable playlist unless the
     * manager is already saving or expanding, cancels the cache task, unbinds, unregisters each
     * receiver and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager works keeps it from being handed a playlist that is
        // about to be replaced.
        if (playlistExpandable && !Audio264966_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // cancel(true) interrupts the background thread; the loop in doInBackground also checks
        // isCancelled for each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarting is included so a bind still in progress is also released.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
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

        // Views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Runs on every showDialog. The info dialog fills each section and hides its heading, rule and
     * text when the field is empty. The progress dialog starts the metadata load for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Other dialog ids only get the base class preparation.
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && 
                    trackInfoView != null) {
                    TextView titleText = (TextView)(trackInfoView.findViewById(R.id.title_text));
                    if (titleText != null) {
                        // A missing or empty title shows the no-title text rather than hiding the
                        // row.
                        if (trackInfoTitle == null || 
                            trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    // Artist, album and year each hide heading, rule and text together when empty;
                    // fillTrackInfo leaves them empty, so these rows only show restored values.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)(trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist == null || 
                        trackInfoArtist.length() <= 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)(trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum == null || 
                        trackInfoAlbum.length() <= 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)(trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear == null || 
                        trackInfoYear.length() <= 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    // The stream status section shows only for a live stream whose metadata
                    // arrived.
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast == null || 
                        trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)(trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription == null || 
                        trackInfoDescription.length() <= 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after layout, when the content height is known
                                // and the offset can be reached.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            // Starts the info load for pendingItem. Live streams fetch online metadata unless
            // their uri equals lastBadHtml; assets are read through a file descriptor under the
            // playlist folder; other items are read by uri.
            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use OnlineMetadataTask; all other items use FileInfoTask.
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri is null or equals lastBadHtml skips the fetch
                        // and shows the item with empty stream info.
                        if (isDifferentHtml(item.uri)) {
                            pendingItem = item;
                            OnlineMetadataTask.LoadListener reader = new Audio264966MetadataListener(this, item);
                            OnlineMetadataTask task = new OnlineMetadataTask(reader);
                            infoLoadTask = task;
                            task.execute(new String[] {
                                item.uri
                            });
                        } else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener reader = new Audio264966TrackInfoListener(this, item);
                        // Asset items need an open file descriptor, so this path can fail before
                        // the task starts.
                        if (item.isAsset()) {
                            FileInfoTask task = new FileInfoTask(reader);
                            infoLoadTask = task;
                            try {
                                String sourceUrl = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + sourceUrl : sourceUrl;
                                task.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(path)
                                });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the load state is cleared and
                                // Audio264966ShowInfoTask is posted for the item.
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio264966ShowInfoTask(this, item));
                                }
                            }
                        } else {
                            // Non-asset items pass their uri to FileInfoTask.
                            FileInfoTask task = new FileInfoTask(reader);
                            infoLoadTask = task;
                            task.execute(new String[] {
                                item.uri
                            });
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, for example after a cancel, Audio264966ErrorTask is
                    // posted instead of starting a load.
                    handler.post(new Audio264966ErrorTask(this));
                }
                break;
        }
    }

    /**
     * The share item is pinned to the bar with an icon, or removed when shareActionShown is false.
     * The refresh item is kept only when needRefresh is true, and a progress request made before
     * the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
            final MenuItem item = menu.findItem(R.id.share);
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

        // refreshMenuItem must be set before startRefreshAnimation, which needs it to expand.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class overload with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the controls and list, restores saved state, then obtains the playlist. If the
     * manager is idle, an expandable playlist is loaded through it and a plain one is built from
     * resources. If the manager is busy, the activity waits for its broadcast and only sets flags.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264966_activity_title);

        // The control bar is inflated into the stub here and wired to onClick below.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout, so R.id.music_controls
            // still finds the controls later.
            stub.setInflatedId(View.NO_ID);
            // If inflation gives no view the stub is hidden, and later lookups of the control
            // views return null.
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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

        // The list view is assumed present in audio_main; its adapter is created later by
        // refreshTrackList.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        //use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills the -1 default with the app name resource id, which the share fallback passes to
        // AppInfo.getAppName.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // True when a track info dialog was pending or showing before recreation; it asks for a
        // fresh playlist load below.
        boolean infoWanted = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingItem = (AudioItem)(savedInstanceState.getParcelable(BUNDLE_TRACK_INFO_WANTED));
            // A pending item means a load was interrupted; otherwise a dialog that was showing
            // counts.
            if (pendingItem != null) {
                infoWanted = true;
            } else {
                infoWanted = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);

            // Missing key gives 0, the top of the dialog.
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            // Shows the restored status at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);

            needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }

        // A restarted activity never carries over an automatic first-track start.
        refreshPending = false;

        // Loading is started only when the manager is idle; otherwise its running work will
        // broadcast the result.
        if (!Audio264966_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264966_track_types, R.array.Audio264966_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Passes a maximum age of 0 when an info dialog is wanted or showing, otherwise
                // 86400000 ms (24 hours).
                loadPlaylistFile(infoWanted || showingTrackInfo ? 0L : 86400000L);
            } else {
                // Plain playlists are built in place from the same four resource arrays that
                // expandPlaylist passes to the manager.
                Playlist.PlaylistExpander expander2 = new Playlist.PlaylistExpander(this);
                expander2.path = "Audio264966/playlist_747250_245788_264966";
                Playlist.PlaylistExpander expander3 = expander2.fromResources(this, R.array.Audio264966_track_files, R.array.Audio264966_track_titles, R.array.Audio264966_track_descriptions, R.array.Audio264966_track_types);
                expander3.source = Playlist.PlaylistSource.AUTOMATIC;
                expander3.shuffleMode = getShuffleMode();
                expander3.repeatMode = getRepeatMode();
                expander3.ownerClassName = getClass().getName();
                // Stored modes are applied before build, so the new playlist starts in the user's
                // shuffle and repeat modes.
                playlist = expander3.build();
                refreshTrackList();
            }
        } else {
            // A fresh start while the manager is busy still needs the flags; after recreation they
            // came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio264966_track_types, R.array.Audio264966_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running resumes its refresh animation, which waits in
            // progressPending until the menu exists.
            final boolean refreshing = Audio264966_PlaylistManager.isExpanding(this);
            if (refreshing) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner ad into the content ad layout.
        AdManager.loadBanner(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));

        // Records the display rotation.
        final WindowManager windowManager = (WindowManager)(getSystemService(Context.WINDOW_SERVICE));
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 uses the toolbar theme's colors until onToolbarSwatchReady supplies one.
        applyColorTheme(-1);
    }

    /**
     * Each dialog is built once per id until removeDialog discards it. The info view is inflated
     * here and kept in trackInfoView for onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialog) {
        Dialog result;
        switch (dialog) {
            case TRACK_INFO_DIALOG:
                // Inflated with no parent, since the dialog builder attaches it.
                trackInfoView = LayoutInflater.from(Audio264966.this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                result = builder.create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // Indeterminate, because the loads report no progress; cancelling it stops the
                // running load.
                final ProgressDialog pb = new ProgressDialog(Audio264966.this);

                pb.setMessage(getString(R.string.getting_track_info));

                pb.setIndeterminate(true);

                pb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface di) {
                        // Without a running task the cancel only closes the dialog and leaves
                        // pendingItem set.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                result = pb;
                break;

            default:
                result = super.onCreateDialog(dialog);
        }
        return result;
    }

    /**
     * Stops the metadata task and the blink timer, then drops the service reference so no late
     * callback uses it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the load; pendingItem is cleared either way.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;

        if (timeBlinker != null) {
            timeBlinker.stop();
        }

        // Cleared last, after the base class's teardown.
        audioService = null;
    }

    /**
     * Handles the control bar buttons. Play hands the activity's playlist to the service. Prev and
     * next use the service only while it plays this playlist and otherwise move this list's own
     * index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each
     * with a toast.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always switches the service to this activity's playlist, even if it was
                    // playing another.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio264966.this, audioService.getClass());
                    // Plays the current index, or 0 with no playlist.
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio264966.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio264966.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service is on another playlist, prev only moves this list's current
                // index and redraws; nothing plays.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio264966.this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moves the activity's current index back and redraws without playing.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio264966.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio264966.this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL tells the playlist this advance comes from a button and not from a
                    // finished track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio264966.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-way toggle based on the stored mode.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: from OFF one tap gives ONE_TRACK, a second ALL_TRACKS, a third OFF.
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * A -1 swatch keeps the control bar background. lightPrimaryRgb goes to applyColorTheme, where
     * -1 again means the theme's defaults.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchRgb, final int lightPrimaryRgb) {
        // The control bar is colored to match the toolbar swatch.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Recolors the controls even when the swatch is -1, so the highlight color is always
        // refreshed.
        applyColorTheme(lightPrimaryRgb);
    }

    /**
     * Supplies the layout for the base class to install.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Null or empty messages are ignored. One Toast is reused, so rapid mode toggles replace its
     * text instead of queueing new toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                // Created lazily with empty text and filled before each show.
                if (toast == null) {
                    toast = Toast.makeText(Audio264966.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Listens to playback broadcasts and ignores them all while the service plays a different
     * playlist. State changes update title, buttons, progress and blink, then redraw the list so
     * row state follows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first, so a foreign playlist's state never changes this screen.
            if (isPlaylistPlaying()) {
                if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                    intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing shows the pause button and resets progress before the
                            // track has a duration.
                            updatePlayPauseVisibility(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            // A stop resets progress, shows play and stops the blink.
                            resetProgress();
                            updatePlayPauseVisibility(false);
                            stopTimeBlink();
                            // The title is blanked unless it already shows the no-track text,
                            // which keeps that placeholder.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                        // Playing refreshes the whole bar, which also restarts progressUpdater.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            stopTimeBlink();
                            break;
                        }
                        // Paused shows play and starts the time blink; progressUpdater stops on
                        // its own because the service no longer reports playing.
                        case Paused: {
                            updatePlayPauseVisibility(false);
                            startTimeBlink();
                            break;
                        }
                        default:
                            break;
                    }

                    // Redraw after any state change so list rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and label directly, between progressUpdater
                    // ticks.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no-track placeholder. While stopped, new text is
                    // blanked unless the placeholder is already showing.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        nowPlaying = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title; a missing message leaves the title as it was.
                    String errorMessage = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * LOADED and EXPANDED both take the manager's static playlist, reapply the stored modes, sync
     * it into the service and redraw the list. LOADED also saves the file and refreshes the bar,
     * NOT_LOADED falls back to expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since it compares the service's playlist
                // with the old one; a service with no playlist also qualifies.
                final boolean shouldBeginPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result in this static slot; null leaves the current
                // playlist in place.
                Playlist playlist1 = Audio264966_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs before redrawing, so the list shows the index and state taken from the
                    // service.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // The loaded playlist is saved again under the shared file name.
                    savePlaylistFile();
                    // Hands the new instance to the service without starting playback.
                    if (shouldBeginPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file falls back to a full expansion from resources.
                expandPlaylist();
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean shouldBeginPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist1 = Audio264966_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (shouldBeginPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the animation even when the manager published no playlist.
                stopRefreshAnimation();
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264966.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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
     * Background pass that reconciles cache records with the playlist and service. It clears the
     * cached flag of files no longer on disk, requeues QUEUED downloads, marks tracks that stopped
     * being current as STOPPED, and gives the current track STREAMING, PLAYING or PAUSED. It
     * returns whether anything changed, and onPostExecute redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads from its background thread.
         */
        Audio264966 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // With no playlist or no cache service the task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both come from CacheSettings.isAvailable. When it is false, fileExists is false
                // for every cached item, so all are unmarked, and queued items are not requeued.
                boolean deleteAllowed = CacheSettings.isAvailable();
                boolean queueAllowed = CacheSettings.isAvailable();

                // With a playback service, play state is reconciled as well as files.
                if (activity.audioService != null) {
                    // Status updates apply only when the service plays this playlist.
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so isSameTrack
                    // matches no track here.
                    AudioItem itemCurrent = (currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // Checks isCancelled before each item, so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUrl = item.uri;
                            final boolean isCurrent = item.isSameTrack(itemCurrent);
                            // Items unknown to the cache service only get the play-state update
                            // below.
                            if (activity.cacheService.contains(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    // The track file may have been deleted in the meantime.
                                    boolean fileExists = (deleteAllowed && activity.cacheService != null && itemUrl != null && itemUrl.length() > 0 && new File(activity.cacheService.getPath(itemUrl)).exists() ? true : false);
                                    // A cached record whose file is gone is unmarked, so the list
                                    // stops showing it as downloaded.
                                    if (!fileExists) {
                                        activity.cacheService.setCached(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                // QUEUED items are requeued; PLAYING or STREAMING items that are
                                // not current become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Add the item to the download queue again.
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrent)) {
                                    // Items that are no longer playing are marked as stopped.
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    // Each status write sets changed, so the list is redrawn after
                                    // the pass.
                                    changed = true;
                                }
                            }

                            // Update status for currently playing/streaming track.
                            if (currentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the on-disk check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            // Only known, cached items are checked against the disk.
                            if (activity.cacheService.contains(itemUrl) && activity.cacheService.getItem(itemUrl).cached) {
                                // The track file may have been deleted in the meantime.
                                boolean fileExists = (deleteAllowed && activity.cacheService != null && itemUrl != null && itemUrl.length() > 0 && new File(activity.cacheService.getPath(itemUrl)).exists() ? true : false);
                                if (!fileExists) {
                                    activity.cacheService.setCached(itemUrl, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because this raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground. A cancelled task, unchanged data or a
         * missing list skips the redraw.
         */
        @Override
        protected void onPostExecute(Object cacheDataChanged) {
            boolean cacheDataIsChanged = ((Boolean)(cacheDataChanged)).booleanValue();
            if (!isCancelled() && cacheDataIsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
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

}
