/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a list, and forwards
 * play, pause, stop, skip, shuffle and repeat choices to a bound audio service as explicit start
 * intents. Playback changes come back as broadcasts, which a receiver turns into seek bar, time
 * label, title and play/pause updates. A second receiver takes playlists that the playlist manager
 * service has loaded or expanded, applies the saved modes and hands them to the service. A track's
 * context menu opens a metadata dialog fed by background tasks, or sets the file as a ringtone,
 * notification or alarm sound once the write-settings and storage permissions are granted. The
 * service binding and all three receivers are set up in onStart and released in onStop, so
 * callbacks check the service for null before using it.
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
import java.lang.ref.WeakReference;

/**
 * Serves as click listener for the control buttons and as the track list adapter's selection and
 * context-menu listener, so onClick, onTrackSelected and onCreateTrackContextMenu all arrive at
 * this one object.
 */
public class Audio264997 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    private static boolean enabled;
    /**
     * Shared by every instance and created once in the static block; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper;
    /**
     * Non-null only between onStart and onStop. The null check in onStart keeps it from being
     * registered twice, and onStop sets it back to null after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * the flag; onCreate always resets it to false.
     */
    private boolean autoPlayPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached title view. onStop and playTrack clear it, and updateSeekBar writes the service's
     * now-playing text only while it is null, so clearing it forces a fresh title after a track
     * change.
     */
    private TextView trackTitleView;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It can be a different object from the service's playlist
     * even when the two match, and it is replaced whenever the playlist manager reports a load or
     * an expansion.
     */
    private Playlist currentPlaylist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; it stays set after
     * onServiceDisconnected, so serviceBound is the flag that tracks the binding itself.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound;
    /**
     * Marks a bind request in flight so onStart does not bind twice. onStop unbinds when either
     * this or serviceBound is set, then clears both.
     */
    private boolean serviceBinding;
    private View trackInfoView;
    /**
     * The refresh menu item. It stays null until onCreateOptionsMenu runs with needRefresh set,
     * which is why startRefreshAnimation sometimes can only record a pending start.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was asked for before refreshItem existed.
     * onCreateOptionsMenu replays it, and it is saved in the instance bundle so it survives
     * recreation.
     */
    private boolean startProgressPending;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * True when the track resources need the playlist manager to expand them. Only then is the
     * playlist loaded from, and saved to, the JSON file.
     */
    private boolean playlistExpandable;
    private AudioCacheService cacheService;
    private CacheSession cacheBinding;
    private boolean cacheBound;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved with the instance
     * state.
     */
    private boolean needRefresh;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean showRingtone;
    private boolean showNotification;
    private boolean showAlarm;
    private boolean showShare;
    private boolean showShareOption;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission grant, with -1 in both meaning nothing is pending. They carry the request across
     * the rationale dialog, the settings screen and the result callbacks, and every path ends by
     * resetting them to -1.
     */
    private int pendingType;
    private int pendingIndex;
    private SeekBar seekBar;
    private BlinkTimer blinker;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The last text passed to setTrackTitle. It is saved with the instance so the title comes back
     * after recreation, and it is compared with the no-track string to decide whether a Stopped
     * state clears the title.
     */
    private String statusText;
    private int toolbarColor;
    private Toast toast;
    /**
     * Tints for active and dimmed control icons; applyToolbarColors recomputes both, deriving the
     * dimmed one from the active one through the toolbar theme.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation;
    private PlayerType playerType;
    /**
     * Created when the activity is constructed, which on Android is the main thread, so runnables
     * posted here (toasts and the info dialog) run on that thread.
     */
    private final Handler handler;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;
    /**
     * Resource id of the app name, looked up in onCreate only while it is -1; share falls back to
     * a message built from it.
     */
    int appInfoId;
    /**
     * Scroll offset of the info dialog's text. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it once the description is set.
     */
    int trackInfoScrollY;
    /**
     * Content of the track info dialog. showTrackInfo or FileCallback fill these fields before
     * showDialog(2), onPrepareDialog reads them, and all of them go into the instance bundle so
     * the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; set before showDialog(3) and cleared once the fetch
     * ends or is cancelled. When it is found in a saved bundle, onCreate sends a max age of 0 for
     * the playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch for dialog 3; it is cancelled when that dialog is cancelled or
     * the activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Written by OnlineCallback and read by isNotLastBadHtml. Volatile, so a write is seen by
     * later reads on any thread. A live-stream URI equal to it skips the online fetch, and the
     * dialog shows only the item's own details.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be up. Its OK and cancel handlers reset it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainingInstance;
    
    
    static {
        Audio264997.enabled = true;
        Audio264997.activityHelper = new AndromoActivity.ParentChecker();
    }
    
    /**
     * Sets the starting values. -1 marks appInfoId, the pending permission request and
     * lastRotation as unset, and the show flags offer every optional context-menu entry.
     */
    public Audio264997() {
        this.appInfoId = -1;
        this.pendingType = -1;
        this.pendingIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Initial tints; applyToolbarColors, called at the end of onCreate, replaces both.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.showRingtone = true;
        this.showNotification = true;
        this.showAlarm = true;
        this.showShare = true;
        this.showShareOption = true;
        // Toggles the current time label on and off while playback is paused.
        this.blinker = new BlinkTimer(new Runnable() {
            boolean blinkOn = false;
            
            @Override
            public final void run() {
                // The local holds the next phase, so the field flips on each tick. From false: the
                // view goes INVISIBLE and the field becomes true. From true: the view goes VISIBLE
                // and the field becomes false.
                boolean blinkOn = false;
                // Does nothing until setCurrentTimeText has found and cached the time view.
                if (Audio264997.this.timeCurrentView != null) {
                    if (this.blinkOn) {
                        Audio264997.this.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio264997.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    if (!this.blinkOn) {
                        blinkOn = true;
                    }
                    this.blinkOn = blinkOn;
                }
            }
        });
        this.handler = new Handler();
        // Runs each time bindService connects. It takes the service out of the binder, refreshes
        // the seek bar, and aligns the service's playlist with the screen's before applying any
        // autoplay that is waiting.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and serviceRef.get() yields the service;
                // both casts assume the audio service returned that binder.
                Audio264997.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio264997.this.serviceBound = true;
                // Runs only after audioService is set, so the seek bar reflects the newly bound
                // service.
                Audio264997.this.updateSeekBar();
                // A service that is already paused when the screen attaches starts the blinking
                // time label straight away.
                if (Audio264997.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio264997.this.blinker != null) {
                    Audio264997.this.blinker.start();
                }
                if (Audio264997.this.currentPlaylist != null && Audio264997.this.audioService != null) {
                    final Playlist servicePlaylist = Audio264997.this.audioService.getPlaylist();
                    // When the service already holds a non-empty playlist that matches this one,
                    // the screen adopts the service's instance, so both share one current index
                    // and shuffle order. A non-matching service playlist is left as it is.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio264997.this.currentPlaylist.matches(servicePlaylist)) {
                            Audio264997.this.currentPlaylist = servicePlaylist;
                            Audio264997.this.audioService.startIndex = 0;
                            Audio264997.this.audioService.setAutoPlay(false);
                            final TrackListAdapter adapter = (TrackListAdapter) Audio264997.this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // An empty or missing service playlist is replaced by the screen's own,
                        // with autoplay off and start index 0.
                        Audio264997.this.audioService.setPlaylist(Audio264997.this.currentPlaylist);
                        Audio264997.this.audioService.startIndex = 0;
                        Audio264997.this.audioService.setAutoPlay(false);
                    }
                    // Autoplay that was requested before the service was bound starts track 0 now,
                    // once.
                    if (Audio264997.this.autoPlayPending) {
                        Audio264997.this.playTrack(0);
                        Audio264997.this.autoPlayPending = false;
                    }
                }
                // The icons show the modes saved in preferences, not the ones the service reports.
                Audio264997.this.updateShuffleIcon(Audio264997.this.getShuffleMode());
                Audio264997.this.updateRepeatIcon(Audio264997.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio264997.this.serviceBound = false;
            }
        };
        // Connection for the cache service. On connect it stores the service and marks it bound;
        // on disconnect it clears the flag and cacheBinding.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio264997.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio264997.this.cacheBound = true;
                // Points the cache service at this screen's own cache file name.
                Audio264997.this.cacheService.requestCacheFile("Audio264997_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio264997.this.cacheBound = false;
                Audio264997.this.cacheBinding = null;
            }
        };
        // Polls the service once per second while it plays. Each run sets the bar and time label
        // and reposts itself only if isPlaying is still true, so a pause ends the loop on the next
        // tick.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio264997.this.audioService != null) {
                    if (Audio264997.this.seekBar != null) {
                        final int position = Audio264997.this.audioService.getPosition();
                        // -1 is the service's no-position value; in that case the label falls back
                        // to 0:00.
                        if (position != -1) {
                            Audio264997.this.seekBar.setProgress(position);
                            Audio264997.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio264997.this.seekBar.setProgress(position);
                            Audio264997.this.setCurrentTimeText("0:00");
                        }
                        // Reposting on the seek bar ties the loop to that view's message queue.
                        if (Audio264997.this.audioService.isPlaying()) {
                            Audio264997.this.seekBar.postDelayed(Audio264997.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.lastRotation = -1;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Uses the managed-dialog API. Id 2 is the track info dialog and id 3 is the indeterminate
     * progress shown while metadata loads. Each dialog is built here once and then reused;
     * onPrepareDialog refills it every time showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so the dialog is not shown again
                // after recreation.
                return builder.setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio264997.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio264997.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the track and calls
                // removeDialog, so the next showDialog(3) builds a new dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio264997.this.metadataTask != null) {
                            Audio264997.this.metadataTask.cancel(true);
                            Audio264997.this.metadataTask = null;
                            Audio264997.this.trackInfoItem = null;
                            Audio264997.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    /**
     * Does the real work for both dialogs. For id 2 it copies the trackInfo fields into the views.
     * For id 3 it starts the metadata fetch, so every showDialog(3) begins a new task whose
     * callback later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section (artist, album, year, stream status, description) follows one
            // pattern. With non-empty text, its heading, divider and value are shown; with null or
            // empty text, all three are GONE. For example, an artist of "" hides the whole artist
            // section.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        // A null or empty title shows a placeholder string instead of a blank
                        // line.
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the saved offset is applied after the new description has
                            // been laid out.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, Audio264997.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == 3) {
            // Copies the field into a local because the branches below may reset it.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                // Live streams get an online status fetch unless their URI equals lastBadHtml. In
                // that case the dialog shows only the item's own title and description, using the
                // empty result.
                if (trackInfoItem.type.isLiveStream()) {
                    if (this.isNotLastBadHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final OnlineMetadataTask onlineTask = new OnlineMetadataTask(new OnlineCallback(this, trackInfoItem));
                        this.metadataTask = onlineTask;
                        onlineTask.execute(new String[] { trackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(trackInfoItem, AudioResult.empty());
                    }
                }
                else {
                    this.trackInfoItem = trackInfoItem;
                    final FileCallback fileCallback = new FileCallback(this, trackInfoItem);
                    // Bundled assets are opened as a file descriptor under the playlist's folder.
                    // For folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; with a
                    // null or empty folder it is just "a.mp3".
                    if (trackInfoItem.isAsset()) {
                        final FileInfoTask assetTask = new FileInfoTask(fileCallback);
                        this.metadataTask = assetTask;
                        try {
                            final String url = trackInfoItem.uri;
                            final String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                            String path;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + url;
                            }
                            else {
                                path = url;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened the task never runs; the fetch state
                            // is reset and a toast naming the track is posted instead.
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new FileFailureRunnable(this, trackInfoItem));
                            }
                        }
                    }
                    else {
                        // Other local tracks pass their URI string to the same task type.
                        final FileInfoTask fileTask = new FileInfoTask(fileCallback);
                        this.metadataTask = fileTask;
                        fileTask.execute(new String[] { trackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                // With no item there is nothing to inspect, so a toast is posted.
                this.handler.post(new EmptyTrackRunnable(this));
            }
        }
    }
    
    /**
     * Called from OnlineCallback.onLoaded and for skipped fetches. It clears the fetch state at
     * once, then posts the dialog work to the handler so the dialog calls run on the handler's
     * thread.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final AudioResult audioResult) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio264997.this.removeDialog(3);
                    // A real result, meaning one that is not the shared empty instance, adds the
                    // stream's current song under the track title and builds a multi-line status
                    // block: online or offline, current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    if (audioResult != null && audioResult != AudioResult.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (audioResult.getSongTitle().length() > 0) {
                            // Title and song are separated by a blank line, made of two line
                            // separators.
                            Audio264997.this.trackInfoTitle = trackInfoItem.title + property + property + audioResult.getSongTitle();
                        }
                        else {
                            Audio264997.this.trackInfoTitle = trackInfoItem.title;
                        }
                        Audio264997.this.trackInfoShoutcast = ((audioResult.status != 0) ? Audio264997.this.getString(R.string.metadata_status_online) : Audio264997.this.getString(R.string.metadata_status_offline)) + property + Audio264997.this.getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners) + property + Audio264997.this.getString(R.string.metadata_peak_listeners, audioResult.peakListeners) + property + Audio264997.this.getString(R.string.metadata_max_listeners, audioResult.maxListeners) + property + Audio264997.this.getString(R.string.metadata_bitrate, audioResult.bitrate);
                    }
                    else {
                        Audio264997.this.trackInfoTitle = trackInfoItem.title;
                        Audio264997.this.trackInfoShoutcast = "";
                    }
                    // Stream results carry no artist, album or year, so those sections are hidden.
                    Audio264997.this.trackInfoArtist = "";
                    Audio264997.this.trackInfoAlbum = "";
                    Audio264997.this.trackInfoYear = "";
                    Audio264997.this.trackInfoDescription = trackInfoItem.description;
                    Audio264997.this.trackInfoScrollY = 0;
                    Audio264997.this.showingTrackInfo = true;
                    Audio264997.this.showDialog(2);
                    Audio264997.this.isNotLastBadHtml(trackInfoItem.uri);
                }
            });
        }
    }
    
    /**
     * Dispatches on the clicked view's id. Transport actions reach the service as explicit start
     * intents rather than direct calls. Prev and next command the service only when it plays this
     * playlist; otherwise they just move the screen's own selection.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands the screen's playlist to the service, then asks it to play
                    // the screen's current index; with no playlist, index 0 is sent.
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.currentPlaylist != null) {
                        trackIndex = this.currentPlaylist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays another list, prev only moves this playlist's selection
                // and redraws the rows, without starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes: any mode other than SEQUENTIAL switches back
                // to SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Applies the mode to the screen's playlist and to the service's, refreshes the icon, stores
     * the mode under PLAYLIST_MODE, and shows the message if it is non-empty. Callers from the
     * options menu pass null to skip the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when it does not already share the order of
            // the freshly shuffled screen list, so two lists that agree keep a single order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !servicePlaylist.hasSameOrder(this.currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // Same file that getShuffleMode reads. The enum name is stored, and valueOf turns it back
        // into the mode.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning, so the mode is on disk before the toast
                // shows.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * SHUFFLE only changes the tint to the active color and keeps the current drawable; the other
     * cases reset the shuffle drawable and dim it.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Returns false for a null URI or one equal to lastBadHtml. While lastBadHtml is null, any
     * non-null URI returns true, because equals(null) is false.
     */
    private boolean isNotLastBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    /**
     * Last gate before setSound. It records the request, then runs setSound at once if storage
     * access is granted, and otherwise asks for it. The request code is the menu group (1, 2 or
     * 3), which onRequestPermissionsResult maps back to a ringtone type.
     */
    private void checkStoragePermission(final int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        // 0 is PERMISSION_GRANTED, so this branch runs when the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the explanation dialog comes
            // first, and only its OK button leads to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one. Cancel, back and
                            // any other button all drop the pending request.
                            case -2: {
                                Audio264997.this.pendingType = -1;
                                Audio264997.this.pendingIndex = -1;
                                break;
                            }
                            case -1: {
                                // Uses the pending type as the request code; the pending fields
                                // stay set so the result callback can finish the job.
                                ActivityCompat.requestPermissions(Audio264997.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio264997.this.pendingType);
                                break;
                            }
                            default: {
                                Audio264997.this.pendingType = -1;
                                Audio264997.this.pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio264997.this.pendingType = -1;
                        Audio264997.this.pendingIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else {
            // Group 3 (alarm) maps to ringtone type 4, while groups 1 and 2 keep their numbers.
            // For example, an alarm request on track 5 calls setSound(5, 4).
            switch (type) {
                case 1: {
                    this.setSound(index, 1);
                    break;
                }
                case 2: {
                    this.setSound(index, 2);
                    break;
                }
                case 3: {
                    this.setSound(index, 4);
                    break;
                }
            }
            // The request is finished at this point, so both pending fields go back to -1.
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Pushes the mode to the service and the screen's playlist, updates the icon, and persists the
     * enum name. Unlike setShuffleMode, nothing is reordered.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        // Stored as REPEAT_MODE in the same preferences file as the shuffle mode, where
        // getRepeatMode reads it.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat drawable
     * and differ only by the dimmed or active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Reuses a single Toast, so each message goes through the same instance. Null or empty text
     * shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Called when canWriteSettings is false, which only happens from API 23. The OK button opens
     * the system write-settings screen for this app with request code 50, and onActivityResult
     * resumes with checkStoragePermission.
     */
    private void requestWriteSettings(final int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio264997.this.pendingType = -1;
                        Audio264997.this.pendingIndex = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI points the settings screen at this application.
                        intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
                        Audio264997.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio264997.this.pendingType = -1;
                        Audio264997.this.pendingIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio264997.this.pendingType = -1;
                Audio264997.this.pendingIndex = -1;
            }
        });
    }
    
    /**
     * The group id picks the action and the item id carries the track's playlist position. An item
     * id of -1 or an unknown group goes to the superclass; every known group returns true, even
     * when its checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set the ringtone, notification or alarm sound. The order is
                // write-settings access, then storage permission, then setSound; each step can
                // pause on a system screen and resume from a callback.
                case 1: {
                    if (this.showRingtone) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettings(1, itemId);
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 2: {
                    if (this.showNotification) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettings(2, itemId);
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 3: {
                    if (this.showAlarm) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettings(3, itemId);
                        break;
                    }
                    else {
                        break;
                    }
                }
                // Share sends the track's now-playing text as plain text. With no playlist, or no
                // item at that position, it shows an error toast and sends nothing.
                case 4: {
                    if (this.showShare) {
                        Intent intent = null;
                        if (this.currentPlaylist != null) {
                            final AudioItem item = this.currentPlaylist.getItem(itemId);
                            if (item != null) {
                                String text = this.getNowPlayingText(item);
                                // If the text is empty, it falls back to the listening message
                                // built with the app name.
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfoId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                // Track info stores the item and shows dialog 3. onPrepareDialog then starts the
                // fetch that ends in dialog 2.
                case 6: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.trackInfoItem = item;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                // Groups 11 and 12 both queue a download of a downloadable, non-stream item, with
                // autoplay on and off respectively. With the cache service unbound, the request
                // goes out as a DOWNLOAD intent to AudioCacheService instead.
                case 11: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.requestDownload(item.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 12: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.requestDownload(item.uri, false, false);
                            }
                            else {
                                final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                                this.startService(intent);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (this.currentPlaylist != null && this.cacheService != null) {
                        final AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                // Groups 14 and 15 both just play the chosen track.
                case 14: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause, stop and restart act only when the service plays this playlist and the
                // chosen row is its current track; otherwise they do nothing.
                case 16: {
                    if (this.audioService != null && this.currentPlaylist != null) {
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.currentPlaylist != null) {
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                }
                // Restart seeks the playing track to 0 and, with the cache service bound, resets
                // that row's saved cache progress to 0. For a row that is not playing, only the
                // progress reset happens, and only when the cache service is bound. Rows are
                // redrawn when anything changed.
                case 18: {
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean changed;
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete goes to the bound cache service, or is sent as a DELETE intent when the
                // service is unbound.
                case 19: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteDownload(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * True when the bound service's playlist matches the screen's. Controls and receivers use it
     * to choose between commanding the service and only moving the local selection.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * Looks the seek bar up again on every call, because onStop clears it. The bar is enabled only
     * while the service plays this playlist; its max is then the track's duration, the labels are
     * set, and the one-second poller starts if playback runs. The change listener is installed
     * again on each call.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
            }
            else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    // -1 means the service has no position yet, so the bar and label show zero.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    // The poller is started only while playing; progressUpdater keeps itself going
                    // after that.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Dragging seeks the service only when it plays this playlist, but the time label
                // follows the thumb either way. setProgress calls from code pass fromUser false
                // and are ignored here.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio264997.this.audioService != null) {
                            if (Audio264997.this.isPlayingCurrentPlaylist()) {
                                Audio264997.this.audioService.seekTo(progress);
                            }
                            Audio264997.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }
    
    /**
     * Shows either play or pause, never both, by switching visibility between VISIBLE and GONE.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final int visible = View.VISIBLE;
        int showPause;
        // Pause is shown only when the service plays and it is playing this screen's list.
        // Otherwise Play is shown.
        if (playing && this.isPlayingCurrentPlaylist()) {
            showPause = 1;
        }
        else {
            showPause = 0;
        }
        // Each button is looked up once and then kept in its field.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int visibility;
            if (showPause != 0) {
                visibility = visible;
            }
            else {
                visibility = View.GONE;
            }
            this.pauseButton.setVisibility(visibility);
        }
    }
    
    /**
     * Builds "title (artist, album, year)", leaving out empty parts and dropping the parentheses
     * when all three are empty, appends the URI for remote items, and wraps the result in the
     * listening string. For title "Intro", artist "Choir", album "Live" and no year, the inner
     * text is "Intro (Choir, Live)".
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                s = title;
                // The first part present follows the opening parenthesis directly, and each later
                // part gets a ", " prefix.
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s = s + year;
                    }
                    s = new StringBuilder().append(s).append(")").toString();
                }
                String string = s;
                // Remote items append their URI after a space, so the shared text names where the
                // track lives.
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        string = s + " ";
                    }
                    string += audioItem.uri;
                }
                s = string;
            }
            else {
                // With no title, the URI alone is used, or nothing if the URI is null or empty.
                final String url = audioItem.uri;
                s = "";
                if (url != null) {
                    final int length = audioItem.uri.length();
                    s = "";
                    if (length > 0) {
                        s = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }
    
    /**
     * Builds the controls, restores saved state, then picks the playlist source. Expandable
     * playlists are loaded through the playlist manager service and arrive later in
     * PlaylistManagerReceiver; fixed ones are built here from string-array resources. If the
     * manager is already loading or expanding, nothing new is started and its broadcast delivers
     * the result.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio264997_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its layout file.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that adapter changes never alter its own size.
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.appInfoId == -1) {
            this.appInfoId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match those used there.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved track here means a metadata fetch was interrupted by recreation.
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.autoPlayPending = false;
        // Starts a load only when the playlist manager is idle for this screen.
        if (!Audio264997_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264997_track_types, R.array.Audio264997_track_files);
            if (this.playlistExpandable) {
                long maxAge;
                // Normally a saved playlist is accepted up to 86400000 ms old, that is 24 hours.
                // While track info is showing or being fetched, a max age of 0 is sent instead.
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.needRefresh = true;
                this.loadPlaylist(maxAge);
            }
            else {
                // A fixed playlist is built synchronously from the four parallel string arrays. It
                // carries the saved shuffle and repeat modes and this class's name as owner.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio264997/playlist_747250_245788_264997";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio264997_track_files, R.array.Audio264997_track_titles, R.array.Audio264997_track_descriptions, R.array.Audio264997_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                this.currentPlaylist = loaded.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags are recomputed from the
            // resources; after recreation, the saved values stand.
            if (bundle == null) {
                final boolean playlistExpandable = Playlist.isExpandable(this, R.array.Audio264997_track_types, R.array.Audio264997_track_files);
                this.playlistExpandable = playlistExpandable;
                this.needRefresh = playlistExpandable;
            }
            // An expansion still in progress resumes the refresh animation, which stays pending
            // until the menu exists.
            if (Audio264997_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name, so the cast yields the WindowManager.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 means no toolbar text color is known yet, so the active color comes from the toolbar
        // theme.
        this.applyToolbarColors(-1);
    }
    
    /**
     * Cancels an unfinished metadata fetch and stops the blinker, so neither acts on a destroyed
     * screen. The service reference is dropped here; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.trackInfoItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Seeds the playlist manager with a playlist built from path, modes and owner only, then sends
     * EXPAND with the four resource array ids and a request to save afterwards. The result arrives
     * as PLAYLIST_EXPANDED, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio264997_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio264997/playlist_747250_245788_264997";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio264997_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264997_track_files);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264997_track_titles);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264997_track_descriptions);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264997_track_types);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264997_playlist.json");
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Reads the player type, binds to the audio service and registers three receivers. Each step
     * is guarded so that a second onStart without an onStop adds nothing, and onStop undoes all of
     * them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected fires later, so
        // audioService may still be null when updateSeekBar runs at the end of this method.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Only broadcasts with one of these actions and the DEFAULT category reach the
            // receiver.
            final IntentFilter intentFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Disables the bar until the service is known; onServiceConnected calls this again.
        this.updateSeekBar();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * releases everything taken in onStart. Clearing the cached title view and seek bar makes the
     * next updates look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is saving or expanding.
        if (this.playlistExpandable && !Audio264997_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis as the age
     * limit. Success comes back as PLAYLIST_LOADED; PLAYLIST_NOT_LOADED makes the receiver fall
     * back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.action.LOAD", null, this, Audio264997_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264997_playlist.json");
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Saves the list position and playlist state on every pause, so they are current even if the
     * process ends later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }
    
    /**
     * Coming back from stopped, an expandable playlist is brought in line with the manager's
     * stored status. EXPANDED triggers a new expansion, SAVED reloads with the 24-hour limit, and
     * any other status keeps the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus readStatus = Audio264997_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded so onPause, which clears it again, can run in between.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The key strings must match those read in onCreate. The scroll offset is read from the live
     * dialog only while it is showing; otherwise no offset is written, and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only an unfinished fetch leaves trackInfoItem set, and only then does onCreate see a
        // GettingTrackInfo entry.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Keeps share as an always-shown action with its icon, or removes it. Keeps refreshItem only
     * when needRefresh is set, and replays a pending refresh animation now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // setShowAsAction(2) is the always-show-as-action flag.
        if (this.showShareOption) {
            final MenuItem icon = menu.findItem(R.id.share);
            if (icon != null) {
                icon.setShowAsAction(2);
                if (icon != null) {
                    icon.setShowAsAction(2);
                    icon.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Without needRefresh the refresh item is removed and refreshItem stays null, so later
        // animation requests are only recorded.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatId;
                switch (repeatMode) {
                    case OFF: {
                        repeatId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Returns true for the items it fully handles; the rest, including the shuffle items, also go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text unless it is the no-track placeholder,
                // and adds the URI of a remote item. Without a track it uses the screen's current
                // item, and finally a message with the app name.
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    s = this.getNowPlayingText(this.currentPlaylist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfoId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePreferences();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the superclass sees them as well.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat items act only when a playlist is loaded.
            case R.id.repeat_mode_off: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Expands the refresh item's action view when the item exists, and otherwise records the
     * request so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressPending = false;
        }
        else {
            this.startProgressPending = true;
        }
    }
    
    /**
     * Collapses the refresh item if it exists and always drops any pending start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressPending = false;
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index, in the activity's own preferences. refreshPlaylistView later scrolls
     * back to listIndex.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.currentPlaylist != null) {
                        edit.putString("playerState", this.currentPlaylist.playbackState.name());
                        edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Paints the controls bar with the toolbar color unless it is -1, then retints the controls
     * with the supplied text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }
    
    /**
     * -1 means use the toolbar theme's text color, and a theme id of 0 leaves the previous active
     * color. The dimmed color equals the active color unless a toolbar theme dims it. Shuffle and
     * repeat start dimmed, and their own update methods apply the right tint later.
     */
    private void applyToolbarColors(final int activeColor) {
        if (activeColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.activeColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Moves the screen's current index; then, if the adapter has an item there and the service is
     * known, gives the service this playlist and starts playback at that position. If the binding
     * was lost, it binds again with the same intent so onServiceConnected refreshes the UI.
     */
    private void playTrack(final int position) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(position);
        }
        final TrackListAdapter adapter = (TrackListAdapter) this.playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Cleared so updateSeekBar below writes the new track's title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    /**
     * Adds entries whose group id selects the action in onContextItemSelected and whose item id is
     * the row position. The info entry needs an item at that position, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            final AudioItem item = this.currentPlaylist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtone && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotification) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarm) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Requires mounted external storage, a playlist, a valid index and a non-stream item, and
     * ringtone type 1 also requires telephony. The work goes to SetRingtoneService with the item,
     * the playlist folder and the type; each failed check shows its own toast.
     */
    private void setSound(final int index, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem item = null;
                if (this.currentPlaylist.isValidIndex(index)) {
                    item = this.currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!this.hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Accepts only ringtone types 1, 2 and 4 and throws for any other value, so callers must pass
     * the mapped type, never menu group 3.
     */
    private String getTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    /**
     * Before API 23 the write-settings permission comes with installation, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * 0 is PHONE_TYPE_NONE. A device with no TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Request 50 returns from the write-settings screen. If access is now granted and a request is
     * pending, the flow continues with the storage check; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.checkStoragePermission(this.pendingType, this.pendingIndex);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Request codes 1 to 3 are the pending types, and a grant runs setSound with ringtone type 1,
     * 2 or 4. The pending fields are cleared after every request code, including those passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty result array, which happens when the request is interrupted, is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingIndex, 4);
                    break;
                }
                break;
            }
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio264997_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return Audio264997.activityHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    private void setTrackTitle(final String statusText) {
        // Records the text even when the view is missing, so it can still be saved and restored.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Looks the view up on first use and keeps it; does nothing while the view is absent.
     */
    private void setCurrentTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }
    
    /**
     * Same lazy lookup as setCurrentTimeText, for the total time label.
     */
    private void setTotalTimeText(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }
    
    /**
     * Publishes the playlist through the manager's static slot before sending SAVE, because the
     * intent itself carries only the file name.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.action.SAVE", null, this, Audio264997_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264997_playlist.json");
        Audio264997_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }
    
    // Hands a newly loaded playlist to the service, carrying over the service's current track when it plays the same list.
    private void syncServicePlaylist(final Playlist playlist) {
        // Nothing happens until the service is bound and a playlist is given.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service holds a different object that matches the new list, its
                // position is carried over. The service's index is used if it still points at the
                // playing item; otherwise the item is searched by equality, then by URI. For
                // example, if the playing URI sits at index 6 in the new list, index becomes 6.
                if (!servicePlaylist.isSameInstance(this.currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state always comes from the service whenever the service has a
                // playlist.
                playlist.playbackState = this.audioService.getState();
            }
            // Reached when the service has no playlist, holds this screen's own instance, or holds
            // a matching list.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the
     * saved listIndex. A pending autoplay starts track 0 only when the service is stopped, or
     * paused on another playlist, and is cleared either way.
     */
    private void refreshPlaylistView() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new TrackListAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio264997));
            }
            else {
                final TrackListAdapter adapter = (TrackListAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // The row saved by savePreferences, 0 if none was saved.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.autoPlayPending && this.currentPlaylist != null && this.audioService != null) {
                final boolean samePlaylist = this.currentPlaylist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }
    
    /**
     * Preferences decide the mode: when they exist, the stored name (default OFF) is always used,
     * so the playlist and service fallbacks apply only when there is no preferences object.
     * valueOf throws for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, wins
     * whenever preferences exist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    
    /**
     * Reconciles cache records with the files and the player on a background thread. It clears the
     * cached flag of items whose file is gone, re-requests QUEUED downloads, resets stale PLAYING
     * and STREAMING marks to STOPPED, and marks the current track PLAYING, STREAMING or PAUSED. It
     * returns whether anything changed, so onPostExecute can redraw.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be assigned before execute, because both doInBackground and onPostExecute
         * dereference it.
         */
        Audio264997 activity;
        
        @Override
        protected final Boolean doInBackground(final Void... array) {
            boolean changed = false;
            if (this.activity.currentPlaylist != null && this.activity.cacheService != null) {
                final boolean storageAvailable = CacheSettings.isAvailable();
                final boolean downloadAllowed = CacheSettings.isAvailable();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.currentPlaylist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When another playlist is playing, the empty item is compared instead of the
                    // service's current item.
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.currentPlaylist.size();
                    // Stops early once the task has been cancelled, as onStop does.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A record marked cached is unmarked when storage is unavailable
                                // or no file exists at its path.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (storageAvailable) {
                                        fileExists = false;
                                        if (this.activity.cacheService != null) {
                                            fileExists = false;
                                            if (url != null) {
                                                final int length = url.length();
                                                fileExists = false;
                                                if (length > 0) {
                                                    fileExists = new File(this.activity.cacheService.getPath(url)).exists();
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        this.activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                // QUEUED items are requested again when downloads are allowed.
                                // Rows still marked PLAYING or STREAMING that are no longer the
                                // service's current track of this list go back to STOPPED.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row's mark follows the service: PLAYING or STREAMING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the file check runs.
                    final int size = this.activity.currentPlaylist.size();
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.currentPlaylist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.cacheService.contains(url) && this.activity.cacheService.getItem(url).cached && !(storageAvailable && this.activity.cacheService != null && url != null && url.length() > 0 && new File(this.activity.cacheService.getPath(url)).exists())) {
                                this.activity.cacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
                if (this.activity.currentPlaylist != null) {
                    changed = false;
                    if (this.activity.cacheService != null) {
                        changed = false;
                    }
                }
            }
            return changed;
        }
        
        /**
         * Redraws on the main thread only after a run that finished without cancellation and
         * changed something.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service plays this screen's playlist, so playback
         * from another list leaves these controls alone.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio264997.this.isPlayingCurrentPlaylist()) {
                if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                    intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    // valueOf expects the STATE extra to hold a PlaybackState name and throws
                    // otherwise.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Stopped resets the bar and label, shows play, stops blinking with the
                        // label visible, and blanks any title that is not already the no-track
                        // text.
                        case Stopped: {
                            if (Audio264997.this.seekBar == null) {
                                Audio264997.this.seekBar = (SeekBar)Audio264997.this.findViewById(R.id.seekbar);
                            }
                            if (Audio264997.this.seekBar != null) {
                                Audio264997.this.seekBar.setProgress(0);
                            }
                            Audio264997.this.setCurrentTimeText("0:00");
                            Audio264997.this.updatePlayPauseButtons(false);
                            if (Audio264997.this.blinker != null && Audio264997.this.timeCurrentView != null) {
                                Audio264997.this.blinker.stop();
                                Audio264997.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Audio264997.this.statusText != null && !Audio264997.this.statusText.equals(Audio264997.this.getString(R.string.no_track))) {
                                Audio264997.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        // Preparing shows the new track's title and the pause button, with the
                        // time reset to zero.
                        case Preparing: {
                            if (Audio264997.this.audioService != null) {
                                Audio264997.this.setTrackTitle(Audio264997.this.audioService.getNowPlayingText());
                            }
                            Audio264997.this.updatePlayPauseButtons(true);
                            if (Audio264997.this.blinker != null && Audio264997.this.timeCurrentView != null) {
                                Audio264997.this.blinker.stop();
                                Audio264997.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Audio264997.this.seekBar != null) {
                                Audio264997.this.seekBar.setProgress(0);
                            }
                            Audio264997.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // Playing runs updateSeekBar, which sets max and progress for the track
                        // and restarts the poller.
                        case Playing: {
                            Audio264997.this.updateSeekBar();
                            Audio264997.this.updatePlayPauseButtons(true);
                            if (Audio264997.this.blinker != null && Audio264997.this.timeCurrentView != null) {
                                Audio264997.this.blinker.stop();
                                Audio264997.this.timeCurrentView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        }
                        // Paused starts the blinker; the poller stops by itself because isPlaying
                        // is now false.
                        case Paused: {
                            Audio264997.this.updatePlayPauseButtons(false);
                            if (Audio264997.this.blinker != null) {
                                Audio264997.this.blinker.start();
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their status marks follow the player.
                    final RecyclerView.Adapter adapter = Audio264997.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions from the service move the bar and label without going through the
                    // seek listener's user path.
                    if (Audio264997.this.seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                        Audio264997.this.seekBar.setProgress(seekPosition);
                        Audio264997.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track string. While the service is stopped,
                    // incoming text is blanked unless the current title is already the no-track
                    // string.
                    String text = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Audio264997.this.audioService != null && Audio264997.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio264997.this.statusText != null && !Audio264997.this.statusText.equals(Audio264997.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = Audio264997.this.getString(R.string.no_track);
                    }
                    Audio264997.this.setTrackTitle(text);
                }
                else if (!"com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)) {
                    // TRACK_CHANGED needs no action here; an ERROR with a message shows that
                    // message as the title.
                    if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
                        final String errorMessage = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio264997.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action)) {}
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Takes finished playlists from the manager's static slot. LOADED and EXPANDED replace the
         * screen's playlist, apply the saved modes, sync with the service and refresh the list.
         * NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING only stops
         * the refresh animation.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handToService;
                // Decided before currentPlaylist is replaced: the new list goes to the service
                // when the service has no playlist or its playlist matched the old screen list.
                if (Audio264997.this.audioService == null || (Audio264997.this.audioService.getPlaylist() != null && !Audio264997.this.audioService.getPlaylist().matches(Audio264997.this.currentPlaylist))) {
                    handToService = false;
                }
                else {
                    handToService = true;
                }
                final Playlist.RepeatMode repeatMode = Audio264997.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio264997.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio264997_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio264997.this.currentPlaylist = loadedPlaylist;
                    Audio264997.this.currentPlaylist.repeatMode = repeatMode;
                    Audio264997.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio264997.this.syncServicePlaylist(Audio264997.this.currentPlaylist);
                    Audio264997.this.refreshPlaylistView();
                    Audio264997.this.updateShuffleIcon(Audio264997.this.getShuffleMode());
                    Audio264997.this.updateRepeatIcon(Audio264997.this.getRepeatMode());
                    // A loaded list is sent straight back for saving through the manager.
                    Audio264997.this.savePlaylistToFile();
                    if (handToService) {
                        Audio264997.this.audioService.setPlaylist(Audio264997.this.currentPlaylist);
                        Audio264997.this.audioService.startIndex = 0;
                    }
                    Audio264997.this.updateSeekBar();
                    // A paused service playing this list restarts the blinking time label.
                    if (Audio264997.this.audioService != null && Audio264997.this.isPlayingCurrentPlaylist() && Audio264997.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio264997.this.blinker != null) {
                        Audio264997.this.blinker.start();
                    }
                }
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or one too old, so the playlist is rebuilt from the resources.
                Audio264997.this.expandPlaylist();
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService;
                if (Audio264997.this.audioService == null || (Audio264997.this.audioService.getPlaylist() != null && !Audio264997.this.audioService.getPlaylist().matches(Audio264997.this.currentPlaylist))) {
                    handToService = false;
                }
                else {
                    handToService = true;
                }
                final Playlist.RepeatMode repeatMode = Audio264997.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio264997.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio264997_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio264997.this.currentPlaylist = expandedPlaylist;
                    Audio264997.this.currentPlaylist.repeatMode = repeatMode;
                    Audio264997.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio264997.this.syncServicePlaylist(Audio264997.this.currentPlaylist);
                    Audio264997.this.refreshPlaylistView();
                    Audio264997.this.updateShuffleIcon(Audio264997.this.getShuffleMode());
                    Audio264997.this.updateRepeatIcon(Audio264997.this.getRepeatMode());
                    if (handToService) {
                        Audio264997.this.audioService.setPlaylist(Audio264997.this.currentPlaylist);
                        Audio264997.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                Audio264997.this.stopRefreshAnimation();
            }
            else if (!"com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.obvirel.ustadzzainabukautsar.offline.Audio264997.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED needs no action; only ERROR broadcasts get here, and only ERROR_EXPANDING
                // is acted on.
                final String stringExtra = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio264997.this.stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Holds the context weakly so a posted toast does not keep a finished activity alive; if the
     * context has been collected, nothing is shown.
     */
    private static class FileFailureRunnable implements Runnable
    {
        WeakReference<Context> contextRef;
        AudioItem item;
        
        public FileFailureRunnable(final Context context, final AudioItem audioItem) {
            this.contextRef = null;
            this.item = null;
            this.contextRef = new WeakReference<Context>(context);
            this.item = audioItem;
        }
        
        @Override
        public final void run() {
            final Context context = this.contextRef.get();
            if (context != null) {
                // The item must be non-null, since the toast names its title.
                Toast.makeText(context, context.getString(R.string.unable_to_get_file_metadata, this.item.title), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Posted when dialog 3 is prepared with no track; shows its toast only while the context is
     * still reachable.
     */
    private static class EmptyTrackRunnable implements Runnable
    {
        WeakReference<Context> contextRef;
        
        public EmptyTrackRunnable(final Context context) {
            this.contextRef = null;
            this.contextRef = new WeakReference<Context>(context);
        }
        
        @Override
        public final void run() {
            final Context context = this.contextRef.get();
            if (context != null) {
                Toast.makeText(context, R.string.unable_to_open_empty_track, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Receives the file metadata result. Tags fill the info dialog, while a null result posts a
     * failure toast; either way the progress dialog is removed and the fetch state cleared.
     */
    private static class FileCallback implements TrackInfoListener
    {
        WeakReference<Context> contextRef;
        AudioItem item;
        
        public FileCallback(final Context context, final AudioItem audioItem) {
            this.contextRef = null;
            this.item = null;
            this.contextRef = new WeakReference<Context>(context);
            this.item = audioItem;
        }
        
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            final Context context = this.contextRef.get();
            // The instanceof check guards the casts below; a collected context or one of another
            // type drops the result.
            if (context != null && context instanceof Audio264997) {
                if (trackInfo != null) {
                    // The file's own tags fill the artist, album and year.
                    final Audio264997 audio = (Audio264997)context;
                    audio.removeDialog(3);
                    audio.metadataTask = null;
                    audio.trackInfoItem = null;
                    audio.trackInfoTitle = this.item.title;
                    audio.trackInfoArtist = trackInfo.artist;
                    audio.trackInfoAlbum = trackInfo.album;
                    audio.trackInfoYear = trackInfo.year;
                    audio.trackInfoShoutcast = "";
                    audio.trackInfoDescription = this.item.description;
                    audio.trackInfoScrollY = 0;
                    audio.showingTrackInfo = true;
                    audio.showDialog(2);
                }
                else {
                    final Audio264997 audio = (Audio264997)context;
                    audio.removeDialog(3);
                    audio.metadataTask = null;
                    audio.trackInfoItem = null;
                    // Posted rather than shown directly, so the toast follows the handler's queue.
                    audio.handler.post(new FileFailureRunnable(context, this.item));
                }
            }
        }
    }
    
    /**
     * Receives the live-stream status result. onError only records the bad value, while onLoaded
     * goes through showTrackInfo to the dialog.
     */
    private static class OnlineCallback implements OnlineMetadataTask.LoadListener
    {
        WeakReference<Context> contextRef;
        AudioItem item;
        
        public OnlineCallback(final Context context, final AudioItem audioItem) {
            this.contextRef = null;
            this.item = null;
            this.contextRef = new WeakReference<Context>(context);
            this.item = audioItem;
        }
        
        @Override
        public final void onError(final String lastBadHtml, final int code) {
            final Context context = this.contextRef.get();
            if (context != null && context instanceof Audio264997) {
                // A null value is stored as an empty string, so lastBadHtml is never null after an
                // error.
                if (lastBadHtml != null) {
                    ((Audio264997)context).lastBadHtml = lastBadHtml;
                }
                else {
                    ((Audio264997)context).lastBadHtml = "";
                }
            }
        }

        /**
         * A null result still reaches showTrackInfo, which treats it like the empty result and
         * shows only the item's own details.
         */
        @Override
        public final void onLoaded(final AudioResult audioResult) {
            final Context context = this.contextRef.get();
            if (context != null && context instanceof Audio264997) {
                // A fetch that worked clears the last bad value.
                if (audioResult != null) {
                    ((Audio264997)context).lastBadHtml = "";
                }
                ((Audio264997)context).showTrackInfo(this.item, audioResult);
            }
        }
    }
}
