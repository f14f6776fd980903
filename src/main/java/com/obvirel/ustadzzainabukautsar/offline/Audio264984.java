/*
 * Shows one audio playlist as a scrolling track list with a control strip (play, pause, previous,
 * next, shuffle, repeat, seek bar) and drives playback through a bound AudioService instead of
 * playing audio itself. In onCreate the playlist is either built at once from resource arrays or
 * requested from Audio264984_PlaylistManager, whose LOADED, NOT_LOADED, EXPANDED and ERROR
 * broadcasts then install it. onStart binds the service and registers the receivers; onStop saves,
 * unbinds and unregisters them. Most UI updates are gated on isPlayingCurrentPlaylist, so while
 * the service holds another playlist these controls stay idle. Shuffle and repeat modes live in a
 * shared preferences file, and track context menus encode the action in the group id and the track
 * position in the item id.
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
 * The three interfaces let one object serve as the click listener for every control button and as
 * the adapter's callback for row taps and row context menus, so refreshList passes this activity
 * to TrackListAdapter three times.
 */
public class Audio264984 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through the framework's showDialog/removeDialog pair, so onCreateDialog builds
     * each dialog once and onPrepareDialog refills it on every show.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Request code for the system write settings screen
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

    // Activity type, for analytics
    private static final String activityTitle = "Audio";
    private static boolean trackingEnabled = true;
    // Checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Handler for posting work to the UI thread
    private final Handler mainHandler = new Handler();
    // Reference to the audio service
    private AudioService audioService;
    // Tracks our binding with the audio service
    private boolean serviceBound = false;
    // Tracks if we're in the process of starting the audio service
    private boolean serviceStarting = false;
    // The current "now playing" text
    private String statusText;
    // Visibility toggle for currentTimeView
    private boolean blinkVisible = false;
    // Views for the seek bar text
    private TextView currentTimeView;
    private TextView totalTimeView;
    // The recycler view that shows the audio list
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Listener for setting ringtone actions
    private SetRingtoneReceiver setRingtoneReceiver;
    // Listener for audio service actions
    private AudioServiceReceiver audioServiceReceiver;
    // Is the cache service bound?
    private boolean cacheServiceBound;
    // Reference to the audio cache
    private AudioCacheService cacheService;
    // The cache refresh task
    private CacheStatusTask cacheStatusTask;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share code
     * passes the value back to AppInfo.getAppName when it needs a fallback message.
     */
    int defaultIconColor = -1;
    // Playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Request code for asynchronous permission requests
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType this remembers a sound request across the asynchronous
     * permission and settings screens: the type is 1, 2 or 3 (ringtone, notification, alarm) and
     * this field holds the track position. Both go back to -1 whenever a request finishes, is
     * refused or is cancelled, and onActivityResult only resumes when both differ from -1.
     */
    private int pendingRequestCode = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // Toast for displaying basic status messages to the user
    private Toast toast = null;
    // Color for many of the audio controls
    private int iconColor = 0xdfffffff;
    // Color for the shuffle and repeat indicators
    private int accentColor = 0xdfffffff;
    // Track info dialog view
    private View trackInfoView;
    // Track info dialog contents
    int trackInfoScrollY;
    /**
     * These track-info strings, with the scroll offset above, are written to the instance state in
     * onSaveInstanceState and read back in onCreate, so an open track-info dialog shows the same
     * text after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The item we're getting track info on
    AudioItem pendingTrackInfo;
    // Task for asynchronous metadata fetching
    MetadataTask trackInfoTask;
    /**
     * A stream URI equal to this value skips the online metadata fetch in onPrepareDialog and
     * shows the dialog straight away; the value is carried across instance state under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    // Are we currently showing TrackInfo?
    boolean showingTrackInfo;

    // Can the playlist be expanded?
    private boolean playlistExpandable;
    /**
     * While true, the next service connection or refreshList call starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    // Is a configuration change in progress?
    private boolean configurationChanging;

    // The current playlist
    private Playlist playlist;
    // Options menu items whose state needs to be persisted
    private MenuItem refreshMenuItem;
    /**
     * Set by startRefreshAnimation when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start the spinner once the item is created; it is saved across
     * rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
     * playlist is expandable, and it is saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toolbar swatch color (used as the music controls background)
    private int toolbarSwatchColor;

    // Show the ringtone selection menu item?
    private boolean ringtoneMenuEnabled = true;
    // Show the notification sound selection menu item?
    private boolean notificationMenuEnabled = true;
    // Show the alarm sound selection menu item?
    private boolean alarmMenuEnabled = true;
    // Show the custom share menu item?
    private boolean shareMenuEnabled = true;
    // Show the main share action on the action bar?
    private boolean showShareAction = true;
    // Display rotation at creation time
    private int initialRotation = -1;

    /**
     * Builds the share text for an item: the title followed by a parenthesised artist, album and
     * year list that holds only the parts present, then the URI for remote items. With title
     * "Song", artist "A", no album and year "2000" the body is "Song (A, 2000)". An item with no
     * title falls back to its URI or to "". The body is always passed through the listening_to
     * format string, even when it is empty.
     */
    private String nowPlayingText(AudioItem item) {
        String playing;
        if (item != null) {
            playing = item.title;
            if (playing != null && playing.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist, hasAlbum, hasYear;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three tags is present, so
                // a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    playing += " (";
                    if (hasArtist) {
                        playing += artist;
                        if (hasAlbum) playing += ", " + album;
                        if (hasYear) playing += ", " + year;
                    }
                    else {
                        if (hasAlbum) {
                            playing += album;
                            if (hasYear) playing += ", " + year;
                        }
                        else if (hasYear) playing += year;
                    }
                    playing += ")";
                }
                // Remote items always get their URI appended after a space, for example "Song (A)
                // " followed by the stream address.
                if (item.isRemote()) {
                    if (playing.length() > 0) playing += " ";
                    playing += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    playing = item.uri;
                }
                else playing = "";
            }
        }
        else playing = "";
        return getString(R.string.listening_to, playing);
    }

    /**
     * Records the pending type and position, then makes sure external storage can be written
     * before the ringtone service starts. If permission is missing, it either shows a rationale
     * dialog or asks directly, and the result arrives in onRequestPermissionsResult with the type
     * as request code. If permission is already granted, it starts the service at once and clears
     * the pending pair.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingRequestType = type;
        pendingRequestCode = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type (1, 2 or 3), which is
                                    // how onRequestPermissionsResult picks the RingtoneManager
                                    // type later.
                                    ActivityCompat.requestPermissions(Audio264984.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining the rationale drops the pending request, so a
                                    // later settings result cannot resume it.
                                    pendingRequestType = -1;
                                    pendingRequestCode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestCode = -1;
                        }
                    }
                );

            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type
                );
            }
        }
        else {
            // Only types 1 to 3 map to a sound type; any other value starts nothing, but the
            // pending pair is still cleared below.
            switch (type) {
                case 1: startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: startSetRingtoneService(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist if it is no older than
     * maxAge milliseconds; onCreate passes 24 × 60 × 60 × 1000 = 86,400,000 for a day, or 0. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.action.LOAD",
            null,
            this,
            Audio264984_PlaylistManager.class
        );
        intent.putExtra(
            "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME",
            "Audio264984_playlist.json"
        );
        intent.putExtra(
            "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge
        );
        startService(intent);
    }

    /**
     * Receives a finished metadata lookup and shows it. The task and pending item are cleared at
     * once. The dialog work is posted to mainHandler, so callers off the UI thread can use this
     * method too. Inside the post, the progress dialog is removed, the track-info fields are
     * filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final AudioResult info) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The comparison with AudioResult.empty() is by reference, so only that shared
                    // empty instance or null counts as having no stream data.
                    if (info != null && info != AudioResult.empty()) {
                        String sep = System.getProperty(
                            "line.separator"
                        );
                        // A non-empty song title goes under the item title after a blank line;
                        // with title "Radio" and song "Tune" the text is "Radio", two separators,
                        // "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        String onlineStatus;
                        // A non-zero status is shown as online, zero as offline, followed by one
                        // line each for listeners, peak, maximum and bitrate.
                        if (info.status != 0) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        }
                        else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = onlineStatus + sep + getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners
                        ) + sep + getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners
                        ) + sep + getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners
                        ) + sep + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never has artist, album or year data, so those sections are
                    // blanked and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset resets to the top for a fresh dialog; only a restored
                    // dialog uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may or
     * may not be the same object. The activity's copy is shuffled first. The service's copy is
     * shuffled only if its order now differs from the activity's, so a shared instance is not
     * shuffled twice. The indicator, the stored preference and the optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist temp;
        if (audioService != null) temp = audioService.getPlaylist();
        else temp = null;
        if (temp != null) {
            temp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When both references point at one Playlist, hasSameOrder holds after the
                    // first shuffle, and this second shuffle is skipped.
                    if (!temp.hasSameOrder(playlist)) temp.shuffle();
                }
                else temp.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // This preferences file and key are the ones getShuffleMode reads, so the choice sticks
        // across launches; commit writes synchronously.
        SharedPreferences preferences = getSharedPreferences(
            "com.obvirel.ustadzzainabukautsar.offline.AudioActivity",
            Context.MODE_PRIVATE
        );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                    "PLAYLIST_MODE",
                    shuffleMode.name()
                );
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Only sequential and unknown modes reset the drawable and use the dimmed accentColor; SHUFFLE
     * keeps the current drawable and tints it with the full iconColor, so the lit icon marks
     * shuffle as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                        )
                    );
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                        )
                    );
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Chooses the repeat icon and tint: OFF and unknown modes get the plain repeat icon dimmed,
     * ALL_TRACKS the plain icon in full colour, and ONE_TRACK the repeat-one icon in full colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp
                        )
                    );
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the service's mode before the activity's playlist, then updates the indicator and
     * stores the mode name under REPEAT_MODE, the key getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(
            "com.obvirel.ustadzzainabukautsar.offline.AudioActivity",
            Context.MODE_PRIVATE
        );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE",
                    repeatMode.name()
                );
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Both OK and Cancel go to the same click listener, which switches on whichButton; back or an
     * outside tap goes to the cancel listener, which callers use to clear their pending state.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener
    ) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when playback has started and the service holds this activity's playlist;
     * otherwise play is shown. The button references are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean started) {
        boolean audible = started && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (audible) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (audible) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null never differs, so a null URI never triggers an online fetch.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. The result returns to onActivityResult under REQUEST_CODE_SYSTEM_SETTINGS,
     * which then continues with the storage-permission step in setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        pendingRequestType = type;
        pendingRequestCode = pos;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestCode = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestCode = -1;
                }
            }
        );
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the track the service is on.
     * When the service's list is a different object from the activity's, it must match the
     * incoming list, or the method returns without touching the service. The index comes from the
     * service's own list if that entry is the item being played, otherwise from a search of the
     * incoming list by item and then by URI. The service's playback state is then copied over.
     */
    private static void syncPlaylist(Audio264984 activity, Playlist incomingPlaylist) {
        if (activity.audioService != null && incomingPlaylist != null) {
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.isSameInstance(activity.playlist)) {
                    if (!serviceList.matches(incomingPlaylist)) return;
                    // Keep the current track of the service playlist
                    int index = serviceList.getCurrentIndex();
                    // Example: the service list sits at -1 while track X plays, and X is found at
                    // position 5 in the incoming list, so 5 is used. If neither search finds X,
                    // the index stays -1, isValidIndex rejects it, and the incoming current index
                    // is left as it was.
                    if (index == -1 || !AudioItem.areSame(
                        serviceList.getItem(index),
                        activity.audioService.getCurrentItem()
                    )) {
                        AudioItem track = activity.audioService.getCurrentItem();
                        if (track != null) {
                            index = incomingPlaylist.indexOf(track);
                            if (index == -1) index = incomingPlaylist.indexOfUri(track.uri);
                        }
                        else index = -1;
                    }
                    if (incomingPlaylist.isValidIndex(index)) incomingPlaylist.setCurrentIndex(index);
                }
                incomingPlaylist.playbackState = activity.audioService.getState();
            }
            // Reached both when the objects are the same and after a successful match, and it
            // resets the service's start index to 0.
            activity.audioService.setPlaylist(incomingPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so rapid messages replace each other instead of
     * queueing one after another.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Colours the control strip. A menuargb of -1 means the icon colour is taken from the toolbar
     * theme's text colour; any other value is used as given. The accent starts equal to the icon
     * colour and becomes the theme's dimmed version of it when the toolbar theme resolves.
     * onCreate calls this with -1, and onToolbarSwatchReady calls it with the toolbar colour.
     */
    private void applyThemeColors(int menuargb) {
        if (menuargb == -1) {
            int resId = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme
            );
            if (resId != 0) iconColor = ThemeUtils.getTextColor(
                ThemeUtils.resolveTheme(this, resId)
            );
        }
        else iconColor = menuargb;
        // If the toolbar theme attribute does not resolve, the indicators use exactly the icon
        // colour, so shuffle and repeat look the same whether on or off.
        accentColor = iconColor;
        int resId = ThemeUtils.resolveResourceId(
            this, R.attr.toolbar_theme
        );
        if (resId != 0) {
            accentColor = ThemeUtils.getDimmedColor(
                ThemeUtils.resolveTheme(this, resId), iconColor
            );
        }
        ImageView vImage = (ImageView) findViewById(R.id.play);
        if (vImage != null) vImage.setColorFilter(
            iconColor, PorterDuff.Mode.SRC_IN
        );
        vImage = (ImageView) findViewById(R.id.pause);
        if (vImage != null) vImage.setColorFilter(
            iconColor, PorterDuff.Mode.SRC_IN
        );
        TextView vText = (TextView) findViewById(R.id.track_title);
        if (vText != null) vText.setTextColor(iconColor);
        vText = (TextView) findViewById(R.id.time_current);
        if (vText != null) vText.setTextColor(iconColor);
        vImage = (ImageView) findViewById(R.id.prev);
        if (vImage != null) vImage.setColorFilter(
            iconColor, PorterDuff.Mode.SRC_IN
        );
        vImage = (ImageView) findViewById(R.id.next);
        if (vImage != null) vImage.setColorFilter(
            iconColor, PorterDuff.Mode.SRC_IN
        );
        ImageView vIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (vIndicator != null) vIndicator.setColorFilter(
            accentColor, PorterDuff.Mode.SRC_IN
        );
        vIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (vIndicator != null) vIndicator.setColorFilter(
            accentColor, PorterDuff.Mode.SRC_IN
        );
        vText = (TextView) findViewById(R.id.time_total);
        if (vText != null) vText.setTextColor(iconColor);
    }

    /**
     * Returns "audio_event", the lowercased activity type with a suffix.
     */
    private static String getAnalyticsEventName() {
        return activityTitle.toLowerCase() + "_event";
    }

    // Connection to the audio service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when bindService succeeds. It refreshes the seek bar, stops the blinking time text
        // if playback is paused, and then reconciles playlists. An empty service gets this
        // activity's list without autoplay. A matching service list replaces the activity's own
        // reference, so both share one current index and state, and the adapter is pointed at it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Unpack the service from the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.stop();
            }
            if (playlist != null && audioService != null) {
                Playlist listFromService = audioService.getPlaylist();
                if (listFromService == null || listFromService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(listFromService)) {
                    // From here the activity and service use one Playlist object, which is why
                    // syncPlaylist checks isSameInstance before trying to merge.
                    playlist = listFromService;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(listFromService);
                }
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    // Connection to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Unpack the service from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestCacheFile("Audio264984_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick applies the current flag and then flips it, so the current-time text alternates
     * between visible and invisible. stop() leaves the view in whatever state the last tick set,
     * so callers that start it set the view VISIBLE right away.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Checks every precondition in turn, each with its own long toast: external storage mounted, a
     * playlist, a valid item, no live stream, and telephony when a ringtone is requested. It then
     * starts SetRingtoneService with the item, the playlist folder and the sound type, and the
     * outcome comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int pos, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) Toast.makeText(
                        this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG
                    ).show();
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) Toast.makeText(
                        this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                    ).show();
                    else {
                        Intent intent = new Intent(
                            this, SetRingtoneService.class
                        );
                        intent.putExtra(
                            "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM",
                            item
                        );
                        intent.putExtra(
                            "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                        );
                        intent.putExtra(
                            "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE",
                            type
                        );
                        startService(intent);
                    }
                }
                else Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                ).show();
            }
            else Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
            ).show();
        }
        else Toast.makeText(
            this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
            Toast.LENGTH_LONG
        ).show();
    }

    /**
     * The view is looked up once and cached; onStop does not clear this one.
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
     * Marks the index current, takes the row item from the adapter at the same position, and, with
     * a service available, hands it this playlist and sends the play action with the track index.
     * If the service is not bound yet, it also binds with the same intent and sets serviceStarting
     * so onStart does not bind twice. If the adapter has no item there or no service is known,
     * only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                intent.putExtra(
                    "com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX",
                    index
                );
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar call fetch the
                // service's now-playing text and look the view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE
                    );
                }
                else updateSeekBar();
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

    // Get the name of a sound type
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    // Listener for update intents from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                    intent.getIntExtra(
                        "com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE",
                        0
                    );
                    // valueOf throws IllegalArgumentException if the STATE extra names no
                    // PlaybackState constant, and NullPointerException if the extra is missing.
                    switch (AudioService.PlaybackState.valueOf(status)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            // A new track starts from zero, so the progress and the time label
                            // reset before any POSITION_CHANGED arrives.
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.stop();
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again before it is reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is blanked, unless it already shows the
                            // no_track text, which stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track playback state, so every state change redraws the whole
                    // list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra reads as 0 and resets the bar to the start.
                        int pos = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                }
                else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the service is stopped, a non-empty
                    // text is shown as blank unless no_track is already displayed; for example,
                    // statusText "Song" while stopped gives "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                        "com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE"
                    );
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Listener for update intents from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Listener for set ringtone actions
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Listener for playlist manager actions
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // ok is decided against the activity's previous playlist field, before the local
                // playlist below shadows it; it can be true only when audioService is non-null, so
                // the later setPlaylist call has a service.
                boolean ok = false;
                if (audioService != null) {
                    Playlist playlist2 = audioService.getPlaylist();
                    if (playlist2 == null || playlist2.matches(playlist)) ok = true;
                }
                // The modes are read from preferences before the swap and written onto the new
                // list, so the user's shuffle and repeat choices override whatever the loaded file
                // held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio264984_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio264984.this.playlist = playlist;
                    Audio264984.this.playlist.repeatMode = repeatMode;
                    Audio264984.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio264984.this, Audio264984.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written straight back through savePlaylist; the
                    // EXPANDED branch leaves saving to the manager via its SAVE_AFTER_EXPANDING
                    // extra.
                    savePlaylist();
                    if (ok) {
                        audioService.setPlaylist(Audio264984.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused track should not blink, so the blinker stops once the new list is
                    // known to be the service's current one.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.stop();
                        }
                    }
                }
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean ok = false;
                if (audioService != null) {
                    Playlist playlist2 = audioService.getPlaylist();
                    if (playlist2 == null || playlist2.matches(playlist)) ok = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio264984_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio264984.this.playlist = playlist;
                    Audio264984.this.playlist.repeatMode = repeatMode;
                    Audio264984.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio264984.this, Audio264984.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (ok) {
                        audioService.setPlaylist(Audio264984.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra(
                    "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS"
                );
                if (name != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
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

    @Override
    public void onTrackSelected(int pos) {
        // Negative positions, which the adapter can report for a row no longer bound, are ignored.
        if (pos >= 0) {
            playTrack(pos);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // Builds the per-row menu. The group id picks the action and the item id carries the row
        // position, which onContextItemSelected reads back. Track info comes first only when the
        // item exists; ringtone needs telephony as well as its flag; notification, alarm and share
        // depend only on their flags.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(
                    item.title
                );
                menu.add(
                    6, // groupId
                    pos, // itemId
                    0, // order (position within the group)
                    R.string.audio_context_menu_track_info
                );
            }
            else {
                menu.setHeaderTitle(
                    R.string.audio_context_menu_title
                );
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(
                    1, // groupId
                    pos, // itemId
                    0, // order (position within the group)
                    R.string.audio_context_menu_ringtone
                );
            }
            if (notificationMenuEnabled) {
                menu.add(
                    2, // groupId
                    pos, // itemId
                    0, // order (position within the group)
                    R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmMenuEnabled) {
                menu.add(
                    3, // groupId
                    pos, // itemId
                    0, // order (position within the group)
                    R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareMenuEnabled) {
                menu.add(
                    4, // groupId
                    pos, // itemId
                    0, // order (position within the group)
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264984_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return activityTitle;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // The "material" argument is passed as is to the shared parent checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if writing is now allowed and a request is
        // pending, that request moves on to the storage-permission step; if not, the pending pair
        // is dropped.
        if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestCode != -1) {
                    setSoundWithPermission(pendingRequestType, pendingRequestCode);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-strip taps by view id. Play, pause and stop do nothing until a service
     * reference exists. Previous and next command the service only when it holds this playlist;
     * otherwise they move the selection in the local playlist and redraw. Shuffle toggles the
     * mode, and repeat steps through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed over first, so play always resumes this
                    // screen's list even if the service last played another.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    intent.putExtra(
                        "com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra(
                        "com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE",
                        0
                    );
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        )
                    );
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        )
                    );
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(
                        new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                        )
                    );
                }
                else if (playlist != null) {
                    // Without the service on this playlist, previous only moves the highlighted
                    // row and plays nothing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                        )
                    );
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
            else if (id == R.id.indicator_shuffle) {
                String msg;
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button acts
                // as a two-state toggle.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                }
                else {
                    msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the action from the group id and the row position from the item id. Groups 1 to 3 set
     * a sound, going through the write-settings screen first when the app cannot write settings.
     * Group 4 shares, group 6 opens track info, and groups 11 to 19 drive the cache and the player
     * for that row. An item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        AudioItem track = null;
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) setSoundWithPermission(1, index);
                        else requestWriteSettingsPermission(1, index);
                    }
                } break;
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) setSoundWithPermission(2, index);
                        else requestWriteSettingsPermission(2, index);
                    }
                } break;
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) setSoundWithPermission(3, index);
                        else requestWriteSettingsPermission(3, index);
                    }
                } break;
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            track = playlist.getItem(index);
                            if (track != null) {
                                String msg = nowPlayingText(track);
                                // If the built text is empty, the app name stands in so the share
                                // never sends an empty message.
                                if (msg.length() == 0) msg = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, defaultIconColor)
                                    );
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                        else Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                } break;
                case 6: { // Get track info
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            // Setting pendingTrackInfo before showDialog matters: onPrepareDialog
                            // for the progress dialog reads this field to start the metadata
                            // fetch.
                            pendingTrackInfo = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                } break;
                case 11: // Download and play
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        // Only downloadable items that are not live streams are queued; the bound
                        // cache service is used directly when present, otherwise the same request
                        // goes out as a DOWNLOAD intent with autoplay on.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(track.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra(
                                    "com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI",
                                    track.uri
                                );
                                intent.putExtra(
                                    "com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY",
                                    true
                                );
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(track.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra(
                                    "com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI",
                                    track.uri
                                );
                                intent.putExtra(
                                    "com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY",
                                    false
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14: // Play
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Play
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing, so these items cannot pause another
                        // screen's audio.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(
                                new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                                )
                            );
                        }
                    } break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(
                                new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                                )
                            );
                        }
                    } break;
                case 18: // Rewind to the start
                    if (audioService != null && playlist != null) {
                        // Rewinding the playing track seeks the service to 0 and clears the saved
                        // cache progress. For any other row only the cache progress is reset, and
                        // only when the cache service is bound. The list is redrawn only if one of
                        // these happened.
                        boolean updateUi;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updateUi = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            updateUi = true;
                        }
                        else updateUi = false;
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    } break;
                case 19: // Delete download
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                // The bound cache service deletes directly; otherwise a DELETE
                                // intent with the URI starts the cache service to do it.
                                cacheService.deleteDownload(track.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra(
                                    "com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI",
                                    track.uri
                                );
                                startService(intent);
                            }
                        }
                    } break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Inflates the control strip into its stub, wires the buttons to onClick and sets up the list.
     * It restores the track-info and menu state saved in onSaveInstanceState, then chooses where
     * the playlist comes from: a manager load for expandable playlists, a direct build from
     * resource arrays otherwise, or nothing new if the manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio264984_activity_title);

        // Inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated root's own layout rather than the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            // NO_ID keeps the id set in the inflated layout, and if inflation yields no view the
            // stub is hidden so it takes no space.
            View inflated = musicControls.inflate();
            if (inflated == null) musicControls.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Setup the recycler view for the audio list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only while still at the -1 sentinel.
        if (defaultIconColor == -1) defaultIconColor = AppInfo.getAppNameResId(this);

        // Restore the saved state
        boolean prepared;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // prepared is true when a track-info fetch or dialog was under way before the restart,
            // and below it forces a max age of 0 for the playlist load.
            if (pendingTrackInfo != null) prepared = true;
            else prepared = showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else prepared = false;
        startPlaybackPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file: up to 24
        // hours old (86,400,000 ms) on a plain start, and only with age 0 when a track-info state
        // is being restored. A non-expandable playlist is built here from the four resource arrays
        // and shown at once.
        if (!Audio264984_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio264984_track_types,
                R.array.Audio264984_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !prepared ? 24L * 60L * 60L * 1000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio264984/playlist_747250_245788_264984";
                Playlist.PlaylistExpander tracks = expander.fromResources(
                    this,
                    R.array.Audio264984_track_files,
                    R.array.Audio264984_track_titles,
                    R.array.Audio264984_track_descriptions,
                    R.array.Audio264984_track_types
                );
                // The built list takes its shuffle and repeat modes from the stored preferences
                // and is tagged with this activity's class name as owner.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // The manager is already loading, for example after a rotation. The expandable flag is
            // recomputed only on a fresh start, since a restore already read it from the bundle.
            // The spinner starts if an expansion is running, and the result arrives through the
            // receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio264984_track_types,
                    R.array.Audio264984_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio264984_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(
            this, (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // Remember the initial display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is read only when a default display is available; otherwise the field stays
        // -1.
        if (display != null) initialRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * Background pass that brings cache entries into line with the playlist and the service. It
     * clears cached flags whose files are gone, queues downloads for QUEUED entries, marks stale
     * PLAYING or STREAMING entries as STOPPED, and marks the service's current track as PLAYING,
     * STREAMING or PAUSED. doInBackground returns whether anything changed, and onPostExecute
     * redraws the list if so. Cancellation is checked once per item.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio264984 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keep = CacheSettings.isAvailable();
                boolean autoDown = CacheSettings.isAvailable();
                boolean sameTrack;
                if (activity.audioService != null) {
                    sameTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, playingItem is AudioItem.empty(), a
                    // placeholder that the per-item isSameTrack test compares against.
                    AudioItem playingItem = sameTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean updateUi = false;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached entry stays cached only when keep is true and its file
                                // exists on disk; with keep false, exists stays false and every
                                // cached flag is cleared.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (keep && activity.cacheService != null && url != null && url.length() > 0) {
                                        File file = new File(activity.cacheService.getPath(url));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setCached(url, false);
                                        updateUi = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // An entry waiting in the queue is requested again, but only for
                                // downloadable items that are not live streams.
                                if (autoDown && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track the service is not
                                    // playing from this list is stale and is reset to STOPPED.
                                    if (!sameTrack || !isPlayingItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // audible and PAUSED while paused; a stopped track keeps its existing
                            // mark.
                            if (sameTrack && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updateUi = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updateUi = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                            if (updateUi) {
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service there is no current track, so only the missing-file check
                    // runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean updateUi = false;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (keep && activity.cacheService != null && url != null && url.length() > 0) {
                                        File file = new File(activity.cacheService.getPath(url));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setCached(url, false);
                                        updateUi = true;
                                    }
                                }
                            }
                            if (updateUi) {
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only if the task was not cancelled and at least one item changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds each dialog the first time it is shown. The progress dialog cancels the running
     * metadata task when the user backs out. The track-info dialog inflates its layout into
     * trackInfoView, which onPrepareDialog fills on each show. Closing it with OK or by cancelling
     * clears showingTrackInfo, so it is not reopened after a rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                    getString(R.string.getting_track_info)
                );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Only a cancel with a fetch in progress removes the dialog here;
                            // otherwise the framework's normal cancel just dismisses it.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfo = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    }
                ).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                ).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Inflates the actions in the toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share action is pinned to the toolbar with its icon when showShareAction is set, and
        // removed from the menu otherwise.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        // The refresh item exists only for expandable playlists. Keeping its reference lets start
        // and stop of the spinner reach it, and a refresh that began before the menu existed
        // starts its animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch, stops the blinker and drops the service reference. Unbinding and
     * receiver removal already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    // Handle touches in the toolbar actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu choices for repeat mode apply only when a playlist exists. The shuffle items change
        // the mode but leave handled false, so the superclass also sees them. Refresh saves the
        // list position before expanding the playlist again.
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.shuffle_mode_on:
                // NOTE: radio button selection handled in the onPrepareOptionsMenu() function
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // NOTE: radio button selection handled in the onPrepareOptionsMenu() function
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                    this, R.string.no_current_track, Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            case R.id.share:
                String msg = "";
                // Share text comes from the service's now-playing text when it has a track,
                // skipping the no_track placeholder and appending the URI of a remote item.
                // Otherwise it is built from the playlist's current item, and the app name is used
                // if the text is still empty.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) msg += " ";
                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) msg = nowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(
                        R.string.listening_to, AppInfo.getAppName(this, defaultIconColor)
                    );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        )
                    );
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are written every time the activity leaves the
        // foreground, so refreshList can restore the scroll position later.
        savePreferences();
        configurationChanging = false;
    }

    /**
     * For the track-info dialog it fills title, artist, album, year, stream and description; each
     * optional section's heading, divider and text are shown only when that field is non-empty.
     * For the progress dialog it starts the metadata fetch for pendingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(
        int dialogId, Dialog dialog
    ) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(
                    R.id.title_text
                );
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else textView.setText(
                        getString(R.string.track_has_no_title)
                    );
                }
                View heading = trackInfoView.findViewById(
                    R.id.artist_heading
                );
                View line = trackInfoView.findViewById(
                    R.id.artist_line
                );
                textView = (TextView) trackInfoView.findViewById(
                    R.id.artist_text
                );
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(
                    R.id.album_heading
                );
                line = trackInfoView.findViewById(
                    R.id.album_line
                );
                textView = (TextView) trackInfoView.findViewById(
                    R.id.album_text
                );
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(
                    R.id.year_heading
                );
                line = trackInfoView.findViewById(
                    R.id.year_line
                );
                textView = (TextView) trackInfoView.findViewById(
                    R.id.year_text
                );
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(
                    R.id.shoutcast_heading
                );
                line = trackInfoView.findViewById(
                    R.id.shoutcast_line
                );
                textView = (TextView) trackInfoView.findViewById(
                    R.id.shoutcast_text
                );
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(
                    R.id.description_heading
                );
                line = trackInfoView.findViewById(
                    R.id.description_line
                );
                textView = (TextView) trackInfoView.findViewById(
                    R.id.description_text
                );
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable so it runs after the
                        // new text has been laid out; scrolling earlier would be clipped to the
                        // old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // This starts the metadata fetch for the item set in onContextItemSelected. A stream's
            // result comes back through showTrackInfo, a file's tags through its own listener.
            final AudioItem item = pendingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Streams are queried online unless their URI matches lastBadHtml, in which
                    // case the dialog opens at once with the empty result and only the title and
                    // description.
                    if (differsFromLastHtml(item.uri)) {
                        pendingTrackInfo = item;
                        OnlineMetadataTask.LoadListener listener = new Audio264984MetadataListener(this, item);
                        OnlineMetadataTask task = new OnlineMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else showTrackInfo(item, AudioResult.empty());
                }
                else {
                    pendingTrackInfo = item;
                    TrackInfoListener listener = new Audio264984TrackInfoListener(this, item);
                    // Packaged assets are opened through the asset manager, with the playlist
                    // folder prefixed when set; folder "music" and URI "a.mp3" open "music/a.mp3".
                    // Other files are passed to the task by URI.
                    if (item.isAsset()) {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(
                                new AssetFileDescriptor[] { getAssets().openFd(path) }
                            );
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // show-info runnable is posted for the item instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            if (mainHandler != null) mainHandler.post(
                                new Audio264984ShowInfoTask(this, item)
                            );
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // Reaching here with no pending item posts the error task.
                if (mainHandler != null) mainHandler.post(
                    new Audio264984ErrorTask(this)
                );
            }
        }
    }

    // Set the correct shuffle and repeat menu items
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Set shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The radio item matching the stored shuffle mode is checked; anything other than
        // SEQUENTIAL counts as on.
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (shuffleItem != null) shuffleItem.setChecked(true);
            }
        }
        // Set repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // Unknown repeat modes check the OFF item, matching how the indicator treats them.
                switch (repeatMode) {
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
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult (
        int requestCode, String[] permissions, int[] grantResults
    ) {
        // The request code is the sound type from setSoundWithPermission, and the position comes
        // from pendingRequestCode. A refusal starts nothing, and the pending pair is cleared in
        // every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to a stopped screen with an expandable playlist re-reads the manager's
        // status: after an EXPANDED result the list is expanded again, and after SAVED it is
        // reloaded if no more than a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio264984_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Keep state when the device is rotated
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores everything needed to reopen the track-info dialog and the refresh menu state. The
        // scroll offset is read from the live scroll view only while the dialog is showing;
        // otherwise the last known value is kept.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

        // Re-read on every start so a changed player preference is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // If we're not already bound to the audio service, then bind to it
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(
                "com.obvirel.ustadzzainabukautsar.offline.audio.action.START",
                null,
                this,
                AudioService.class
            );
            intent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE",
                0
            );
            bindService(
                intent,
                playerConnection,
                Context.BIND_AUTO_CREATE
            );
        }

        // Listen for audio service broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and nulls the field, so one start-stop cycle registers each receiver exactly once.
            IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, filter);
        }

        // Listen for set ringtone broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) this.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) this.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the seek bar in line with the service if it is already connected; otherwise the
        // connection callback does this later.
        updateSeekBar();
    }

    /**
     * True only when a service reference exists, this activity has a playlist, and the service's
     * playlist matches it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on the first call and just swaps its playlist later. It then scrolls to
     * the row saved by savePreferences. If playback is pending, track 0 starts only when the
     * service is stopped, or paused on a different playlist, so a paused track from this list is
     * left alone.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264984)
                );
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            if (startPlaybackPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, with OFF when none is stored. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant. The fallback to
     * the playlist, the service or OFF is used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
            "com.obvirel.ustadzzainabukautsar.offline.AudioActivity",
            Context.MODE_PRIVATE
        );
        if (preferences != null) repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
            "REPEAT_MODE",
            Playlist.RepeatMode.OFF.name()
        ));
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
            "com.obvirel.ustadzzainabukautsar.offline.AudioActivity",
            Context.MODE_PRIVATE
        );
        if (preferences != null) shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
            "PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()
        ));
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the call returns
     * -1, together with the playlist's playback state and current index. It uses the activity's
     * private preferences, separate from the shared file that holds the modes.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean enabled;
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is
        // always true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            enabled = true;
        }
        else enabled = Settings.System.canWrite(this);
        return enabled;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE hides the
        // ringtone option and blocks a ringtone request.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists its action view is expanded at once; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * The text is also kept in statusText, which is saved across rotation and compared against
     * no_track by the broadcast handlers.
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

    /**
     * Looks the seek bar up again on every call, because onStop clears it. It is enabled only when
     * the service holds this playlist. With a track loaded it sets max and progress from the
     * service (0 and "0:00" when the service reports -1), updates both time labels, and starts the
     * one-second updater while playing. Then it attaches the drag listener and refreshes
     * play/pause.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only when the title view was cleared, by playTrack or onStop, is the title
                    // refetched from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) setTotalTimeText(formatTime(duration));
                    else setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
                        // The first progress update is posted a second later; progressUpdater
                        // keeps reposting itself while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // A user drag seeks only when the service is on this playlist, but the
                            // time label follows the thumb either way.
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(
                    audioService.isPlaying()
                );
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing, and stops once playback
     * halts or onStop clears seekBar. A position of -1 is written to the bar as is, and the label
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds an empty playlist shell with the path, modes and owner and passes it to the manager
     * through its static setPlaylist. It then sends EXPAND with the four resource-array ids, the
     * JSON file name and a save-after-expanding flag. The result comes back as PLAYLIST_EXPANDED
     * or ERROR to PlaylistManagerReceiver, and the spinner starts now.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio264984_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio264984/playlist_747250_245788_264984";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio264984_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra(
            "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio264984_track_files
        );
        intent.putExtra(
            "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio264984_track_titles
        );
        intent.putExtra(
            "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio264984_track_descriptions
        );
        intent.putExtra(
            "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio264984_track_types
        );
        intent.putExtra(
            "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME",
            "Audio264984_playlist.json"
        );
        intent.putExtra(
            "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
            "com.obvirel.ustadzzainabukautsar.offline.Audio264984.PlaylistManager.action.SAVE",
            null,
            this,
            Audio264984_PlaylistManager.class
        );
        intent.putExtra(
            "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME",
            "Audio264984_playlist.json"
        );
        // The playlist travels to the manager through its static setter, not the intent, so it
        // must be set before startService.
        Audio264984_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable && !Audio264984_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding covers a bind still in progress as well as a finished one, so a pending
        // connection is not leaked.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again; progressUpdater
        // stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch of -1 means no colour was extracted, so the control strip keeps its background,
        // but the icons are still recoloured from the toolbar colour.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarSwatchColor);
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
