/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. On create it either builds the playlist directly
 * from resource arrays or, when the playlist is expandable, asks Audio264974_PlaylistManager to
 * load it from a saved JSON file, falling back to expansion from resources when loading fails;
 * results come back as broadcasts handled by PlaylistManagerReceiver. Whenever the service
 * connects or a new playlist arrives, the activity's playlist and the service's playlist are
 * reconciled with matches(), and most playback UI updates run only while
 * isCurrentPlaylistPlaying() holds. Shuffle and repeat modes are kept in shared preferences, the
 * list scroll position in activity preferences, and track-info dialog state in the saved instance
 * bundle. Setting a track as ringtone, notification or alarm sound passes through the
 * write-settings and storage-permission steps before SetRingtoneService is started.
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

import com.obvirel.ustadzzainabukautsar.offline.Playlist.AdvanceReason;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.PlaylistExpander;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.PlaylistSource;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.RepeatMode;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also the track adapter's
 * selection and context-menu listener, so taps on rows come back through onTrackSelected and long
 * presses through onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio264974 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether a parent screen can be reached for the "material" style.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean autoPlayEnabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string to decide when the title may be
     * blanked.
     */
    private String statusText;
    private int toolbarSwatch;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TrackCacheTask trackCacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track-info dialog (id 2) shows: showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; if it survives
     * recreation, onCreate loads the playlist with a maximum age of 0 and onPrepareDialog restarts
     * the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch that is currently running for the track-info dialog; it is cancelled when the progress
     * dialog is cancelled and in onDestroy, and cleared by showTrackInfo once results arrive.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live stream's URI by hasNewErrorHtml; when the two are equal the online
     * metadata fetch is skipped and the dialog is shown with empty metadata. It is written from
     * and to the instance bundle.
     */
    volatile String lastErrorHtml;
    /**
     * Chooses between the load/expand path through the playlist manager and the direct build from
     * resources; it also decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and then clears
     * the flag, so the automatic start happens at most once per set.
     */
    private boolean pendingRefresh;
    /**
     * Set true when the activity hands over a retained instance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * The value -1 means not yet assigned; onCreate fills it in and the share paths pass it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays showRefreshProgress once the refresh item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists and survives recreation through the instance bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; both dialog buttons clear it, and
     * onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Pending ringtone request, with -1 meaning none. The type values 1, 2 and 3 stand for
     * ringtone, notification and alarm and are also the context-menu group ids and the permission
     * request codes, so the three places share one numbering.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    private CacheSession pendingCacheTask;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting tint for the controls; applyThemeColors replaces it and derives inactiveColor from
     * it before any indicator is drawn.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
     * bindService is called, so onStart and playTrackAt do not bind a second time before the
     * connection arrives; onStop clears both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private static final String SHARE_MENU_TYPE = "text/plain";
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted from background callbacks
     * (metadata listeners, error tasks) runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Connection to AudioService; on connect it refreshes the seek bar, restores the blink for a
     * paused track, reconciles the playlists and redraws the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes out of the reference held by the returned ServiceBinder,
            // so this only works for binders handed out by the in-process service.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Run first so the seek bar, time labels and play/pause buttons reflect what the
            // service is already doing before the playlists are compared.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinker != null)
                    blinker.start();

            // When the service holds a non-empty playlist that matches this one, the activity
            // adopts the service's instance so both share one current index and state; a
            // non-matching non-empty service playlist is left in place, and an empty or missing
            // one is replaced with this activity's playlist.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Handing over a playlist here resets the start index and turns autoplay
                        // off, so connecting to the service does not by itself begin playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final TrackListAdapter adapter = ((TrackListAdapter)recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that was waiting for the service now starts track 0; the flag is
                // cleared so it is not repeated on a later reconnect.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are drawn from the stored preferences, not from the service playlist,
            // so they show what the user chose last.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; the audioService reference stays set until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it stores the service and asks it for this
     * activity's cache file, and on disconnect it drops the pending cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            String cacheFilename = "Audio264974_cache.dat";
            audioCacheService.requestCacheFile(cacheFilename);
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Always yields "audio_event": the literal is lower-cased and the suffix appended.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxPlaylistAge in
     * milliseconds; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxPlaylistAge) {
        final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.action.LOAD",
                null, this, Audio264974_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264974_playlist.json");
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * Builds an expander-based playlist skeleton with the current shuffle and repeat modes, stores
     * it in the manager's static slot, then starts the EXPAND action with the four resource-array
     * ids; the spinner shown here is hidden by the PLAYLIST_EXPANDED broadcast or by an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio264974_PlaylistManager.class);

        final PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.path = "Audio264974/playlist_747250_245788_264974";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        final Playlist expandablePlaylist = playlistExpander.build();
        // Placed in the manager's static slot before the EXPAND intent is sent, so the intent
        // itself only carries resource ids and file options.
        Audio264974_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264974_track_files);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264974_track_titles);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264974_track_descriptions);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264974_track_types);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264974_playlist.json");
        // Asks the manager to write the expanded playlist to the same JSON file that loadPlaylist
        // reads, which is why the EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the activity's playlist into the manager's static slot and starts the SAVE action for
     * the JSON file; the resulting PLAYLIST_SAVED broadcast is received but needs no handling.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.action.SAVE",
                null, this, Audio264974_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264974_playlist.json");
        Audio264974_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Each tick flips the current-time label between visible and invisible; the blink is started
     * when playback pauses and stopped, with the label made visible again, on stop, play and
     * prepare.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag is flipped after it is applied, so starting from false the first tick
                // hides the label, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label once a second while the service reports playing; it
     * reschedules itself only in that case, so it stops by itself on pause or stop, and also once
     * onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the label falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Remembers the first fully visible row, using 0 when no row is fully visible, together with
     * the playlist's playback state name and current index; refreshAdapter later scrolls back to
     * "listIndex". commit() writes synchronously, so the values are stored before the activity
     * goes further into the background.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Builds the share text for a track. A title with details gets them in brackets in artist,
     * album, year order; for example title "T", artist "A" and year "2000" give "T (A, 2000)".
     * Remote tracks also get their URI appended after a space. Without a title the URI alone is
     * used, and with neither the text is empty; the result is finally wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(final AudioItem track) {
        String currentTrack;
        if (track != null) {
            currentTrack = track.title;
            if (currentTrack != null && currentTrack.length() > 0) {
                final String artist = track.artist;
                final String album = track.album;
                final String year = track.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = currentTrack + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    currentTrack = details + ")";
                }

                // The URI is appended only in the branch with a title, because the untitled branch
                // already uses the URI itself.
                if (track.isRemote()) {
                    if (currentTrack.length() > 0)
                        currentTrack = currentTrack + " ";
                    currentTrack = currentTrack + track.uri;
                }
            }
            else if (track.uri != null && track.uri.length() > 0)
                currentTrack = track.uri;
            else
                currentTrack = "";
        }
        else
            currentTrack = "";

        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * Stores the pending type and track first, because every later step (dialog button, permission
     * callback) reads them from the fields. If storage permission is already granted the ringtone
     * is set at once and the pending values cleared; otherwise either a rationale dialog or the
     * system request follows, with the request type as the request code so
     * onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermission(final int requestType, final int track) {
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read at click time, which still holds the type
                                // stored when the dialog was shown.
                                ActivityCompat.requestPermissions(Audio264974.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showConfirmDialog(message, listener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // Only 1, 2 and 3 do anything; any other type falls through and just clears the
            // pending values.
            switch (requestType) {
                case 1:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Called by the metadata and file-info listeners. It clears the running task and pending item
     * straight away, then posts the dialog work to the handler so it runs on the UI thread: the
     * progress dialog is removed, the info fields are filled and the info dialog (id 2) is shown.
     */
    void showTrackInfo(final AudioItem track, final AudioResult metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // The comparison is by reference: only the exact instance returned by
                    // AudioResult.empty() counts as no metadata.
                    if (metadata != null && metadata != AudioResult.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        // A non-empty song title from the stream is added under the track title
                        // after two line separators, for example "Talk" and "Song" give "Talk", a
                        // blank line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else
                            trackInfoTitle = track.title;

                        StringBuilder builder = new StringBuilder();
                        // A non-zero status is shown as online, zero as offline; the listener
                        // counts and bitrate follow, one per line.
                        builder.append(metadata.status != 0? getString(R.string.metadata_status_online):
                                getString(R.string.metadata_status_offline));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));

                        trackInfoShoutcast = builder.toString();
                    }
                    else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are reset to empty here, so onPrepareDialog hides
                    // those sections for every freshly fetched track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    // A new track always opens at the top of the description; only a restored
                    // dialog reuses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewErrorHtml(track.uri);
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only records the
     * request so onCreateOptionsMenu can show it once the item is found.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request in every case, so a spinner asked for before the menu existed is
     * not shown afterwards.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears the field. The bar is
     * enabled only when the service plays this activity's playlist; then max, progress and both
     * time labels are taken from the service, the once-a-second updater is scheduled while
     * playing, and a fresh change listener is installed.
     */
    private void updateSeekBar() {
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // is the case after playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user count; when the service is playing another
                        // playlist the label follows the thumb but no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reuses one Toast object, so a new message replaces the one on screen instead of queueing
     * behind it. Null or empty text shows nothing.
     */
    private void showToast(final String text) {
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
     * Exactly one of the two buttons ends up visible when both exist: pause only when isPlaying is
     * true and the service is on this activity's playlist, play in every other case.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean updateButtons = false;
        if (isPlaying && isCurrentPlaylistPlaying())
            updateButtons = true;

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (updateButtons) {
                playButton.setVisibility(View.GONE);
            }
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (updateButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it with the dimmed colour;
     * SHUFFLE keeps the current drawable and tints it with the active colour.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        final ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon dimmed, ONE_TRACK switches to the
     * repeat-one icon, and ALL_TRACKS shows the plain icon; both repeat modes end with the active
     * colour.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView indicatorButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist and shuffles both
     * when switching on. The service copy is shuffled only when its order differs from the
     * activity's, so when both are the same instance, or already share the same order after the
     * first shuffle, the order is not mixed a second time. The mode is then stored under
     * "PLAYLIST_MODE", and a toast is shown only for non-empty text.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null? !servicePlaylist.hasSameOrder(playlist):
                    true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sends the mode to the service and the activity playlist, redraws the indicator, stores the
     * mode under "REPEAT_MODE" in the same preferences file the getters read, and shows a toast
     * only for non-empty text.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * From Android M on, changing system sounds needs the separate write-settings grant; earlier
     * versions need no extra step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Reports telephony when no TelephonyManager is returned or the phone type is anything but
     * NONE, so only devices that positively report no phone radio lose the ringtone option.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package with request code 50; onActivityResult continues with the storage-permission
     * step when the grant was given.
     */
    private void requestWriteSettingsPermission(final int requestType, final int track) {
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showConfirmDialog(message, listener, onCancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart through the which argument;
     * cancelling by back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and telephony for the ringtone type only. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the ringtone type; each
     * failure shows its own long toast.
     */
    private void setRingtoneFromItem(final int track, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for unknown types; every call here passes one
                        // of the three RingtoneManager constants.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean haveTelephony = hasTelephony();
                        if (!haveTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; nothing is shown when the layout has no
     * current-time view.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered and saved even if no
     * title view is found.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = ((TextView)findViewById(R.id.track_title));
        }

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Resolves the tint colours and applies them to the controls. An override of -1 (from
     * onCreate, or a missing swatch in onToolbarSwatchReady) takes the text colour of the toolbar
     * theme; any other value is used as is. The dimmed inactive colour is derived from the active
     * one, and the shuffle and repeat icons start dimmed until their indicators are redrawn.
     */
    private void applyThemeColors(int overrideColor) {
        // -1 means: take the color from the toolbar theme.
        if (overrideColor == -1) {
            int materialThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (materialThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, materialThemeResId));
            }
        }
        else {
            activeColor = overrideColor;
        }

        // Falls back to the active colour when no toolbar theme resource is found, so indicators
        // then look the same as active controls.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    // Carries the service's current track and state over to the new playlist and hands it to the service.
    private void savePlaylistState(final Playlist newPlaylist) {
        // Playlist.sync() runs before the comparison. In both callers the playlist field already
        // points at newPlaylist, so the isSameInstance test asks whether the service already holds
        // the new instance; if not, a service playlist that does not match the new one is left
        // alone and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only when it is set and still points at
                    // the item the service is playing; otherwise the playing item is looked up in
                    // the new playlist, first by identity and then by URI. For example, a playing
                    // item with URI "x" found at position 5 of the new list makes 5 the current
                    // index, while an index of -1 leaves the current index unchanged.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            track = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(track))
                        newPlaylist.setCurrentIndex(track);
                }

                // The service's playback state is copied onto the new playlist so the list can
                // show it, even when the service already holds this instance.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist, held this instance, or held a matching
            // one; the new playlist is handed over and playback restarts from index 0 only when
            // asked.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Marks the index as current, then looks the item up through the list adapter; nothing is sent
     * when the adapter has no item there or the service is not connected. The play intent carries
     * the index, the cached title view is dropped so updateSeekBar fetches the new title, and the
     * service is bound if that has not happened yet.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final TrackListAdapter adapter = ((TrackListAdapter)recyclerView.getAdapter());
        final AudioItem track = ((adapter != null)?(AudioItem)adapter.getItem(index): null);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePosition. A pending refresh starts track 0 when the service is stopped, or
     * paused on a different playlist; a service paused on this playlist keeps its place.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new TrackListAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio264974));
            }
            else {
                final TrackListAdapter adapter = ((TrackListAdapter)recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // savePlaylistState must already have handed the new playlist to the service for the
            // matches test here to see it, which is why the receiver calls it before this method.
            if (pendingRefresh && playlist != null && audioService != null) {
                final boolean playingSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingSame) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default. Because valueOf either returns a constant or
     * throws for an unknown name, the playlist, service and OFF fallbacks are reached only when no
     * preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for "PLAYLIST_MODE" with SEQUENTIAL as the default; an unknown
     * stored name makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
            shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * True when the service's playlist matches this activity's, whatever the actual playback state
     * is, so a paused or stopped service on the same list also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A null URI never counts as new; otherwise any value other than lastErrorHtml does.
     */
    private boolean hasNewErrorHtml(final String html) {
        return (html != null && !html.equals(lastErrorHtml));
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public final void onReceive(final Context context, final Intent intent) {

        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one, a failed load starts expansion from resources, and an expansion error hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // had no playlist or was on the previous playlist of this activity.
                final boolean wasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio264974_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file held, so the user's
                    // latest choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new playlist before the adapter refresh, so the
                    // pending-refresh check in refreshAdapter compares against it.
                    savePlaylistState(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writing the playlist back stores it with the modes just applied.
                    savePlaylist();

                    // A service that had no playlist or was on the old one is handed the new
                    // instance again and restarts from index 0.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A service paused on this playlist resumes the blinking time label, just as a
                    // Paused state broadcast would.
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays; that
                // expansion also saves the result.
                expandPlaylist();
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that the playlist is not saved again here
                // and the refresh spinner is hidden even when the manager holds no playlist.
                final boolean wasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio264974_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    savePlaylistState(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum name; only ERROR_EXPANDING is acted on, and a
                // name outside PlaylistStatus makes valueOf throw.
                final String statusString = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every service broadcast is ignored unless the service is on this activity's playlist, so
     * another list playing in the background does not move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                    intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    // The state extra must hold a PlaybackState name; a missing or unknown value
                    // makes valueOf throw.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Stopped:
                            // The bar may not be looked up yet, because updateSeekBar does that
                            // only on start, on connection and on playback changes.
                            if (seekBar == null) {
                                seekBar = ((SeekBar)findViewById(R.id.seekbar));
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Stopping clears the title unless it already shows the no_track text,
                            // which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;

                        // The pause button is shown already while preparing, and the bar and time
                        // restart at zero for the new track.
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
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so each one can show its track's current
                    // state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need a seek bar found earlier; without one the broadcast is
                    // dropped.
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text is replaced by the no_track string. A non-empty text that
                    // arrives while the service is stopped is blanked unless the title already
                    // shows no_track; for example "Song A" after a stop becomes "".
                    String nowPlayingText = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message leaves
                    // the title as it was.
                    final String errorMessage = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the service is playing; owner must be set before execute, and the Boolean result
     * says whether any record changed.
     */
    final class TrackCacheTask extends AsyncTask {
        Audio264974 owner;

        protected final Object doInBackground(final Object[] params) {
            boolean updated = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both flags come from CacheSettings.isAvailable(), so they are either both on or
                // both off.
                boolean deletePurged = CacheSettings.isAvailable();
                boolean queueCaching = CacheSettings.isAvailable();
                if (owner.audioService != null) {
                    final boolean playing = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = playing? owner.audioService.getCurrentItem(): AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean match = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.contains(fromUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    // With the cache unavailable every cached entry is unmarked;
                                    // with it available only entries whose file no longer exists
                                    // at the cache path are. For example, a cached track whose
                                    // file was removed loses its cached mark, while one still on
                                    // disk keeps it.
                                    boolean deleteItem = !deletePurged;
                                    if (!deleteItem) {
                                        deleteItem = (owner.audioCacheService == null || fromUri == null || fromUri.length() <= 0 || !new File(owner.audioCacheService.getPath(fromUri)).exists());
                                    }

                                    if (deleteItem) {
                                        owner.audioCacheService.setCached(fromUri, false);
                                        updated = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry asks for its download again when the track can be
                                // downloaded and is not a live stream.
                                if (queueCaching && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record on a track the service is not
                                    // playing from this list is reset to STOPPED.
                                    if (!playing || !match) {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while it is paused.
                            if (playing && match) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected service only the cached marks are checked; no play state
                    // is changed.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (owner.audioCacheService.contains(fromUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean deleteItem = !deletePurged;
                                    if (!deleteItem) {
                                        deleteItem = (owner.audioCacheService == null || fromUri == null || fromUri.length() <= 0 || !new File(owner.audioCacheService.getPath(fromUri)).exists());
                                    }

                                    if (deleteItem) {
                                        owner.audioCacheService.setCached(fromUri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                    final AudioCacheService cacheService = owner.audioCacheService;
                }
            }

            return (new Boolean(updated));
        }

        final protected void onCancelled() {
        }

        /**
         * A cancelled task, for example one cancelled by onStop, does not touch the list;
         * otherwise the rows are redrawn only when a record changed.
         */
        final protected void onPostExecute(final Object result) {
            if (!isCancelled()) {
                if (((Boolean)result).booleanValue()) {
                    if (owner.recyclerView != null) {
                        final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTrackSelected(final int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrackAt(position);
            final String eventName = buildEventName();
            final String activityTitle = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index) {
        // The group id of each menu entry encodes the action and the item id encodes the track
        // index, which onContextItemSelected reads back. The track-info entry is added only for an
        // existing item, and the ringtone entry only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264974_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. A
        // grant moves on to the storage-permission step with the stored request; without it the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the activity's playlist to the service and plays its current index, or
            // index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio264974.this,
                            audioService.getClass());
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX",
                            playlist != null? playlist.getCurrentIndex(): 0);
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    final String eventName = buildEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it is on this playlist;
                // otherwise only the playlist cursor moves and the list is redrawn, without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio264974.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, Audio264974.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two states, and the toast tells the user which one
                // is now active.
                final ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                final RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set by onCreateTrackContextMenu; -1 means an item not built
     * there, which goes to the superclass. A handled group returns true even when its option is
     * switched off. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 and 19 manage
     * downloads, and 14 to 18 control playback.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        final int index = menuItem.getItemId();
        if (index != -1) {
            handled = true;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Once write-settings is granted the flow goes straight to the storage
                        // check; otherwise the settings screen comes first and onActivityResult
                        // resumes from there.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        }
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        }
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        }
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Only the item is recorded here; showing the progress dialog (id 3)
                            // makes onPrepareDialog start the fetch.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(index);
                    final String eventName1 = buildEventName();
                    final String activityTitle1 = getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the service is on this playlist and the
                    // selected row is its current track.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, Audio264974.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, Audio264974.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    if (audioService != null &&
                            playlist != null) {
                        // Resetting the current track seeks the service to 0 and clears its cached
                        // progress; for another track only the cached progress is cleared, which
                        // needs the cache service to be connected. The list is redrawn only when
                        // something was reset.
                        boolean positionReset = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(index))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            positionReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            positionReset = true;
                        }

                        if (positionReset) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        // Downloadable, non-live tracks only. The third argument of
                        // requestDownload matches the AUTOPLAY extra of the fallback intent used
                        // when the cache service is not connected, so this entry downloads with
                        // autoplay on.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false,
                                        true);
                            }
                            else {
                                final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            final String eventName = buildEventName();
                            final String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Same as the previous entry but with autoplay off in both the direct
                            // call and the fallback intent.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false, false);
                            }
                            else {
                                final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the connected cache service; there is no intent fallback
                    // for it.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Deleting uses the connected cache service when present and otherwise
                            // sends a DELETE intent to it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(item.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                final String subject = buildNowPlayingText(item);
                                // An empty now-playing text is replaced by the listening_to string
                                // with the app name.
                                final String body = (subject.length() == 0)? getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor)): subject;

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType(SHARE_MENU_TYPE);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The superclass call comes first, because the views looked up below exist only after it
        // has set the content view.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264974_activity_title);

        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout instead of giving the root a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // The row count changes do not resize the RecyclerView, so layout passes can be skipped
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppNameResId(this);
        }

        // Set when a track-info fetch was still pending at the time of recreation; together with
        // showingTrackInfo it forces a fresh playlist load below.
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When the manager is already loading, the broadcasts from that run are awaited instead of
        // starting another one; a fresh start then only recomputes whether the list is expandable,
        // and a running expansion shows the spinner again.
        if (!Audio264974_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio264974_track_types,
                    R.array.Audio264974_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; with the track-info dialog open or pending the maximum
                // age drops to 0.
                long maximumLoadAge = 86400000L;
                if (showingTrackInfo || needTrackInfo)
                    maximumLoadAge = 0L;

                loadPlaylist(maximumLoadAge);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays, so
                // the adapter can be filled at once without any broadcast.
                final PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.path = "Audio264974/playlist_747250_245788_264974";
                final PlaylistExpander loadedExpander = playlistExpander.fromResources(this,
                        R.array.Audio264974_track_files,
                        R.array.Audio264974_track_titles,
                        R.array.Audio264974_track_descriptions,
                        R.array.Audio264974_track_types);
                loadedExpander.source = PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio264974_track_types,
                        R.array.Audio264974_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio264974_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        final WindowManager windowManager =	(WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // The display rotation is stored when a display is available; otherwise the initial -1
        // stays.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog; dialog 3 is the indeterminate progress shown while details are fetched.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Audio264974.this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio264974.this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(Audio264974.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface i) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a new one and onPrepareDialog starts a
                        // new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareOptionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only when a refreshable list exists; a spinner requested before
        // the menu existed is shown now.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass with the already-filled menu and the inflater; the third argument
        // is passed as false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared even without a running task, so no half-finished fetch is carried further.
        pendingTrackInfoItem = null;

        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // found means the item was handled here; for the shuffle items it is set false, so the
        // superclass also gets them, and the repeat items fall through to it when there is no
        // playlist.
        boolean found = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                found = false;
                if (item.getItemId() == R.id.shuffle_mode_on) {
                    setShuffleMode(ShuffleMode.SHUFFLE, null);
                }
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                    found = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                    found = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                    found = false;
                break;

            case R.id.share:
                String subject = "";
                // The service's now-playing text is preferred unless it is empty or no_track, and
                // a remote track's URI is appended; without a track in the service the playlist's
                // current item is described instead, and an empty result falls back to the app
                // name.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    final String item_title = audioService.getNowPlayingText();
                    if (item_title != null &&
                            item_title.length() > 0 &&
                            !item_title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, item_title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (subject.length() > 0)
                            subject += " ";
                        subject += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    subject = buildNowPlayingText(currentItem);
                }

                if (subject.length() == 0)
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(SHARE_MENU_TYPE);
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion so refreshAdapter returns to the
                // same row when the new playlist arrives.
                savePosition();
                expandPlaylist();
                final String eventName = buildEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                found = false;
                break;
        }

        return found || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and playback state even when the activity is not
        // brought back.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; each of artist, album, year, stream info
        // and description shows its heading, line and text only when the text is non-empty, and
        // the title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    final View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHeading != null)
                            scHeading.setVisibility(View.VISIBLE);
                        if (scLine != null)
                            scLine.setVisibility(View.VISIBLE);
                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (scHeading != null)
                            scHeading.setVisibility(View.GONE);
                        if (scLine != null)
                            scLine.setVisibility(View.GONE);
                        if (scText != null)
                            scText.setVisibility(View.GONE);
                    }

                    final View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new description has been
                                // laid out; scrolling earlier could be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descText != null)
                            descText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item. Live streams use OnlineMetadataTask
            // unless their URI equals lastErrorHtml, in which case empty metadata is shown at
            // once; other tracks use FileInfoTask, on an asset file descriptor for assets or on
            // the URI string otherwise.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    if (hasNewErrorHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final OnlineMetadataTask.LoadListener listener = new Audio264974MetadataListener(this, item);
                        final OnlineMetadataTask fetchTask = new OnlineMetadataTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, AudioResult.empty());
                }
                else {
                    pendingTrackInfoItem = item;
                    final TrackInfoListener listener = new Audio264974TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        final FileInfoTask assetTask = new FileInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // A non-empty folder is prefixed to the asset path, for example "f"
                            // and "a.mp3" give "f/a.mp3".
                            final String folder = (playlist != null)? playlist.folder: null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio264974ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        final FileInfoTask remoteTask = new FileInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without a pending item, for example when the progress dialog is restored with
                // nothing to fetch, the error task is posted.
                if (handler != null) {
                    handler.post(new Audio264974ErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item;
        // The checked sub-menu entries are taken from the stored modes each time the menu is
        // prepared, so they follow changes made with the indicator buttons.
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL)?
                        R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            int menuId = R.id.repeat_mode_off;
            final SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {

        // Request codes 1 to 3 are the ringtone types from requestStoragePermission; a grant
        // applies the sound to the stored track. The pending request is cleared afterwards in
        // every case, including codes that go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: a last status of EXPANDED runs the expansion again, and
        // SAVED reloads the file with the 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio264974_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Restored in onCreate as needTrackInfo, so a fetch that was running when the activity was
        // destroyed is restarted.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // Binds without starting playback; serviceBindRequested prevents a second bind before the
        // connection arrives.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                final Intent serviceIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this,
                        AudioService.class);
                serviceIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears them, so every start registers each receiver once.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264974.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        // Refreshes the controls even before the service connects; with no service the bar is just
        // disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is still saving, so two writes of the file are not
        // started together.
        if (playlistExpandable && !Audio264974_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (trackCacheTask != null) {
            trackCacheTask.cancel(true);
            trackCacheTask = null;
        }

        // Unbinds also when only the request was made and no connection has arrived yet, then
        // clears both flags so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The cached views are dropped so the next start looks them up again; the spinner is
        // hidden because the menu item may not survive.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int mutedSwatchColor, final int vibrantSwatchColor) {
        // A muted swatch of -1 leaves the controls' background as it is; the vibrant swatch goes
        // to applyThemeColors, where -1 selects the toolbar theme colour.
        if (mutedSwatchColor != -1) {
            toolbarSwatch = mutedSwatchColor;

            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColors(vibrantSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the superclass to set this screen's layout, which contains the music-controls
        // stub and the track list.
        setContentView(R.layout.audio_main);
    }

}
