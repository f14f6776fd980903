/*
 * Runs an audio player screen: a list of tracks, play and seek controls, and per-track context
 * actions, with playback delegated to a bound AudioService. Playlists come from two places.
 * Expandable playlists are loaded, expanded and saved by Audio264991_PlaylistManager, which works
 * through intents and a static hand-off slot and answers with broadcasts that
 * PlaylistManagerReceiver turns into the `playlist` field. Other playlists are built directly from
 * resource arrays in onCreate. onStart binds the service and registers the receivers, and onStop
 * undoes both and saves the playlist, so everything that touches the service must tolerate a null
 * or unbound audioService. Shuffle and repeat modes live in one shared-preferences file and are
 * copied into both the activity's and the service's playlist whenever they change.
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
 * Implements the button click listener and both adapter callback interfaces, which is why
 * refreshPlaylistView passes `this` three times when it builds the TrackListAdapter. Most fields
 * are read and written on the main thread. The exception is PlaylistCacheTask, which reads
 * playlist, audioService and audioCacheService from a background thread.
 */
public class Audio264991 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    private static boolean sFirstLaunch = true;

    /**
     * A single checker shared by every instance. isParentReachable asks it about the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // colors

    int accentColor = -1;

    /**
     * Background color for the music controls bar, set from the primary swatch color in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Menu code of the set-as-sound request that is waiting for a permission: 1 ringtone, 2
     * notification, 3 alarm, or -1 for none. It also serves as the runtime-permission request
     * code, so onRequestPermissionsResult switches on the same 1/2/3 values.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position of the track waiting to be set as a sound, or -1. It is always written and
     * cleared together with pendingRequestType, and onActivityResult continues only when both are
     * set.
     */
    private int pendingRequestId = -1;

    // service

    protected RecyclerView recyclerView;

    /**
     * Kept so that savePlaylistState can read the first fully visible row and refreshPlaylistView
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True between onServiceConnected and onServiceDisconnected, and reset in onStop after
     * unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so that
     * onStart and playTrackAt do not bind a second time. onStop unbinds when either this flag or
     * serviceBound is set, which covers a bind that never connected.
     */
    private boolean serviceStartRequested = false;
    /**
     * Obtained from the binder in onServiceConnected and dropped in onDestroy. Code outside the
     * connection callback checks it for null before use.
     */
    private AudioService audioService;

    // playlist

    private Playlist playlist;
    /**
     * Whether the track resources need expansion by the playlist manager. It decides whether
     * onCreate loads a saved file, whether onStop saves, and whether onRestart reloads. It is also
     * kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask playlistCacheTask;

    // cache

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession playlistLoader;

    // additional layout elements

    private SeekBar seekBar;
    /**
     * These views are looked up lazily by the set*Text helpers and updatePlayPauseButtons. onStop
     * clears trackTitleView and seekBar so they are looked up again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // toast

    private Toast toast = null;

    // colors

    private int normalColor = -0x20000001;
    /**
     * Dimmer color for indicators in their "off" state. applyThemeColors derives it from
     * normalColor and the toolbar theme. Until then it keeps this initial value.
     */
    private int accentIconColor = -0x20000001;

    // menu items

    private boolean showRingtoneMenu = true;
    /**
     * These flags gate both the entries added in onCreateTrackContextMenu and the handling in
     * onContextItemSelected. A handler is skipped if its flag is false, even when the menu item
     * somehow exists.
     */
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    // toolbar

    private boolean showShareAction = true;
    /**
     * The toolbar refresh item. It is null until onCreateOptionsMenu finds it, and it stays null
     * when needRefreshAction is false because that item is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and it survives re-creation through the saved instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the next refreshPlaylistView or service connection starts playing track 0. Both
     * of those paths clear it after use.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and restored from the saved state.
     */
    private boolean needRefreshAction;

    // dialogs

    private View trackInfoView;

    // fields to receive data from track info tasks
    int trackInfoScrollY;
    /**
     * The track-info fields hold the text shown by dialog 2. showTrackInfo fills them, onCreate
     * restores them, and onPrepareDialog copies them into the inflated view. A null or empty value
     * hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 is up. It is saved as a parcelable so
     * the fetch restarts after re-creation, and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * True while dialog 2 should show info. Its buttons and cancel reset it, and
     * onSaveInstanceState uses it to decide whether to record the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The last stream URL whose metadata fetch gave nothing usable; hasNewHtml refuses to fetch it
     * again. It is volatile, so a write made on another thread is seen here.
     */
    volatile String lastBadHtml;

    // receivers

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, from onStart to
     * onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // progress indicator

    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread.
     * Posts made through it therefore run UI work after the current callback returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each tick toggles the current-time text between visible and invisible, so the time blinks
     * while playback is paused. BlinkTimer decides the tick rate, and callers stop it and force
     * the view visible when playback resumes or stops.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the text and the second shows
                // it again.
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
     * The display rotation when the activity was created.
     */
    private int lastRotation = -1;

    // other

    private boolean retainingConfig;
    /**
     * The last text sent to the title view, kept even if the view was missing. It is saved in the
     * instance state so the title can be restored, and AudioServiceReceiver compares it with the
     * no_track string.
     */
    private String statusText;

    /**
     * Takes RingtoneManager type constants (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4),
     * not the 1/2/3 menu codes. For example, the alarm menu code 3 is turned into TYPE_ALARM (4)
     * before it reaches here. Any other value throws.
     */
    private String getTypeLabel(final int type) {
        switch (type) {
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            case 1:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the shuffle state indicator.
     *
     * @param shuffleMode the shuffle mode.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // Looked up on every call rather than cached, so it works both before and after the
        // controls stub is inflated.
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SEQUENTIAL draws the icon in the dim accentIconColor and SHUFFLE in the full
            // normalColor, so a brighter icon means shuffle is on.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode in order: the activity's playlist, the service's playlist, the
     * indicator, the saved preference, and finally the optional toast. A null or empty feedback
     * skips the toast, which the options-menu callers rely on.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String feedback) {

        // Update the activity's playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE rebuilds the random order. Switching to SEQUENTIAL only changes
            // the mode and leaves the existing order alone.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Remake the shuffled list
                playlist.shuffle();
            }
        }

        // Update the service's playlist
        final Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // If both playlists already share an order after the reshuffle above, the
                    // service's list is left as it is. Otherwise it gets its own fresh shuffle,
                    // and it is also reshuffled when the activity has no playlist.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        // Playlists don't match, remake its shuffled list.
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the new shuffle mode state to shared prefs
        final SharedPreferences prefs =
                getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the UI thread, so getShuffleMode sees the new
                // value immediately afterwards.
                prefsEditor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Reads the persisted shuffle mode, defaulting to SEQUENTIAL when nothing is stored. A stored
     * string that is not a ShuffleMode constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;

        // Get the mode from shared prefs
        final SharedPreferences prefs =
                getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Reached only when the preferences object is null. The fallback then tries the activity
        // playlist, then the service, then SEQUENTIAL.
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
     * Refreshes the repeat state indicator.
     *
     * @param repeatMode the repeat mode.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
            // normalColor. OFF uses the plain icon dimmed, so the indicator only looks bright
            // while some repeat is active.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the activity's playlist, the indicator
     * and the preferences, and then shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String feedback) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the new repeat mode state to shared prefs
        final SharedPreferences prefs =
                getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    // "setAsType" section

    private void requestStoragePermissionThenSet(final int type, final int position) {
        // Recorded before anything else, because the dialog callbacks, onActivityResult and
        // onRequestPermissionsResult continue the request from these two fields rather than from
        // the parameters.
        pendingRequestType = type;
        pendingRequestId = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the explanation dialog comes
            // first, and only its OK button sends the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface d, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the menu code (1, 2 or 3), which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio264991.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel, or any other button, drops the pending request so
                                    // that a later onActivityResult cannot continue it.
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface d) {
                                pendingRequestType = -1;
                                pendingRequestId = -1;
                            }
                        }
                    );
            } else {
                // As in the dialog path, the request code is the menu code, so the result callback
                // can tell which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request finished synchronously, so nothing is left pending.
            pendingRequestType = -1;
            pendingRequestId = -1;
        }
    }

    /**
     * Used when WRITE_SETTINGS is not yet granted. It stores the pending request, and its OK
     * button opens the system screen for this package with request code 50. onActivityResult picks
     * up code 50 and, if writing is now allowed, goes on to the storage-permission step.
     */
    private void requestSettingsPermissionThenSet(final int type, final int position) {
        pendingRequestType = type;
        pendingRequestId = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface d, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent getWriteSettingsPermissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                getWriteSettingsPermissionIntent.setData(
                                        Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
                                startActivityForResult(getWriteSettingsPermissionIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestId = -1;
                                break;
                        }
                    }
                },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface d) {
                    pendingRequestType = -1;
                    pendingRequestId = -1;
                }
            }
        );
    }

    /**
     * Before API 23 (M) the manifest grant is enough. From M onward the user must allow it in
     * system settings, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // no separate permission needed
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * True when there is no TelephonyManager or the device reports any phone type other than
     * PHONE_TYPE_NONE. Only a device that explicitly reports no phone counts as lacking phone
     * service.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, and that the
     * index is valid. It then refuses live streams, and refuses the ringtone type when there is no
     * phone service. If all checks pass, it hands the item, its folder and the RingtoneManager
     * type to SetRingtoneService. Each failed check shows its own long toast instead of throwing.
     */
    private void setAsRingtoneOrSound(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final Playlist p = playlist;
            if (p != null) {
                // An out-of-range position gives a null item, which leads to the "could not get
                // selected item" toast.
                final AudioItem item = p.isValidIndex(position) ? p.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio264991.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio264991.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(Audio264991.this,
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER",
                                p.folder);
                        setRingtoneIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        // The service does the work asynchronously and reports back with the
                        // RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver listens for.
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio264991.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio264991.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    // end "setAsType" section

    private void showToast(final String feedback) {
        if (feedback != null && feedback.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(feedback);
                toast.show();
            }
        }
    }

    /**
     * Initializes the colors based on the given accent color.
     *
     * @param color the accent color to use to accent the UI, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(final int color) {

        // A color of -1 means "take the text color of the toolbar theme". If that theme attribute
        // does not resolve, normalColor keeps its previous value.
        if (color == -1) {
            // Set the normal icon color based on the toolbar theme

            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            normalColor = color;
        }

        // By default, the indicator color is the same as the normal color

        accentIconColor = normalColor;

        // The indicator color starts equal to normalColor and is replaced by a dimmed version when
        // a toolbar theme exists. The indicators therefore look no different from the buttons when
        // there is no toolbar theme.
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentIconColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, toolbarThemeId),
                    normalColor);
        }

        // Each control is looked up and tinted only if it exists, so this is harmless when the
        // controls stub failed to inflate.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(normalColor);
        }

        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(normalColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(normalColor);
        }
    }

    /**
     * Marks the position as current in the playlist and reads the item back from the adapter. If
     * both the item and the service exist, it gives the playlist to the service and sends it a
     * play intent carrying the index. If the service is not bound yet, the same intent is used to
     * bind, and once connected the seek bar is refreshed.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            // Update the playlist's current index:
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter rather than the playlist, so a position the adapter
        // cannot resolve does nothing past the index update.
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                // Get the new track:
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent openIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                openIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", position);
                startService(openIntent);

                // Dropping the cached title view makes updateSeekBar fill the title again from the
                // service's now-playing text.
                trackTitleView = null;

                // bind to the service if not already bound, otherwise refresh the seek bar now
                if (!serviceBound) {
                    // Setting the flag before binding keeps onStart from sending a second bind
                    // before the connection callback runs.
                    serviceStartRequested = true; // prevent requesting it again
                    bindService(openIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored on re-creation.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to expand the track resources into a full playlist and
     * save it as Audio264991_playlist.json. The expander built here only describes the playlist:
     * path, source, the current modes and the owning class. It is placed in the manager's static
     * slot before the intent is sent, so the service can read it. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and refresh progress is shown until then.
     */
    private void expandPlaylist() {

        // start the PlaylistManager service to expand the playlist

        final Intent expandPlaylistIntent =
                new Intent(
                        "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio264991_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path =
                "Audio264991/playlist_747250_245788_264991";
        playlistExpander.source =
                Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode =
                getShuffleMode();
        playlistExpander.repeatMode =
                getRepeatMode();
        playlistExpander.ownerClassName =
                this.getClass().getName();
        Audio264991_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The extras pass resource ids, not data. The manager reads the file, title, description
        // and type arrays itself.
        expandPlaylistIntent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio264991_track_files);
        expandPlaylistIntent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio264991_track_titles);
        expandPlaylistIntent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio264991_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264991_track_types);
        expandPlaylistIntent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME",
                "Audio264991_playlist.json");
        expandPlaylistIntent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * callers pass 86400000 ms (24 × 60 × 60 × 1000, one day) or 0. A PLAYLIST_NOT_LOADED reply
     * makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent loadPlaylistIntent =
                new Intent(
                        "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio264991_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME",
                "Audio264991_playlist.json");
        loadPlaylistIntent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Saving uses the same static hand-off as expanding. The current playlist is published to the
     * manager first, and then the SAVE intent names the file to write.
     */
    private void savePlaylist() {

        // start the PlaylistManager service to save the playlist

        final Intent savePlaylistIntent =
                new Intent(
                        "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio264991_PlaylistManager.class);
        savePlaylistIntent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME",
                "Audio264991_playlist.json");
        Audio264991_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track
     * and state when the service was playing a different playlist.
     *
     * @param newPlaylist the playlist to give to the service.
     */
    private void updateServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Compared with the activity's `playlist` field, not the parameter. The broadcast
                // handlers assign `playlist` just before calling, so the two are the same object
                // there.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item at that index is the
                    // item the service is actually playing. Otherwise the current item is searched
                    // for directly.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        final AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            index = newPlaylist.indexOf(currentServiceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so scroll and
     * view state survive reloads. It then scrolls to the row saved by savePlaylistState, or to row
     * 0 if none was saved, and finally starts track 0 if a start is pending.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio264991));
            } else {
                final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int storedListIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(storedListIndex);
                }
            }

            if (startProgressPending && playlist != null && audioService != null) {
                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Starts track 0 only when the service is stopped, or is paused on some other
                // playlist. Anything already playing is left alone.
                if (audioService.isStopped() || (
                        audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    // start the first track if stopped, or if paused on another playlist
                    playTrackAt(0);
                }

                startProgressPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row (NO_POSITION, which is -1, becomes 0) together with the
     * playback state name and current track index into the activity's private preferences.
     * refreshPlaylistView reads "listIndex" back.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            // Save the current list index
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {

        final boolean hideControls;

        // Use the passed in value only if we are in the current playlist,
        // otherwise we want to show it as stopped.
        final boolean isPlayingCurrPlaylist = playing && isPlayingCurrentPlaylist();
        // Despite the name, only the Play button is hidden: playing shows Pause and hides Play,
        // anything else does the reverse.
        hideControls =
                isPlayingCurrPlaylist;

        // Update the Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hideControls) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hideControls) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks only that the service holds a playlist matching ours, whatever its play state. Most
     * control and broadcast handling here is gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * If the menu is not built yet, the request is stored in startProgressWhenReady and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a request that was waiting for the menu.
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call. The bar is enabled only while the service plays this
     * playlist, and it then reflects the service's duration, position and title. Positions and
     * durations are shown with TimeFormatter, and -1 from the service means the value is
     * unavailable and is shown as 0:00.
     */
    private void updateSeekBar() {
        // Update the seek bar

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when no title view is cached.
                    // playTrackAt clears the cache on purpose so this runs after a track change.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Get the correct seek position
                    final int seekPosition = audioService.getPosition();

                    // Check for error
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start the progress updater if we are playing
                    if (audioService.isPlaying()) {
                        // Starts the self-rescheduling progressUpdater. It posts itself again
                        // every second while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                            final boolean fromUser) {
                        // Only drags by the user are handled. The seek is sent to the service only
                        // if it is playing this playlist, but the time text follows the thumb
                        // either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, using the REPEAT_MODE key and defaulting to OFF. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;

        // Get the mode from shared prefs
        final SharedPreferences prefs =
                getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Managed dialogs: 2 shows the track info and 3 is the progress dialog shown while the info is
     * fetched. Each is built here once and kept until removeDialog. onPrepareDialog runs before
     * every show, and that is where both are filled and the fetch started.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // DIALOG_ID_SHOW_TRACK_INFO
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Clearing the flag keeps the dialog from being refilled or counted as
                            // showing when the state is saved.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: // DIALOG_ID_GETTING_TRACK_INFO
                final ProgressDialog gettingTrackInfo = new ProgressDialog(this);
                dialog = gettingTrackInfo;

                gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfo.setIndeterminate(true);

                // Cancelling the progress dialog abandons the fetch. removeDialog(3) discards the
                // dialog so the next showDialog(3) builds a new one and runs onPrepareDialog
                // again.
                gettingTrackInfo.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo* fields. The title always shows, with a
        // placeholder when it is empty. Artist, album, year, stream status and description each
        // show their heading, divider and text only when the value is non-empty, and are hidden
        // otherwise.
        if (id == 2) { // DIALOG_ID_SHOW_TRACK_INFO
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll runs after the new description text has
                            // been laid out. trackInfoScrollY is the restored offset after
                            // re-creation and 0 for freshly fetched info.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == 3) { // DIALOG_ID_GETTING_TRACK_INFO
            // Preparing dialog 3 starts the fetch. This also runs after re-creation, because
            // gettingTrackInfoItem comes back from the saved state.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {

                // For live streams the metadata is fetched online unless this URL is the one that
                // last came back bad. In that case the dialog is shown at once with an empty
                // result, which yields only the title.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        gettingTrackInfoItem = item; // save for orientation changes
                        final OnlineMetadataTask task = new OnlineMetadataTask(new Audio264991MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    gettingTrackInfoItem = item; // save for orientation changes
                    final TrackInfoListener callback = new Audio264991TrackInfoListener(this, item);
                    // Assets are opened through the AssetManager. The playlist folder is prefixed
                    // when it is set, so folder "a" and uri "b.mp3" open "a/b.mp3".
                    if (item.isAsset()) {
                        final FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (final IOException e) {
                            // When the asset can't be opened, the fetch is abandoned and the info
                            // dialog still opens with the item's own info. The call is posted so it
                            // runs after this callback returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio264991ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        final FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        // Non-asset items pass their URI straight to the task.
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog closes and the lookup reports failure.
                if (uiHandler != null) {
                    uiHandler.post(new Audio264991ErrorTask(this));
                }
            }
        }
    }

    /**
     * True for any non-null URL other than the last bad one. A null URL always yields false, so it
     * is never fetched.
     */
    private boolean hasNewHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Receives a fetch result, clears the fetch state at once, then does the UI work on the main
     * thread. That work closes dialog 3, builds the text fields and shows dialog 2. The empty
     * result is recognised by reference to AudioResult.empty(). Artist, album and year are always
     * cleared, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    final String lineSeparator =
                            System.getProperty("line.separator");

                    // A non-empty song title is appended below the item title after a blank line.
                    // For example, item "Talk" and song "Part 1" give "Talk", an empty line, then
                    // "Part 1".
                    if (result != null && result != AudioResult.empty()) {
                        // Use title results even if we failed for other reasons

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status counts as online. The listener counts and bitrate
                        // follow on separate lines in the formats of their string resources.
                        trackInfoShoutcast =
                                (result.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                lineSeparator + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // Without a result we show only the title

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2); // DIALOG_ID_SHOW_TRACK_INFO

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps run in this order: inflate the controls, wire the buttons, set up the list,
     * restore saved state, choose how the playlist is obtained, and apply colors. The playlist
     * step must come after the state restore, because the load age and refresh flags depend on
     * restored values.
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        setToolbarTitle(R.string.Audio264991_activity_title);

        // inflate the music controls into their ViewStub
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated controls have in their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            // inflate() returns the inflated root. A null root hides the stub so an empty controls
            // bar is not left on screen.
            if (musicControlsStub.inflate() == null) {
                // hide the music controls if they failed to inflate
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up the player buttons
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

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The value stored here is later passed back to AppInfo.getAppName when share text falls
        // back to the app name.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // whether track info was being fetched or shown before re-creation
        boolean trackInfoPending;
        // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html"
        // as spelled.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");

            lastBadHtml = icicle.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // Records whether a fetch or an info dialog was in progress before re-creation. It
            // changes the load age passed to loadPlaylist below.
            trackInfoPending = gettingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        startProgressPending = false;

        // When the manager is idle, the choice is between the two playlist sources. An expandable
        // playlist loads the saved file asynchronously, with a one-day limit, or 0 while track
        // info is pending. A fixed playlist is built here from the resource arrays and shown at
        // once.
        if (!Audio264991_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio264991_track_types,
                    R.array.Audio264991_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // This builds the playlist synchronously with no manager round trip. The same
                // path, modes and owner as in expandPlaylist are used, so both sources describe
                // the playlist identically.
                final Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path =
                        "Audio264991/playlist_747250_245788_264991";
                final Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this,
                        R.array.Audio264991_track_files,
                        R.array.Audio264991_track_titles,
                        R.array.Audio264991_track_descriptions,
                        R.array.Audio264991_track_types);
                loadedExpander.source =
                        Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode =
                        getShuffleMode();
                loadedExpander.repeatMode =
                        getRepeatMode();
                loadedExpander.ownerClassName =
                        getClass().getName();
                playlist = loadedExpander.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. On a fresh
            // start only the flags are worked out, because after re-creation they were restored
            // from the saved state.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio264991_track_types,
                        R.array.Audio264991_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the refresh progress icon while the playlist manager is working
            if (Audio264991_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Control media volume with the device volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // First pass, using the toolbar theme. onToolbarSwatchReady may apply the colors again
        // once the palette is known.
        applyThemeColors(-1);
    }

    //--------------------------------------------------------------------------
    // Activity Lifecycle
    //--------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264991_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The layout must provide the ids looked up in onCreate, such as recycler, music_controls, the
     * buttons and contentAdLayout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A primary color of -1 means no swatch color, so the controls keep their background. The
     * accent color is applied either way, and -1 again falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * The list position is saved on every pause, so returning to the screen scrolls back to the
     * same rows.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list index
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding happens only once per start. BIND_AUTO_CREATE creates the service if it is not
        // running, and the connection callback then syncs playlists and indicators.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // Bind to AudioService to get the AudioPlayer:
            final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register BroadcastReceivers
        if (audioServiceReceiver == null) {
            // The intent filter covers state, now-playing text, position, track-change and error
            // broadcasts from the service. AudioServiceReceiver handles them only while the
            // service plays this playlist.
            final IntentFilter intentFilter =
                    new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // set position on seekbar and listen for changes
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is pending, it moves on to the storage-permission step. Otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            case 50: // REQUEST_CODE_MANAGE_WRITE_SETTINGS
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestId != -1) {
                        requestStoragePermissionThenSet(pendingRequestType, pendingRequestId);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestId = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the playlist if needed, cancels the cache task, unbinds from the
     * AudioService and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio264991_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Unbinds even if the connection never arrived, because bindService was still called. Both
        // flags are then reset so the next onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after restart. While seekBar is null, progressUpdater
        // stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any running info fetch and stops the blinker. Dropping audioService turns later
     * callbacks that check it into no-ops.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being re-created for a configuration change. onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the fetch item, the last bad URL, the info dialog state and
     * text, the refresh flags and the title text. The info scroll offset is saved only while the
     * dialog is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item we are getting track info for, if any
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // Save the last bad HTML link
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Brings the cache states of the playlist's items in line with the player state.
     * Returns whether any item changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Object> {

        Audio264991 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {

            boolean playlistChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both switches come from the same CacheSettings.isAvailable() call, so
                // auto-delete and queued downloads are always on or off together.
                final boolean enableAutoDelete =
                        CacheSettings.isAvailable();
                final boolean enableQueuedDownloads =
                        CacheSettings.isAvailable();

                if (activity.audioService != null) {
                    final boolean isPlayingCurrentPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is playing some other list, the empty item stands in for
                    // the active track, so no item in this playlist counts as current.
                    final AudioItem activeTrack = isPlayingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        // Cancellation is checked once per item, so onStop's cancel(true) ends the
                        // loop at the next item.
                        if (this.isCancelled()) break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(activeTrack);

                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // if the downloaded file is gone (or auto delete is off),
                                    // mark the item as not downloaded
                                    boolean hasFile =
                                            enableAutoDelete &&
                                                    activity.audioCacheService != null &&
                                                    uri != null &&
                                                    uri.length() > 0 &&
                                                    new File(activity.audioCacheService.getPath(uri))
                                                            .exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setCached(uri, false);
                                        playlistChanged = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // Start queued downloads, and stop items that are no longer playing
                                if (enableQueuedDownloads &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(
                                                item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The current track's status is rewritten on every pass and counts as
                            // a change even if it was already right, so the list redraws whenever
                            // the service is playing or paused.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the AudioService we don't know the player state,
                    // so only apply the auto delete condition.

                    final int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (this.isCancelled()) break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean hasFile =
                                            enableAutoDelete &&
                                                activity.audioCacheService != null &&
                                                uri != null &&
                                                uri.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(uri))
                                                        .exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setCached(uri, false);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns an autoboxed boolean, so the cast to Boolean cannot fail.
            final Boolean needsRefresh = (Boolean) result;
            if (!this.isCancelled()) {
                if (needsRefresh && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connect: reads the service from the binder, refreshes the seek bar, and starts blinking
     * if playback is paused. It then syncs the playlists. An empty service list gets ours, and a
     * matching service list replaces ours so both share one object. Finally it plays track 0 if a
     * start is pending and refreshes both indicators.
     */
    private ServiceConnection audioServiceConnection =
                    new ServiceConnection() {
                        @Override
                        public final void onServiceConnected(
                            final ComponentName name, final IBinder service) {

                            // The binder is expected to be a ServiceBinder, and any other binder
                            // type throws ClassCastException here.
                            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                            serviceBound = true;

                            updateSeekBar();

                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }

                            // Sync the playlists of the activity and the service
                            if (playlist != null && audioService != null) {
                                final Playlist servicePlaylist = audioService.getPlaylist();
                                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                                    // Give our playlist to the service
                                    audioService.setPlaylist(playlist);
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                } else {
                                    if (playlist.matches(servicePlaylist)) {
                                        // Adopting the service's instance means later index or
                                        // state changes made by the service show up directly in
                                        // this activity's list.
                                        playlist = servicePlaylist;
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);

                                        final TrackListAdapter adapter =
                                                (TrackListAdapter) recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.setPlaylist(servicePlaylist);
                                        }
                                    }
                                }

                                if (startProgressPending) {
                                    playTrackAt(0);
                                    startProgressPending = false;
                                }
                            }

                            // Update the indicators
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                        }

                        // Only the flag is cleared, and audioService keeps its reference until
                        // onDestroy.
                        @Override
                        public final void onServiceDisconnected(final ComponentName name) {
                            serviceBound = false;
                        }
                        };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is cast the same way as for AudioService. Once connected, the cache
            // service is asked to use a cache file specific to this activity.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.requestCacheFile("Audio264991_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Started by updateSeekBar. It moves the bar and time text to the service position once per
     * second and stops rescheduling when the service is no longer playing or the seek bar has been
     * cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // get the current seek position from the player
                    final int seekPosition = audioService.getPosition();

                    // check for error
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        // set text to current playback time
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // re-arm the updater if we're still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows a confirmation dialog with the given message.
     *
     * @param message the message to show in the dialog.
     * @param positiveListener the listener for the dialog's buttons.
     * @param cancelListener the listener for dialog cancellation.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener positiveListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves the OK and Cancel buttons. Callers tell them apart by
        // `which`, BUTTON_POSITIVE or BUTTON_NEGATIVE. A back press or touch outside goes to
        // cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * BroadcastReceiver for events from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // All service broadcasts are ignored unless the service's playlist matches this one,
            // so another list's playback never moves these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
                    final String receivedState = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                    intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(receivedState)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            // Hide the Play button and show the Pause button
                            updatePlayPauseButtons(true);

                            // Stop blinking the current time
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // The seek bar may have been cleared in onStop or never looked up, so
                            // it is looked up again before it is reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Show the Play button and hide the Pause button
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title unless it shows the "no track" text
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();

                            // Hide the Play button and show the Pause button
                            updatePlayPauseButtons(true);

                            // Stop blinking the current time
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Show the Play button and hide the Pause button
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list, so the rows show the new playing or
                    // paused state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle =
                            intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Text arriving while the service is
                    // stopped blanks the title, unless the title already shows no_track, which
                    // matches what the Stopped branch leaves behind.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    setTrackTitleText(trackTitle);
                } else if (!"com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
                    final String errorMessage =
                            intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for the results of setting a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                final Intent intent) {

            final String action = intent.getAction();
            if (!"com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * BroadcastReceiver to receive broadcasts of when the playlist has been loaded,
     * not loaded, expanded, or saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                final Intent intent) {

            final String action = intent.getAction();

            if ("com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced, so it tests whether the service had no
                // list or was on the old one. Only then is the service moved onto the newly loaded
                // list.
                final boolean serviceUsesPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The saved modes are read before the new playlist is adopted and then written
                // over whatever modes the loaded playlist carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlistToLoad = Audio264991_PlaylistManager.getCurrentPlaylist();
                if (playlistToLoad != null) {
                    playlist = playlistToLoad;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is published and saved again straight away through the
                    // manager.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this list, the time starts blinking again.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, or it was too old, so the playlist is rebuilt from the
                // resources.
                expandPlaylist();
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for LOADED, without the save and seek-bar refresh.
                // Refresh progress is hidden even when no playlist arrived.
                final boolean serviceUsesPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlistToLoad = Audio264991_PlaylistManager.getCurrentPlaylist();
                if (playlistToLoad != null) {
                    playlist = playlistToLoad;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.obvirel.ustadzzainabukautsar.offline.Audio264991.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING has an effect.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    //--------------------------------------------------------------------------
    // Callback methods
    //--------------------------------------------------------------------------

    @Override
    public final void onTrackSelected(final int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry stores the track position as the item id and the action as the group id, which
     * onContextItemSelected reads back. Group 6 is track info, added only when the item exists.
     * Groups 1, 2, 3 and 4 are ringtone, notification, alarm and share, and the ringtone entry
     * also needs phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {

            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // add the track info menu item, which is in its own group: 6
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneMenu && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the position from the item id and dispatches on the group id. An id of -1, or an
     * unknown group, goes to the superclass. Every group handled here returns true, even when its
     * guard conditions stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = false;
        final int position = item.getItemId();

        if (position != -1) {
            final int menuType = item.getGroupId();

            switch (menuType) {
                case 1:
                    // The ringtone, notification and alarm groups share one flow. When system
                    // settings are writable it goes straight to the storage-permission step.
                    // Otherwise it asks for the settings permission first, and onActivityResult
                    // continues from there.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, position);
                        } else {
                            requestSettingsPermissionThenSet(1, position);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, position);
                        } else {
                            requestSettingsPermissionThenSet(2, position);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, position);
                        } else {
                            requestSettingsPermissionThenSet(3, position);
                        }
                    }
                    break;

                case 4:
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                // Share text comes from buildTrackTitle, with the app-name text as
                                // fallback, and is sent as a plain-text ACTION_SEND.
                                String trackTitle =
                                        buildTrackTitle(trackItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle =
                                            getString(
                                                R.string.listening_to,
                                                AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(
                                    Audio264991.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                Audio264991.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Setting the item before showDialog(3) matters, because
                            // onPrepareDialog starts the fetch for whatever item is stored.
                            gettingTrackInfoItem = trackItem;
                            showDialog(3); // DIALOG_ID_GETTING_TRACK_INFO
                        }
                    }
                    break;

                // Group 11 queues a download with autoplay and group 12 one without. When the
                // cache service is bound it is called directly, otherwise the cache service is
                // started with a DOWNLOAD intent carrying the same choice. Live streams and items
                // that cannot be downloaded are skipped.
                case 11:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(trackItem.uri, false, true);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra(
                                            "com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(trackItem.uri, false, false);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra(
                                            "com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                                    startService(intent);

                                }
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it the request is
                        // dropped.
                        if (audioCacheService != null) {
                            final AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop apply only when the chosen row is the current track of the list
                // the service is playing. Other rows do nothing.
                case 16:
                {
                    if (audioService != null && playlist != null) {
                        // pause if this is the current track of the current list
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        final boolean isCurrentList =
                            playlist.matches(servicePlaylist);

                        if (isCurrentList && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null) {
                        // stop if this is the current track of the current list
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        final boolean isCurrentList =
                                playlist.matches(servicePlaylist);
                        if (isCurrentList && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                // Resets a track's saved position. For the current track of the playing list it
                // also seeks the player to 0. For any other track only its cache position is
                // reset, which needs the bound cache service. The list redraws only if something
                // was reset.
                case 18:
                {
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        final boolean isCurrentList =
                                playlist.matches(servicePlaylist);
                        boolean updated = false;

                        if (isCurrentList && playlist.isCurrentIndex(position)) {
                            // current track: reset the service and cache positions
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(position),
                                        0);
                            }

                            updated = true;
                        } else {
                            // other track: reset only its cache position
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(position),
                                        0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            final RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the downloaded copy, either directly through the bound cache service or
                // by starting it with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(trackItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent(
                                        "com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Let the superclass try to handle the menu's event
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            // Let the superclass try to handle the menu's event
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds share text of the form title, then artist, album and year in parentheses, then the
     * URI for remote items, all wrapped in the listening_to string. For example, title "T", artist
     * "A", an empty album and year "2001" give "T (A, 2001)". An item with no title falls back to
     * its URI.
     */
    private String buildTrackTitle(final AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                trackTitle = title;

                final String artist1 = item.artist;
                final String artist2 = item.album;
                final String artist3 = item.year;

                final boolean validArtist1 =
                        artist1 != null && artist1.length() > 0;
                final boolean validArtist2 =
                        artist2 != null && artist2.length() > 0;
                final boolean validArtist3 =
                        artist3 != null && artist3.length() > 0;

                // Only the non-empty parts are joined with ", ". When all three are empty the
                // parentheses are left out entirely.
                if (validArtist1 || validArtist2 || validArtist3) {

                    trackTitle += " (";
                    if (validArtist1) {

                        trackTitle += artist1;

                        if (validArtist2) {
                            trackTitle += ", ";
                            trackTitle += artist2;
                        }

                        if (validArtist3) {
                            trackTitle += ", ";
                            trackTitle += artist3;
                        }
                    } else if (validArtist2) {

                        trackTitle += artist2;

                        if (validArtist3) {
                            trackTitle += ", ";
                            trackTitle += artist3;
                        }
                    } else if (validArtist3) {
                        trackTitle += artist3;
                    }
                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // without a title, fall back to the track's uri
                final String path = item.uri;
                if (path != null && path.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        // Always wrapped, so a null item still returns listening_to formatted with an empty
        // string.
        trackTitle =
                getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * Pins the share item as an always-visible action when showShareAction is set, and removes it
     * otherwise. The refresh item is kept only when needRefreshAction is set, and any progress
     * request waiting for the menu is replayed once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // Show the Share item as an "always show" action item
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share menu item
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu and checks the sub-items that match the saved shuffle
     * and repeat modes. Any shuffle mode other than SEQUENTIAL falls through to the "on" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int modeId;
                final Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        modeId = R.id.shuffle_mode_off;
                        break;
                    default:
                    case SHUFFLE:
                        modeId = R.id.shuffle_mode_on;
                        break;
                }
                menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }

        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int modeId;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position before expanding, so refreshPlaylistView can scroll back
            // after the new playlist arrives.
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Share the current track.
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackName);
                    }

                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildTrackTitle(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);

                handled = true;
                break;

            // The shuffle choices leave handled false, so super.onOptionsItemSelected still runs
            // for them afterwards.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat choices apply only when a playlist exists. Without one they also fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS , null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK , null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
        }

        if (!handled) {
            // Let the superclass try to handle the menu's event
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Prev and next go to the service while it plays this list, and otherwise only move this
     * playlist's position. The shuffle indicator toggles shuffle, and the repeat indicator cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Get the new track:
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Only move the playlist's position; the service isn't playing it
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio264991.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Only move the playlist's position; the service isn't playing it
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio264991.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode playlistMode = getShuffleMode();

            switch (playlistMode) {
            case SEQUENTIAL:
                // Shuffle mode is off, so turn it on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

                break;
            default:
                // Shuffle mode is on, so turn it off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                break;
            }

        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    // Repeat was off, so set it to repeat the current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));

                    break;

                case ONE_TRACK:
                    // Repeat was set to repeat the current track, so set it to repeat all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));

                    break;

                case ALL_TRACKS:
                    // Repeat was set to repeat all tracks, so turn it off
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the menu codes from requestStoragePermissionThenSet, mapped to
     * RingtoneManager types. A denial sets nothing. The pending request is cleared afterwards in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestId = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For expandable playlists the banner is refreshed. The saved manager status then chooses the
     * path: EXPANDED re-expands, SAVED reloads the file with a one-day limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // expand or reload the playlist depending on the playlist manager's state
            PlaylistStatus status = Audio264991_PlaylistManager.readSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
