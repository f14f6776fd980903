/*
 * Runs an audio player screen: a RecyclerView of tracks plus a control bar that drives playback
 * through a bound AudioService. The playlist is either built directly from resource arrays or
 * loaded and expanded by Audio264981_PlaylistManager. The manager's broadcasts replace the
 * playlist field and pass it to the service so the current track survives the swap. onStart binds
 * the service and registers the receivers, and onStop undoes both, so service-driven updates
 * arrive only in between. Shuffle and repeat modes live in shared preferences and are reread on
 * each use. Context-menu actions set sounds, share, show track info and manage cache downloads.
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
 * The activity itself is the click listener for every control button and is handed to
 * PlaylistAdapter three times in refreshAdapter: as context, as track-selected listener and as
 * context-menu listener.
 */
public class Audio264981 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    private static boolean controlsEnabled = true;
    /**
     * Static, so a single checker is shared by every instance of this screen; isParentReachable
     * asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText" and compared against the no_track string by the service receiver before
     * the title is cleared.
     */
    private String statusText;
    private AudioService audioService; // The service that supplies the MediaPlayer
    private AudioServiceReceiver audioServiceReceiver; // Receiver for broadcasted intents from Service
    private boolean cacheServiceBound; // Tells if the cache service is bound
    private AudioCacheService audioCacheService; // The service that supplies the cache
    private SetRingtoneReceiver setRingtoneReceiver; // Receiver for broadcasted intents from Service
    private PlaylistManagerReceiver playlistManagerReceiver; // Receiver for broadcasted intents from Service
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated anew each time that dialog is created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState, restored through
     * a posted scrollTo, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the sections of dialog 2; fillTrackInfo writes them and
     * onPrepareDialog hides every section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while metadata for this item is being fetched; onSaveInstanceState stores it
     * so a recreated activity reopens dialog 3 and fetches again.
     */
    AudioItem trackInfoItem;
    /**
     * The running background metadata task, cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when it completes.
     */
    MetadataTask metadataTask;
    /**
     * Compared by isHtmlChanged: a live stream whose uri equals this value skips the online lookup
     * and shows empty metadata. It is persisted under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager rather than built directly; it also makes onStop save and onRestart recheck
     * the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next onServiceConnected or refreshAdapter starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean playlistChanged;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem; // Needed to stop the refresh animation
    private boolean startProgressWhenActionReady; // Indicates if the refresh animation should start when the refresh action is created
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the bundle so a
     * recreated menu matches.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; both dialog listeners clear it, and
     * it is saved so the dialog can be reinstated after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist; // The playlist of items to play
    private CacheSession cacheBinding;
    private SeekBar seekBar; // The seek bar the user can drag to change the current position
    private TextView currentTimeView; // The current position (scrubber position) time
    private TextView totalTimeView; // The total time
    private TextView trackTitleView; // The view with the track title
    private ImageButton playButton; // The play button (not visible when playing)
    private ImageButton pauseButton; // The pause button (visible when playing)
    /**
     * -1 means not resolved yet; onCreate fills it once from AppTitle, and the share paths use it
     * for their fallback text.
     */
    int appTitleResId = -1;
    /**
     * The pending fields carry a set-sound request (media type 1, 2 or 3 and the track index)
     * across permission dialogs and the settings screen; -1 in both means nothing is pending. The
     * media type doubles as the storage-permission request code.
     */
    private int pendingMediaType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM; // The type of player to use for playback
    private Toast toast = null; // Previously shown toast, if any
    private int controlColor = -536870913; // Accent color for player controls
    private int indicatorColor = -536870913; // Accent color for player indicators
    private boolean serviceBound = false; // Tells if the service is bound
    /**
     * True from the bindService call until onStop unbinds; together with serviceBound it stops
     * onStart from issuing a second bind while the first is still connecting.
     */
    private boolean serviceBinding = false;
    /**
     * The allow flags gate both adding items in onCreateTrackContextMenu and handling them in
     * onContextItemSelected, so clearing one removes the item and ignores stray selections.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true; // true if handling Share in the context menu
    private boolean allowShareAction = true; // true if handling Share action
    /**
     * Phase of the paused-time blink; each blinker run shows or hides the current-time view
     * according to it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity; metadata completions
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Bind callbacks for AudioService. On connect the playlists are reconciled and the controls
     * refreshed; on disconnect only the bound flag is cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Cast the IBinder and get the service instance
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            // audioService must be set before updateSeekBar runs, because that method and
            // isPlayingThisPlaylist read it.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Get the current position, title and playing state
            updateSeekBar();

            // Blink while paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service already holds a non-empty playlist from
            // the same source, the activity adopts that instance so both share one object and one
            // current index. If the service holds nothing, it is given ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // From here the activity, the adapter and the service all point at the
                        // same Playlist object, so index moves made by the service show up in the
                        // list directly.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so the activity's playlist
                    // becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // If we need to play automatically, then start playing the new playlist now
                if (playlistChanged) {
                    // Deferred auto-start: the playlist arrived before the service was bound, so
                    // track 0 starts now that a service exists.
                    playTrackAt(0);
                    playlistChanged = false;
                }
            }

            // Set the shuffle and repeat mode indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; onStop still unbinds while serviceBinding is set.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Cast the IBinder and get the cache service instance
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.requestCacheFile("Audio264981_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Each run flips the current-time view between visible and invisible while paused;
     * stopBlinking forces it visible again so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
    });
    /**
     * Self-rescheduling one-second position poll. The chain ends when playback stops, when onStop
     * nulls seekBar or when onDestroy nulls audioService, and updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // If the player hasn't been destroyed...
            if (audioService != null) {
                // And if the seekbar hasn't been destroyed...
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 is the service's no-position value, so the time text falls back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts only while playing, so pausing ends the loop until a Playing
                    // broadcast or updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title with artist, album and year in parentheses,
     * then the uri when the item asks for it to be shared, all wrapped in the listening_to string.
     * For example, title "Talk", artist "A", no album and year "2010" give "Talk (A, 2010)".
     */
    private String buildNowPlayingTitle(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parenthesis is added only when at least one detail exists, and commas go
                // only between present values, so album "B" alone gives "Talk (B)".
                boolean showDetails = (hasArtist || hasAlbum || hasYear);
                if (showDetails) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            itemTitle += album;
                            if (hasYear) {
                                itemTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                itemTitle += year;
                            }
                        }
                    }
                    itemTitle += ")";
                }
                // Appended with a separating space; since itemTitle already holds a non-empty
                // title here, the length test always adds the space.
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                // With no title the uri is used on its own, and with neither an empty string; a
                // null item also yields an empty string.
                String trackUri = item.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    itemTitle = item.uri;
                } else {
                    itemTitle = "";
                }
            }
        }
        // The built text is formatted into listening_to, so callers receive that resource's text
        // even when itemTitle is empty.
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Saves a track as ringtone, notification or alarm sound once external-storage write
     * permission is held. The request is stored in the pending fields first because the permission
     * paths finish later in other callbacks. The media type is used as the permission request code
     * so onRequestPermissionsResult can tell which sound was asked for.
     */
    private void prepareMediaSave(int mediaType, int itemSel) {
        pendingMediaType = mediaType;
        pendingItemIndex = itemSel;

        // Without the permission, Android either wants a rationale first, shown through the
        // confirm dialog before asking, or the permission is requested directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener reads pendingMediaType instead of the parameter
                                // because it runs after this method returns; the two hold the same
                                // value at that point.
                                ActivityCompat.requestPermissions(Audio264981.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingMediaType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingMediaType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingMediaType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The result arrives in onRequestPermissionsResult, which calls setAsSound with
                // pendingItemIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mediaType);
            }
        } else {
            // Media types map as 1 to ringtone, 2 to notification and 3 to alarm; any other value
            // does nothing but still clears the pending request.
            switch (mediaType) {
                case 1:
                    setAsSound(itemSel, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemSel, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemSel, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingMediaType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; the outcome comes back as a PlaylistManagerReceiver broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.action.LOAD", null, this, Audio264981_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264981_playlist.json");
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns a metadata result into the dialog 2 strings. Artist, album and year are always
     * cleared, so those sections stay hidden; only the title, the stream statistics block and the
     * description can show.
     */
    private void fillTrackInfo(AudioItem item, AudioResult result) {
        // The empty result is recognised by reference against AudioResult.empty(), and a null
        // result takes the same branch.
        if ((result != null) && (result != AudioResult.empty())) {
            String lineSep = System.getProperty("line.separator");
            // With a stream title the dialog title becomes the item title, two line separators,
            // then the stream title, e.g. "Talk", blank line, "Song X".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder trackInfoBuilder = new StringBuilder();
            // serverStatus 0 reads as offline and any other value as online; the following lines
            // each add one listener or bitrate figure on a new line.
            trackInfoBuilder.append(
                    (result.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)));

            trackInfoBuilder.append(lineSep);
            trackInfoBuilder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)));

            trackInfoBuilder.append(lineSep);
            trackInfoBuilder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)));

            trackInfoBuilder.append(lineSep);
            trackInfoBuilder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)));

            trackInfoBuilder.append(lineSep);
            trackInfoBuilder.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));

            trackInfoShoutcast = trackInfoBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion point for every metadata fetch, called on any thread. The task and item are
     * forgotten first so a save during the hand-off does not restart the lookup. The dialog work
     * is then posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        // Forget the track being retrieved
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide the progress dialog (if any)
                    removeDialog(3);
                    // Fields are filled before showDialog(2) because onPrepareDialog reads them
                    // while showing the dialog; the progress dialog 3 is removed first.
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any other value, resets the plain shuffle drawable and tints it with
     * indicatorColor. SHUFFLE keeps the current drawable and tints it with controlColor, so the
     * colour alone marks the active state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, refreshes
     * the indicator and persists the mode name. The toast is shown only for non-empty text, so
     * menu callers pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText) {
        if (playlist != null) {
            // Set the mode
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Perform a shuffle
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        // The service's playlist is treated separately because it may be a different object from
        // the activity's, e.g. before onServiceConnected adopts it.
        currentPlaylist = ((audioService != null == true) ? audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Perform a shuffle if the current playlist is different
                boolean performShuffle = ((playlist != null == true) ? (currentPlaylist.hasSameOrder(playlist) == false) : true);
                if (performShuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // Persist the mode
        SharedPreferences settings = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE; loadShuffleMode parses it back with
                // valueOf, and commit writes synchronously before the method continues.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        // An empty or null text means no toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF, and any other value, shows the plain repeat drawable in indicatorColor. ONE_TRACK shows
     * the repeat-one drawable and ALL_TRACKS the plain one, both tinted controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, each only when present, then
     * refreshes the indicator and persists the mode name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Set the mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Persist the mode
        SharedPreferences settings = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE in the same preferences file as the
                // shuffle mode, and read back by loadRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Shows the prompt with one click listener and a cancel listener; both callers switch on the
     * button code and treat any non-positive choice or a cancel as abandoning the pending request.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onButtonClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, onButtonClickListener)
                .setNegativeButton(android.R.string.cancel, onButtonClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this screen's playlist; while
        // another playlist plays, the play button stays visible here.
        boolean showingPause = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is set, the uri is non-empty and a file exists at the path
     * the cache service derives for that uri. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri gives false. With
     * lastBadHtml null, every non-null uri counts as changed.
     */
    private boolean isHtmlChanged(String htmlUri) {
        boolean changed = false;
        if (htmlUri != null) {
            if (!htmlUri.equals(lastBadHtml)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Asks the user to grant system-settings write access. On confirmation the system
     * write-settings screen opens for this package with request code 50, and onActivityResult
     * rechecks and resumes the pending save. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int mediaType, int selItem) {
        pendingMediaType = mediaType;
        pendingItemIndex = selItem;
        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // Request code 50 is the value onActivityResult matches.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingMediaType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingMediaType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. If the
     * service already plays a playlist from another source, the method returns without touching
     * the service. The receivers set the playlist field to newPlaylist before calling, so the
     * identity test compares the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no service playlist the track restoration is skipped and the new list is handed
            // over directly.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A different source means the service is busy with another screen's playlist,
                    // which must not be replaced.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Restore the current track, if possible
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise that item is searched in the new list, first
                    // by equality and then by uri. If both searches fail, or there is no current
                    // item, index stays -1.
                    if ((index == -1) || (AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)) {
                        // Find the current track, then by URI
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index outside the new list, including -1, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so saveListState
                // records the right playerState.
                newPlaylist.playbackState = audioService.getState();
            }
            // Set it into the service
            audioService.setPlaylist(newPlaylist);
            // Position resets to 0 for every handover, whether or not the current track was
            // restored.
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast object, so quick successive messages replace the text instead of queuing
     * separate toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Derives the control and indicator colours and tints every player control. iconColor -1 means
     * no swatch colour: the control colour is resolved from the toolbar theme and keeps its
     * default if the theme attribute is missing. The indicator colour starts as the control colour
     * and is refined from the same theme.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            // Use the toolbar theme color
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            // Use the swatch color
            controlColor = iconColor;
        }

        // Set the active indicator color
        indicatorColor = controlColor;
        // getIndicatorColor receives controlColor too, so the indicator colour is computed
        // relative to the chosen control colour.
        final int indicatorThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (indicatorThemeId != 0) {
            indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, indicatorThemeId), controlColor);
        }

        // Each view is looked up and tinted only if the current layout contains it, so missing
        // controls are skipped silently.
        ImageView playImageButton = (ImageView) findViewById(R.id.play);
        if (playImageButton != null) {
            playImageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageButton = (ImageView) findViewById(R.id.pause);
        if (pauseImageButton != null) {
            pauseImageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
    }

    /**
     * Final step of setting a sound. It checks in order: external storage mounted, a playlist
     * present, a valid index, not a live stream, and, for ringtones only, a phone-capable device.
     * Each failure shows its own long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemSel, int ringtoneType) {
        // Checked first, before the playlist or index, so an unmounted card gives the storage
        // message even for a bad index.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the item
                AudioItem item = null;

                if (playlist.isValidIndex(itemSel)) {
                    item = playlist.getItem(itemSel);
                }

                if (item != null) {
                    // getSoundTypeName throws for any type outside the three RingtoneManager
                    // types, so callers only pass those.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((isPhoneCapable() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service that will actually set this sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The folder travels with the item so the service can locate the track
                        // relative to the playlist folder.
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    // Error getting item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Error getting playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage is mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found lazily and cached; onStop does not clear this cache, unlike seekBar and
     * trackTitleView.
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
     * Starts the track at index through the service. The local playlist's current index is set
     * first so the list shows the selection even without a service. The item comes from the
     * adapter, which expects recyclerView to exist, and nothing plays without both an item and a
     * service.
     */
    private void playTrackAt(int index) {
        // Save the index within the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        // If there is a valid track selected and a service...
        if (item != null && audioService != null) {
            // Play the file at the specified index
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play command goes through startService with the index as an extra, while the
            // playlist has already been handed to the service object directly above.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes the next updateSeekBar refresh the title,
            // because updateSeekBar sets it only when trackTitleView is null.
            trackTitleView = null;
            // If the service is not bound yet, binding now lets onServiceConnected refresh the
            // controls; otherwise they are refreshed at once.
            if (serviceBound == false) {
                serviceBinding = true;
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
     * Always yields "audio_event"; the lowercase call runs on a literal.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int soundType) {
        String typeName = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * The text is stored in statusText before the view lookup, so it survives in the saved state
     * even when the title view is absent.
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
     * Rebuilds the playlist from the resource arrays in the manager service. A skeleton playlist
     * with library path, source, persisted modes and owner class is placed in the manager's static
     * slot before the EXPAND intent names the resource arrays. The refresh animation runs until an
     * EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264981_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio264981/playlist_747250_245788_264981";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // setPlaylist must precede startService so the manager finds the skeleton when it handles
        // the EXPAND intent.
        Audio264981_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264981_track_files);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264981_track_titles);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264981_track_descriptions);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264981_track_types);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264981_playlist.json");
        // The manager saves the expanded result itself, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and otherwise
     * swapping its playlist. It then scrolls to the saved top row and, when playlistChanged is
     * set, may start track 0.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            // Create an adapter if we don't have one
            if (recyclerView.getAdapter() == null) {
                // The same activity is passed as context and both listener roles; the row layout
                // is specific to this screen.
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264981));
            } else {
                TrackListAdapter audioAdapter = (TrackListAdapter) recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }

            // Restore the list to its last top track
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // listIndex comes from the activity-private preferences written by saveListState,
                // not the shared mode preferences, and 0 is used when nothing was saved.
                int listPos = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPos);
                }
            }

            // If we need to start the current track as a result of the received playlist, then do so
            if (playlistChanged && playlist != null && audioService != null) {
                // Auto-start happens only if the service is stopped, or paused on a playlist from
                // another source; a paused session of this same playlist is left alone.
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                playlistChanged = false;
            }
        }
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when nothing is stored. Since getString
     * supplies OFF's name, the fallback chain below applies only if the preferences object is
     * null. valueOf throws IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order: the local playlist's mode, then the service's, then OFF.
        if (repeatMode == null) {
            // Default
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
     * Same scheme as loadRepeatMode for the PLAYLIST_MODE key: SEQUENTIAL is the stored default,
     * and the same fallback chain applies only without a preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            // Default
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
     * Persists the top fully visible row together with the playlist's player state and current
     * index; it runs in onPause and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Get the top-most track in the list
            int listIndex = 0;
            // NO_POSITION, e.g. an empty list or no fully visible row, is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save it along with the current playlist state
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Read back by refreshAdapter to scroll the list; the playerState and
                    // currentTrack values are only written here.
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Save the changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most service-driven updates and button paths: true only with a service, a local
     * playlist, and the service's playlist from the same source.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Forces the time view visible after stopping, since the blinker may have left it hidden;
     * nothing happens if the view was never looked up.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE, a device without a
     * phone radio, gives false.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * Starts the refresh spinner on the menu item if the options menu already exists. Otherwise it
     * sets startProgressWhenActionReady, and onCreateOptionsMenu calls this again once the item is
     * found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The deferred-start flag is cleared even without a menu item, so a later menu creation does
     * not start a spinner that was already cancelled.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Puts the seek bar at 0 and the time text at 0:00 for a stopped player.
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
     * Refreshes every control from the service. The seek bar is looked up each time because onStop
     * nulls it. It is disabled unless the service is playing this screen's playlist; otherwise it
     * gets max, position, total time and a fresh progress poll while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // This branch leaves the play/pause buttons as they were; they are updated only when
            // the bar is enabled.
            if ((audioService == null) || (isPlayingThisPlaylist() == false)) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // Update the seek bar with the position and track length
                if (audioService.hasTrack()) {
                    // The max is set from the duration before the position so the progress is not
                    // clamped to an older max.
                    seekBar.setMax(audioService.getDuration());

                    // Update the status text
                    if (trackTitleView == null) {
                        // The title comes from the service only when the view cache was cleared,
                        // e.g. by playTrackAt or onStop.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from either getter means unknown, so the text shows 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Update the progress bar if it's still playing
                    if (audioService.isPlaying()) {
                        // Kicks off the progressUpdater chain, which then reposts itself each
                        // second while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call, so only one is ever attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is on this playlist;
                        // progress changes made by code are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                });
                // Placed inside the enabled branch, so buttons reflect the service only when it is
                // playing this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static slot and asks it to write the JSON file;
     * the slot must be filled before the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.action.SAVE", null, this, Audio264981_PlaylistManager.class);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264981_playlist.json");
        Audio264981_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing if the blinker is null; stopBlinking undoes it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both indicators are refreshed from persisted preferences, not from the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Adapter callback for a row tap; negative indices are ignored, otherwise the track starts
     * through playTrackAt.
     */
    @Override
    public final void onTrackSelected(int i) {
        if (i >= 0) {
            playTrackAt(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for track i. The item id of each entry is the track index and the
     * group id selects the action, and onContextItemSelected decodes both. Nothing is added for an
     * invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        // If the chosen track is valid...
        if ((playlist != null) && (playlist.isValidIndex(i))) {
            // The track-info entry in group 6 appears only when the item exists; the header then
            // falls back to the generic title.
            AudioItem audioItem = playlist.getItem(i);
            // Add a header based on the track title
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone) {
                // The ringtone entry is also hidden on devices without telephony, matching the
                // check in setAsSound.
                if (isPhoneCapable()) {
                    contextMenu.add(1, i, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (allowNotificationSound) {
                contextMenu.add(2, i, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                contextMenu.add(3, i, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                contextMenu.add(4, i, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio264981_activity_title);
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

    /**
     * Request 50 returns from the write-settings screen. The result code is ignored and
     * canWriteSettings is rechecked instead, because the user can grant or deny there without a
     * meaningful result code.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                // prepareMediaSave may now ask for storage permission as the second step of the
                // same request.
                if (pendingMediaType != -1 && pendingItemIndex != -1) {
                    prepareMediaSave(pendingMediaType, pendingItemIndex);
                }
            } else {
                // Access still denied, so the pending request is dropped.
                pendingMediaType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play passes the playlist's current index, or 0 without a playlist, and
                    // player type 0 to the service.
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are forwarded to it.
                // Otherwise only the local playlist's current index moves and the list is redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle button has been clicked - flip modes
                final Playlist.ShuffleMode mode = loadShuffleMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two states.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat button has been clicked - cycle modes
                final Playlist.RepeatMode mode = loadRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each step.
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
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the track index and the group id the action.
     * An index of -1 and unknown groups go to the superclass, and every handled group returns true
     * even when its checks let it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;

        // Get the item number selected
        int selIndex = menuItem.getItemId();

        // If the chosen track is valid...
        if (selIndex != -1) {
            // Act on the item in a different way depending on the context menu item chosen
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set ringtone, notification or alarm sounds. Write-settings access
                // is secured first, then prepareMediaSave handles storage permission, so a full
                // request may pass through two system prompts.
                case 1:
                    // Set As Ringtone
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            prepareMediaSave(1, selIndex);
                        } else {
                            requestWriteSettingsPermission(1, selIndex);
                        }
                    }
                    break;
                case 2:
                    // Set As Notification Sound
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            prepareMediaSave(2, selIndex);
                        } else {
                            requestWriteSettingsPermission(2, selIndex);
                        }
                    }
                    break;
                case 3:
                    // Set As Alarm Sound
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            prepareMediaSave(3, selIndex);
                        } else {
                            requestWriteSettingsPermission(3, selIndex);
                        }
                    }
                    break;
                // Share builds text with buildNowPlayingTitle and sends it as plain text through
                // the system chooser; a missing playlist or item only shows a toast.
                case 4:
                    if (allowShare) {
                        // Share
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(selIndex);
                            if (trackItem != null) {
                                String current = buildNowPlayingTitle(trackItem);
                                // Fallback text using the app title; the other share path in
                                // onOptionsItemSelected uses the same fallback.
                                if (current.length() == 0) {
                                    current = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, current);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Track info only records the item and shows progress dialog 3; onPrepareDialog
                // for id 3 starts the matching metadata task.
                case 6:
                    // Track Info
                    if (playlist != null) {
                        AudioItem itemSel = playlist.getItem(selIndex);
                        if (itemSel != null) {
                            itemSel.type.isLiveStream();
                            trackInfoItem = itemSel;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play requires a downloadable item that is not a live stream. The
                // bound cache service is called directly when present; otherwise a DOWNLOAD intent
                // with AUTOPLAY true starts the cache service.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Queue works like download and play but with autoplay false.
                case 12:
                    // Queue
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel has no intent fallback, so it does nothing unless the cache service
                // object is set.
                case 13:
                    // Cancel
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(selIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Play now and play as soon as possible both start the track immediately.
                case 14:
                    // Play Now
                    playTrackAt(selIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play As Soon As Possible
                    playTrackAt(selIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; other rows are ignored.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Reset rewinds the service when the row is the playing track and sets the cached
                // progress of the uri to 0 when a cache service exists. The list is redrawn only
                // if one of those happened.
                case 18:
                    // Reset
                    if (audioService != null && playlist != null) {
                        boolean updateList;
                        // If the chosen track is the current one of the playing playlist...
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selIndex), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selIndex), 0);
                            updateList = true;
                        } else {
                            updateList = false;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete removes the cached download, directly through the cache service or
                // through a DELETE intent when it is not set.
                case 19:
                    // Delete From Cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Builds the screen and starts the playlist. Order matters: the control stub is inflated
     * before any control lookup, the list before refreshAdapter can run, and saved state is
     * restored before deciding the playlist load's age limit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set Toolbar title
        setToolbarTitle(R.string.Audio264981_activity_title);

        // Music controls view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub is replaced by the music_controls layout; clearing the inflated id keeps
        // the inflated root without a fixed id.
        if (stub != null) {
            // Set the layout that will go into the ViewStub
            stub.setLayoutResource(R.layout.music_controls);
            // Set the id of the inflated view
            stub.setInflatedId(View.NO_ID);
            // Finally, inflate the view
            View stubView = stub.inflate();
            // If inflation yields nothing, the stub is hidden so no empty space is left.
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Attach to the playback buttons
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // Buttons missing from the layout are skipped; onClick dispatches on view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Attach to the shuffle and repeat buttons
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the track view list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Several methods use recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value other than -1 is kept.
        if (appTitleResId == -1) {
            appTitleResId = AppInfo.getAppNameResId(this);
        }

        // If we're restoring the activity, then apply settings from the bundle
        boolean restoreToDetails = false;
        // Restoring after recreation. restoreToDetails is true if a metadata fetch was in progress
        // or the track-info dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoreToDetails = (trackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A new instance never auto-starts a track on its own.
        playlistChanged = false;

        // Load the playlist
        boolean playlistLoading = Audio264981_PlaylistManager.isLoading(this);
        // If the playlist is not already loading...
        if (playlistLoading == false) {
            // Decided from the track types and files resource arrays; an expandable playlist goes
            // through the manager service, others are built here directly.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio264981_track_types, R.array.Audio264981_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Use a one-day limit unless restoring the track information
                long maxAge = 0;
                // maxAge is 86,400,000 ms, 24 hours, for a fresh start, but 0 when the track-info
                // dialog is being restored; the manager receives the limit in the LOAD intent.
                if ((showingTrackInfo == false) && (restoreToDetails == false)) {
                    maxAge = 86400000L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the persisted modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio264981/playlist_747250_245788_264981";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio264981_track_files, R.array.Audio264981_track_titles, R.array.Audio264981_track_descriptions, R.array.Audio264981_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // Display the tracks in the adapter
                refreshAdapter();
            }
        } else {
            // If this is a new activity... (as opposed to a restore)
            if (savedInstanceState == null) {
                // A load is already running, e.g. after a recreation, so no second one starts. Its
                // result arrives through the receiver registered in onStart; the expandable flag
                // is recomputed only for a brand-new activity.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio264981_track_types, R.array.Audio264981_track_files);
            }

            // Resumes the spinner if an expansion is in progress.
            if (Audio264981_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation
        final Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded once at creation.
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Set default theme colors
        applyThemeColors(-1);
    }

    /**
     * Creates dialog 2, the track info built around a newly inflated trackInfoView, and dialog 3,
     * a progress dialog shown while metadata is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track information
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the button listener and the cancel listener clear showingTrackInfo so the
                // dialog is not reinstated after recreation.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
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
            case 3:
                // Get track information
                ProgressDialog pb = new ProgressDialog(this);
                dialog = pb;
                pb.setMessage(getString(R.string.getting_track_info));
                pb.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task, forgets the
                // item and removes dialog 3 so it is rebuilt next time; without a task, nothing is
                // done.
                pb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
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
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the allow and need flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the share action
        if (allowShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set the refresh icon and a placeholder for the item
        if (needRefreshAction) {
            // The refresh item is kept in a field so the spinner can be started and stopped later;
            // a start requested before the menu existed is honoured here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the field makes the later start and stop calls do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata lookup and drops the service reference so late callbacks find no
     * service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If we're getting track info in the background, cancel it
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
     * Handles the options menu. The final result is this method's result or the superclass's.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // This entry always just shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The list position is saved before expanding so refreshAdapter can scroll back to it
            // when the new playlist arrives.
            case R.id.refresh:
                // Refresh the playlist
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The repeat entries act only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Repeat the current playlist
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Cancel any auto-repeat
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat the current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // Start a send intent with the title of the current item
                String itemTitle = "";

                // With a prepared service, its now-playing text is used unless it is empty or the
                // no_track placeholder. The current item's uri is appended when the item asks for
                // it.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        itemTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (itemTitle.length() > 0) {
                                itemTitle += " ";
                            }
                            itemTitle += item2.uri;
                        }
                    }
                } else {
                    // Without a prepared service, the text is built from the local playlist's
                    // current item, but only when a current index exists.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        itemTitle = buildNowPlayingTitle(playlist.getCurrentItem());
                    }
                }

                // Fallback when nothing produced text: listening_to formatted with the app title.
                if (itemTitle.length() == 0) {
                    itemTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                startActivity(sendIntent);

                result = true;
                break;
            case R.id.shuffle_mode_off:
                // Play in the order displayed
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries set result false, so the superclass also receives them and
                // its answer becomes the return value.
                result = false;
                break;
            case R.id.shuffle_mode_on:
                // Play in random order
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                // Stop playback entirely
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the metadata lookup for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Display the track information
            if (showingTrackInfo && trackInfoView != null) {
                // Each of the five sections (title, artist, album, year, shoutcast, description)
                // follows the same rule: a non-empty string shows heading, line and text, anything
                // else hides all three. The title instead falls back to track_has_no_title.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll offset is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout; an immediate scrollTo
                            // would be clamped to the not-yet-measured content.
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
        } else if (id == 3) {
            // If we're getting information about a track, then do it now
            final AudioItem item = trackInfoItem;
            // Dialog 3 prepared without an item, e.g. after recreation when the lookup had already
            // finished, is removed through the handler.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams query stream metadata online unless the uri equals lastBadHtml,
                    // in which case empty metadata is shown at once.
                    if (isHtmlChanged(item.uri)) {
                        // Request the stream information in the background
                        trackInfoItem = item;
                        OnlineMetadataTask.LoadListener postHandler = new Audio264981MetadataListener(this, item);
                        OnlineMetadataTask onlineTask = new OnlineMetadataTask(postHandler);
                        metadataTask = onlineTask;
                        onlineTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    // Read the track information from the file
                    trackInfoItem = item;
                    TrackInfoListener postHandler = new Audio264981TrackInfoListener(this, item);
                    // Packaged assets are read through an AssetFileDescriptor and other tracks by
                    // uri. An asset path gets the playlist folder as prefix, so folder F and uri U
                    // open F/U, and a null or empty folder leaves U unchanged.
                    if (item.isAsset()) {
                        FileInfoTask assetTask = new FileInfoTask(postHandler);
                        metadataTask = assetTask;
                        try {
                            String itemSource = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
                                itemSource = playlistFolder + "/" + itemSource;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemSource)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, state is cleared and the fallback
                            // is posted, so the dialog shows only the title and description.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio264981ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(postHandler);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio264981ErrorTask(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the persisted modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Select the correct shuffle menu option based on preferences
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                final int menuItemToCheck = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem itemToCheck = shuffleModeMenu.findItem(menuItemToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        // Select the correct repeat menu option based on preferences
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            final SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                // OFF is preselected so an unknown mode still checks a valid entry.
                int menuItemToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemToCheck = R.id.repeat_mode_off;
                        break;
                }

                MenuItem itemToCheck = repeatModeMenu.findItem(menuItemToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the media types passed by prepareMediaSave. A grant sets the sound
     * for pendingItemIndex, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingMediaType = -1;
        pendingItemIndex = -1;
    }

    /**
     * When returning to the screen, an expandable playlist is refreshed: EXPANDED status triggers
     * a new expansion, SAVED a reload with the 24-hour limit. Other statuses are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable: check for an update
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio264981_PlaylistManager.getStatus(this);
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
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, track-info and menu state read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If we restart while getting track information, then we'll restart information retrieval
        if (trackInfoItem != null) {
            // Written only while a lookup is in progress, so a restored activity fetches again
            // only in that case.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // If we're showing track information, then record its scroll position
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is omitted and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Record the last known track information, whether showing or not
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the service and registers the three receivers, then refreshes
     * the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service, starting it if needed
        if (!serviceBound && !serviceBinding) {
            // serviceBinding blocks a second bind while the first connection is pending; onStop
            // resets both flags.
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type 0 travel in the intent.
            Intent startIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Create and register the receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");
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
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields after unregistering, so registration stays one-to-one.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update playing state
        updateSeekBar();
    }

    /**
     * Saves the playlist, cancels the sync task, unbinds, unregisters the receivers, drops cached
     * views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved
        if ((playlistIsExpandable) && (Audio264981_PlaylistManager.isSaving(this) == false)) {
            // Skipped when the manager is already saving, which avoids overlapping writes of the
            // same file.
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background loop, which also checks isCancelled on
            // each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when bound or still connecting; both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and nulled so onStart recreates and registers it afresh.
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

        // Dropping these cached views forces fresh lookups, and progressUpdater stops because it
        // checks seekBar for null.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    /**
     * Called with the toolbar's swatch colours. A background of -1 leaves the control bar's
     * background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        // An iconColor of -1 passes through, making applyThemeColors use the theme colour.
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the set-sound result broadcasts but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the sound has been set
            } else if ("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one, a
     * failed load falls back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // In both replacement branches, isPlaying is worked out from the old playlist before
            // the swap. It is false without a service, true when the service has no playlist, and
            // otherwise true only for the same source.
            if ("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the current playing playlist is the same one being watched...
                boolean isPlaying = (audioService != null == true) ? (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true) : false;

                // The persisted modes override whatever the loaded playlist carried, so a reload
                // does not reset the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio264981_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set the modes back into the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist goes first so the new playlist's current index matches
                    // the service before refreshAdapter and updateSeekBar read it.
                    syncServicePlaylist(playlist);

                    // Display the tracks in the adapter
                    refreshAdapter();

                    updateModeIndicators();

                    // Save the playlist so the new data sticks around
                    savePlaylist();

                    // Refresh the service playlist
                    if (isPlaying) {
                        // Hands the new playlist to the service again and resets the position.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After a load the controls and blink state are refreshed, since the playlist
                    // object they compare against has changed.
                    updateSeekBar();

                    // Blink while paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Try expanding the playlist from the internal definitions
                expandPlaylist();
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the current playing playlist is the same one being watched...
                boolean isPlaying = (audioService != null == true) ? (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true) : false;

                // Same handling as a load, but without savePlaylist (the manager was asked to save
                // after expanding) and without the seek bar refresh.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio264981_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Set the modes back into the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Display the tracks in the adapter
                    refreshAdapter();

                    updateModeIndicators();

                    // Refresh the service playlist
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the progress animation
                stopRefreshAnimation();
            } else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264981.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives by enum name; valueOf throws IllegalArgumentException for a
                // name that is not a constant, and a missing extra is ignored.
                String statusName = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING has a response; other error statuses leave the screen
                    // unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the progress animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service is playing this
     * screen's playlist; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the current playing playlist is the same one being watched...
            if (isPlayingThisPlaylist()) {
                // The state arrives as an enum name; the player type extra is read but not used.
                if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                    intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);

                    // valueOf throws IllegalArgumentException for a name that is not a constant.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button and resets the position display before
                        // the track starts.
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
                        // Stopped clears the title unless it already shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing calls updateSeekBar, which also restarts the progress poll.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and starts the time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so rows can show the playing
                    // track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string, and a stopped player blanks the
                    // title unless it already shows no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // If the player is stopped, clear the text
                        if (audioService != null) {
                            if ((audioService.getState() == AudioService.PlaybackState.Stopped)) {
                                if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of cache records with playback. It drops delete-after-completion
     * records whose file may not be kept, requeues queued downloads and corrects PLAYING,
     * STREAMING and PAUSED states. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio264981 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate;

            // If there is a valid playlist and the cache is available...
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both policies are read once before the loop and used for every item.
                boolean deleteOk = CacheSettings.isAvailable();
                boolean queueOk = CacheSettings.isAvailable();
                // If this is the playlist that the service is playing
                if (activity.audioService != null) {
                    // playMatch is true when the service plays this playlist; otherwise
                    // playingItem is AudioItem.empty(), which no row is expected to match.
                    boolean playMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = playMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int plen = activity.playlist.size();
                    needsUpdate = false;
                    // The loop ends early once the task is cancelled, e.g. from onStop.
                    for (int itemIdx = 0; (itemIdx < plen) && (!isCancelled()); itemIdx++) {
                        AudioItem item = activity.playlist.getItem(itemIdx);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.isSameTrack(playingItem);

                            // If this item is being tracked...
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Remove it unless deletion is allowed and the cached file exists
                                if (cacheItem.cached && !(deleteOk && activity.isCachedFile(uri))) {
                                    // A delete-after-completion record is removed unless deletion
                                    // is allowed and the file exists. With deleteOk false such
                                    // records are always removed.
                                    activity.audioCacheService.setCached(uri, false);
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are requeued only when policy allows and the item
                                // is downloadable and not a live stream.
                                if (queueOk && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Queue the track
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (playMatch == false || itemIsPlaying == false)) {
                                    // A record left PLAYING or STREAMING for a track that is not
                                    // playing is reset to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The playing item's record is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (playMatch && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the removal pass runs.
                    int plen = activity.playlist.size();
                    needsUpdate = false;
                    for (int itemIdx = 0; (itemIdx < plen) && (!isCancelled()); itemIdx++) {
                        AudioItem item = activity.playlist.getItem(itemIdx);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(deleteOk && activity.isCachedFile(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                needsUpdate = false;
            }
            // The returned flag tells onPostExecute whether any record changed.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the loop; the list is redrawn only if not cancelled and a
         * record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            // The recyclerView null check covers an activity whose views are gone by the time the
            // task completes.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                // Update the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
