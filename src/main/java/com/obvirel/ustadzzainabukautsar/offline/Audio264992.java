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
 * Playlist screen for this audio set. It drives AudioService through intents, binds to it for
 * state and position, and listens to the service, ringtone and playlist-manager broadcasts between
 * onStart and onStop. Shuffle and repeat modes live in a shared preferences file, so they outlive
 * the activity. Throughout, action and request codes 1, 2 and 3 mean ringtone, notification and
 * alarm.
 */
public class Audio264992 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextMenuListener
{
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    int themeColor = -1;
    private static final String FILENAME = "Audio264992_playlist.json";
    private static final String CACHE_FILENAME = "Audio264992_cache.dat";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. This is the maximum age of a
     * saved expanded playlist when it is loaded.
     */
    private static final long EXPANDED_PLAYLIST_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    /**
     * Holds only the shuffle and repeat modes. The scroll position, player state and current track
     * go to the activity's own getPreferences file, so the two must not be mixed up.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.obvirel.ustadzzainabukautsar.offline.AudioActivity";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";

    // Dialog and request IDs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Matched in onActivityResult after the system write-settings screen returns.
     */
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

    // Intent extras
    private static final String EXTRA_TRACK_INDEX = "com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME";
    private static final String CACHE_DOWNLOAD_ACTION = "com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD";

    // Broadcast actions
    private static final String STATE_CHANGED_ACTION = "com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR";
    private static final String RINGTONE_SET_ACTION = "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR";
    private static final String PLAYLIST_LOADED_ACTION = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.broadcast.ERROR";

    // Playlist path
    private static final String PLAYLIST_PATH = "Audio264992/playlist_747250_245788_264992";
    // Shoutcast info metadata task
    MetadataTask trackInfoTask;
    AudioItem pendingTrackItem;
    volatile String lastBadHtml;
    // Track info
    private View trackInfoView;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    // Refresh playlist information
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean progressWhenReady;       // Start progress when refresh action is ready
    private boolean refreshPending;          // Wait for new expanded list before refresh
    private MenuItem refreshMenuItem;
    // Status text
    private String statusText;
    // Display rotation
    private int displayRotation = -1;               // Don't know
    private boolean retainingInstance;              // Retaining non-config state
    // Modes and views
    private boolean serviceBound;
    /**
     * Set from the moment a bind is requested until onStop, so a bind still in progress is not
     * repeated.
     */
    private boolean serviceStartRequested;
    private boolean cacheServiceBound;
    // Set ringtone
    private int pendingActionType = -1;         // No pending request
    private int pendingActionIndex = -1;        // No pending request
    // Track list
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    // Toast
    private Toast toast = null;
    // Colors
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    // Other options
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    // Utilities
    private final Handler handler = new Handler();
    // Service reference
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs once the bind completes. Every later call through audioService depends on this cast
        // of the binder's service reference.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            // If the service already exists, set the seek bar to the correct
            // position
            updateSeekBar();

            // A service that is already paused when the bind completes gets the blinking time
            // display at once.
            if(audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinker != null)
                    blinker.start();
            }

            // Update playlist
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // No playlist or empty playlist? Make it our playlist.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.matches(servicePlaylist))
                {
                    // Match? Use it as our playlist.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Refresh the view
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // refreshPending is used once. It starts playback from the first track and is then
                // cleared, so a later reconnect does not restart playback.
                if(refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Update UI
            updateShuffleIcon(getShuffleModePref());
            updateRepeatIcon(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    // Cache service
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache file is requested as soon as the cache service is bound.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The loader belongs to this binding and is dropped with it.
            cacheLoader = null;
        }
    };
    // Cache synchronizer
    private CacheSyncTask cacheSyncTask;
    // Cache loader
    private CacheSession cacheLoader;
    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    // Blinker for paused state
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    // Progress updater
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null && seekBar != null)
            {
                final int position = audioService.getPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio264992_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Name of the analytics event for this activity type
     *
     * @return Event name
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Description of what's currently playing (may be empty)
     *
     * @return Description of the track
     */
    private String describeTrack(AudioItem audioItem)
    {
        // Builds the share text for one item. A title of "Song" with artist "Band" and album
        // "Live" gives "Song (Band, Live)". With only an album it gives "Song (Live)". With no
        // artist, album or year it gives just "Song". A shareable URI is added after a space. With
        // no title, the URI alone is used, or an empty string if there is none. The result is
        // always wrapped in the listening_to string, including for a null item.
        String trackDescription = "";

        if(audioItem != null)
        {
            // Artist/title information
            trackDescription = audioItem.title;
            if(trackDescription != null && trackDescription.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if(haveArtist || haveAlbum || haveYear)
                {
                    String artistAlbumYear = trackDescription + " (";
                    if(haveArtist)
                    {
                        artistAlbumYear += artist;
                        if(haveAlbum)
                            artistAlbumYear += ", " + album;
                        if(haveYear)
                            artistAlbumYear += ", " + year;
                    }
                    else if(haveAlbum)
                    {
                        artistAlbumYear += album;
                        if(haveYear)
                            artistAlbumYear += ", " + year;
                    }
                    else if(haveYear)
                        artistAlbumYear += year;
                    artistAlbumYear += ")";
                    trackDescription = artistAlbumYear;
                }

                // Stream address (if shareable)
                if(audioItem.isRemote())
                {
                    if(trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += audioItem.uri;
                }
            }
            else
            {
                // No metadata: show stream title
                String streamTitle = audioItem.uri;
                if(streamTitle != null && streamTitle.length() > 0)
                    trackDescription = audioItem.uri;
                else
                    trackDescription = "";
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Apply a source action after verifying that the permission is granted.
     *
     * @param actionType        Action to request
     * @param selectedChoice    Option selected
     */
    private void applyWithPermission(int actionType, int selectedChoice)
    {
        // Set pending action
        pendingActionType = actionType;
        pendingActionIndex = selectedChoice;

        // Check if we have WRITE_EXTERNAL_STORAGE permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The action is stored before the permission check. The answer may arrive later, through
        // the rationale dialog or onRequestPermissionsResult, and both read pendingActionIndex.
        // The action type also serves as the permission request code. Only 1, 2 and 3 are mapped
        // to a sound type in onRequestPermissionsResult.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Do we need to explain why we want you to hit OK?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Yes - explain the need before asking for it
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // User accepted the explanation - proceed with request
                                ActivityCompat.requestPermissions(Audio264992.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingActionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // User cancelled - no action required
                                pendingActionType = -1;
                                pendingActionIndex = -1;
                                break;
                        }
                    }
                };

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingActionType = -1;
                                pendingActionIndex = -1;
                            }
                        });
            }
            else
            {
                // No need for a rationale - simply request the permission
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  actionType);
            }
        }
        else
        {
            // Perform request here
            switch(actionType)
            {
                case 1:

                    setRingtoneFromItem(pendingActionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    setRingtoneFromItem(pendingActionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    setRingtoneFromItem(pendingActionIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending action
            pendingActionType = -1;
            pendingActionIndex = -1;
        }
    }

    /**
     * Load a playlist from a file.
     *
     * @param maxAgeMillisecs   Maximum age of the saved playlist file
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Asks the playlist manager to load the saved file, within the given age in milliseconds.
        // The receiver registered in onStart handles LOADED and NOT_LOADED. A NOT_LOADED broadcast
        // starts an expansion.
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio264992_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, FILENAME);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Show metadata information for a track
     *
     * @param item      Track information
     * @param result    Metadata result
     */
    void showTrackInfo(final AudioItem item, final AudioResult result)
    {
        // Dereference tasks
        trackInfoTask = null;
        // Clearing the pending item here means a state save made after this point no longer
        // restarts the lookup.
        pendingTrackItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Update class information
                    if(result != null && result != AudioResult.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if(result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Any non-zero stream status counts as online.
                        String status = (result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Live metadata has no tags, so artist, album and year are blanked, and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Scroll to top
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Compare against the last bad HTML (result unused)
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update the shuffle mode indicator icon
     *
     * @param shuffleMode       New shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Only the sequential case resets the drawable. Shuffle just tints whatever drawable is
        // showing.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            switch(shuffleMode)
            {
                case SHUFFLE:

                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set a playlist mode for the service playlist and save it to prefs
     *
     * @param shuffleMode   New shuffle mode
     * @param message       Message to show - null for no toast message
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Set the current playlist to shuffle mode
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // If the service is using another playlist, set that too
        if(audioService != null)
        {
            // If the service shares our playlist object, or already has the same order, it is not
            // shuffled again, so it keeps the order just made above.
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = shuffleMode;
                if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
            }
        }

        // Update the icon
        updateShuffleIcon(shuffleMode);

        // Save this setting as the default
        SharedPreferences mainPrefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if(mainPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = mainPrefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so getShuffleModePref sees the new value straight
                // away.
                prefsEditor.commit();
            }
        }

        // Let them know
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Update the repeat mode indicator icon
     *
     * @param repeatMode    New repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat
        // drawable and differ only in tint.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            switch(repeatMode)
            {
                case ONE_TRACK:

                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                                                                          R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:

                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set a repeat mode for the service playlist and save it to prefs
     *
     * @param repeatMode    New repeat mode
     * @param message       Message to show - null for no toast message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Set mode
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        // The service takes the repeat mode through its setter, while our playlist just takes the
        // field. The mode is persisted like the shuffle mode.
        if(playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the icon
        updateRepeatIcon(repeatMode);

        // Save this setting as the default
        SharedPreferences mainPrefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if(mainPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = mainPrefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Let them know
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Show a confirmation dialog with OK and Cancel options.
     *
     * @param message               Message to show
     * @param okListener            Listener to call when user clicks a button
     * @param cancelListener        Listener to call when the dialog is cancelled
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Create and show the dialog
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the play/pause buttons in response to a change in state
     *
     * @param state     New play state
     */
    private void updatePlayPauseButtons(boolean state)
    {
        // The buttons show pause only when the state is playing and the service is on this
        // playlist. Play shows in every other case.
        boolean playing = (state && isPlayingCurrentPlaylist());

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Whether a given HTML document is new
     *
     * @param html      HTML
     * @return          True if it is
     */
    private boolean hasNewBadHtml(String html)
    {
        // True only for a non-null string that differs from lastBadHtml. A null string always
        // gives false.
        return (html != null && html.equals(lastBadHtml) == false);
    }

    /**
     * Ask the user to allow writing system settings.
     *
     * @param actionType        Source action
     * @param selectedChoice    Selected choice
     */
    private void requestWriteSettingsPermission(int actionType, int selectedChoice)
    {
        // Set pending action
        pendingActionType = actionType;
        // The action is stored first. The retry happens in onActivityResult, after the user
        // returns from the system settings page.
        pendingActionIndex = selectedChoice;

        // Explain why we want you to hit OK
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        // User accepted the explanation - proceed with request
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings page for the package named here. The
                        // result comes back with REQUEST_SYSTEM_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
                        startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:

                        // User cancelled - no action required
                        pendingActionType = -1;
                        pendingActionIndex = -1;
                        break;
                }
            }
        };

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingActionType = -1;
                        pendingActionIndex = -1;
                    }
                });
    }

    /**
     * Show a toast message.
     *
     * @param message   Message to show
     */
    private void showToast(String message)
    {
        // One Toast is reused, so a new message replaces the text of the current one. Null or
        // empty messages are ignored.
        if(message != null && message.length() > 0)
        {
            // Create the toast
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onTrackSelected(int trackIndex)
    {
        // Negative indices, such as a row with no position, are ignored.
        if(trackIndex >= 0)
        {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each item uses the track index as its id and the action as its group, so
        // onContextItemSelected can recover both. An invalid index adds nothing at all. A null
        // item still offers the sound and share options, under a generic header. The ringtone
        // entry also needs telephony.
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            // Header and track info option
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Sound and share options
            if(showRingtoneOption && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if(showNotificationOption)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if(showAlarmOption)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if(showShareOption)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here. The action is retried only if both
        // pending fields are still set. A refusal clears them so nothing is retried later.
        if(requestCode == REQUEST_SYSTEM_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                // Retry the pending action now that settings can be written
                if(pendingActionType != -1 && pendingActionIndex != -1)
                    applyWithPermission(pendingActionType, pendingActionIndex);
            }
            else
            {
                pendingActionType = -1;
                pendingActionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Sanity check
        if(view == null)
            return;

        final int id = view.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                // Start playback
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                // Play starts from the playlist's current index, or from 0 when there is no
                // playlist. Nothing is sent until the service is bound.
                final int pos = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, pos);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            // Tell the service to pause playback
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            // Tell the service to stop playback
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            // When the service is on another list, previous and next only move our own index and
            // redraw the list. No playback starts.
            if(isPlayingCurrentPlaylist())
            {
                // Tell the service to play the previous track
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                // Not playing this playlist - just move back one track on our playlist
                playlist.previous();

                // Update recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Audio264992.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingCurrentPlaylist())
            {
                // Tell the service to play the next track
                Intent intent2 = new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                startService(intent2);
            }
            else if(playlist != null)
            {
                // Not playing this playlist - just move to the next track on our playlist
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Update recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Audio264992.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Get current shuffle mode
            Playlist.ShuffleMode mode = getShuffleModePref();

            // Switch it
            if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat)
        {
            // Get current repeat mode
            Playlist.RepeatMode mode = getRepeatModePref();

            // Switch it
            switch(mode)
            {
                // Each tap steps the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF.
                case OFF:

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:

                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get list position
        int listPosition = item.getItemId();
        // Each menu item's id is the track index, set in onCreateTrackContextMenu. An id of -1
        // carries no track and goes straight to the base class.
        switch(listPosition)
        {
            case -1:

                return super.onContextItemSelected(item);
        }

        // Switch on menu groups
        switch(item.getGroupId())
        {
            // Group ids name the action. Groups 1 to 4 and 6 are the ones added by
            // onCreateTrackContextMenu. The sound groups 1 to 3 first make sure system settings
            // can be written, then go through the storage permission.
            case 1:

                // Set ringtone
                if(showRingtoneOption)
                {
                    if(canWriteSettings())
                        applyWithPermission(1, listPosition);
                    else
                        requestWriteSettingsPermission(1, listPosition);
                }
                break;

            case 2:

                // Set notification sound
                if(showNotificationOption)
                {
                    if(canWriteSettings())
                        applyWithPermission(2, listPosition);
                    else
                        requestWriteSettingsPermission(2, listPosition);
                }
                break;

            case 3:

                // Set alarm sound
                if(showAlarmOption)
                {
                    if(canWriteSettings())
                        applyWithPermission(3, listPosition);
                    else
                        requestWriteSettingsPermission(3, listPosition);
                }
                break;

            case 4:

                // Share
                if(showShareOption)
                {
                    // Create intent
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if(audioItem != null)
                        {
                            // Get a description of the selected track
                            String text = describeTrack(audioItem);
                            // Falls back to naming the app when the track text comes out empty.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                            // Set up sharing the text above
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(Audio264992.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(Audio264992.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // Show if intent was created
                    if(intent != null)
                        startActivity(intent);
                }
                break;

            case 6:

                // Retrieve and show track info
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // onPrepareDialog reads the pending item to start the metadata task, so it
                        // must be set before showDialog.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:

                // Cache for playback
                if(playlist != null)
                {
                    // Get expanded playlist
                    AudioItem fileItem = playlist.getItem(listPosition);
                    if(fileItem != null)
                    {
                        // Live streams are never queued for caching, even when they report
                        // themselves cacheable.
                        if(fileItem.isDownloadable() && fileItem.type.isLiveStream() == false)
                        {
                            // A bound cache service gets the request directly. Otherwise the same
                            // request is sent as an intent, with the autoplay flag matching the
                            // direct call.
                            if(audioCacheService != null)
                            {
                                // Tell the service to download immediately and
                                // begin playing
                                audioCacheService.requestDownload(fileItem.uri, false, true);
                            }
                            else
                            {
                                // Create service download intent
                                Intent serviceIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                                                                  null,
                                                                  getApplicationContext(),
                                                                  AudioCacheService.class);

                                // Pass it to the service
                                serviceIntent.putExtra(EXTRA_FROM_URI, fileItem.uri);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case 12:

                // Cache for later
                if(playlist != null)
                {
                    // Get expanded playlist
                    AudioItem fileItem = playlist.getItem(listPosition);
                    if(fileItem != null)
                    {
                        if(fileItem.isDownloadable() && fileItem.type.isLiveStream() == false)
                        {
                            if(audioCacheService != null)
                            {
                                // Tell the service to download immediately but
                                // don't begin playing
                                audioCacheService.requestDownload(fileItem.uri, false, false);
                            }
                            else
                            {
                                // Create service download intent
                                Intent serviceIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                                                                  null,
                                                                  getApplicationContext(),
                                                                  AudioCacheService.class);

                                // Pass it to the service
                                serviceIntent.putExtra(EXTRA_FROM_URI, fileItem.uri);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

            case 13:

                // Don't cache
                if(playlist != null && audioCacheService != null)
                {
                    // Get expanded playlist
                    AudioItem fileItem = playlist.getItem(listPosition);
                    if(fileItem != null)
                        audioCacheService.cancelDownload(fileItem.uri);
                }
                break;

            case 14:

                // Play (stream first)
                playTrackAt(listPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:

                // Play (cache first)
                playTrackAt(listPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:

                // Pause
                if(audioService != null && playlist != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause, stop and reset act on the service only when it is playing this
                    // playlist and the chosen row is its current track. A request for any other
                    // row does nothing to playback.
                    final boolean isService = playlist.matches(servicePlaylist) && playlist.isCurrentIndex(listPosition);
                    if(isService)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:

                // Stop
                if(audioService != null && playlist != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean isService = playlist.matches(servicePlaylist) && playlist.isCurrentIndex(listPosition);
                    if(isService)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:

                // Reset position
                if(audioService != null && playlist != null)
                {
                    // The list is redrawn only when something changed. That means either the
                    // service was rewound, or a cached position was reset through a bound cache
                    // service.
                    boolean refresh = false;
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean isService = playlist.matches(servicePlaylist) && playlist.isCurrentIndex(listPosition);
                    if(isService)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // Reset cached position
                        if(audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(listPosition), 0);

                        // For a row that is not playing, only the cached position is reset, and
                        // only when the cache service is bound.
                        refresh = true;
                    }
                    else
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                            refresh = true;
                        }
                    }

                    if(refresh)
                    {
                        // Update recycler view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:

                // Delete from cache
                if(playlist != null)
                {
                    AudioItem fileItem = playlist.getItem(listPosition);
                    if(fileItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(fileItem.uri);
                        }
                        else
                        {
                            // Create service delete intent
                            Intent serviceIntent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);

                            // Pass it to the service
                            serviceIntent.putExtra(EXTRA_FROM_URI, fileItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:

                return super.onContextItemSelected(item);
        }

        // All known groups are handled here
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The stub is inflated with no id of its own, so the control views keep the ids looked up
        // below.
        super.onCreate(savedInstanceState);

        // Set toolbar title
        setToolbarTitle(R.string.Audio264992_activity_title);

        // Instantiate the stub for the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            // Set music control layout and id
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // Inflate music controls
            View inflated = stub.inflate();
            if(inflated == null)
            {
                // A stub that inflates nothing is hidden, so an empty panel takes no space.
                stub.setVisibility(View.GONE);	// Hide it
            }
        }

        // Set up button listeners
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retrieve theme color
        if(themeColor == -1)
            themeColor = AppInfo.getAppNameResId(this);

        // Restoring state covers two cases: a track-info dialog was showing, or a metadata lookup
        // was pending.
        boolean restoringFromState = false;

        if(savedInstanceState != null)
        {
            // Metadata task
            if((showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo")) == true)
                restoringFromState = true;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
            {
                // A metadata request was pending
                restoringFromState = true;
            }

            // Track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            // Progress
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Playlist manager
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load or create the file-based playlist
        refreshPending = false;
        // The first load for this playlist decides between two paths. An expandable playlist is
        // loaded from its saved file, with the result arriving by broadcast. A fixed playlist is
        // built straight from the resource arrays and shown at once.
        if(Audio264992_PlaylistManager.isLoading(this) == false)
        {
            // Check if this activity can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio264992_track_types,
                    R.array.Audio264992_track_files);
            if(playlistExpandable == true)
            {
                // Need a refresh action
                needRefresh = true;

                // Don't load an old playlist if we're restoring from state
                long age = 0;
                // A max age of 0 is passed instead of one day when restoring a dialog or a pending
                // lookup.
                if(showingTrackInfo == false && restoringFromState == false)
                    age = EXPANDED_PLAYLIST_MAX_AGE_MILLISECS;      // One day

                // Load or create the playlist
                loadPlaylist(age);
            }
            else
            {
                // Create a playlist with no expansion options
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built from the same four resource arrays that
                // expandPlaylist sends to the manager, with modes taken from the preferences.
                expander.path = PLAYLIST_PATH;
                expander = expander.fromResources(this,
                        R.array.Audio264992_track_files,
                        R.array.Audio264992_track_titles,
                        R.array.Audio264992_track_descriptions,
                        R.array.Audio264992_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModePref();
                expander.repeatMode = getRepeatModePref();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // Need a refresh action
            if(savedInstanceState == null)
            {
                // First time through - check if this activity can be expanded
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio264992_track_types,
                        R.array.Audio264992_track_files);
                // When the manager already holds a playlist, the refresh action is decided only on
                // first creation. On re-creation, the saved NeedRefreshAction flag stands.
                needRefresh = playlistExpandable;
            }

            // If the service is already expanding the playlist, start progress
            // when ready but don't expand it
            if(Audio264992_PlaylistManager.isExpanding(this) == true)
                startRefreshAnimation();
        }

        // Allow media volume when starting - this is where users expect it, not ringtone volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Finish up loading ads after the main layout is loaded
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get current orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once here. displayRotation stays -1 when no display is available.
        if(display != null)
            displayRotation = display.getRotation();

        // Apply theme to the music control buttons and labels
        applyToolbarTheme(-1);
    }

    /**
     * Create a dialog
     *
     * @param id        Dialog ID
     * @return          Dialog
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Create the requested dialog
        Dialog dialog;
        // Both dialogs are managed by the activity, so they are recreated after rotation.
        // DIALOG_TRACK_INFO is then refilled by onPrepareDialog from the saved trackInfo fields.
        switch(id)
        {
            case DIALOG_TRACK_INFO:

                // Create the dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept, so onPrepareDialog can fill the fields and
                // onSaveInstanceState can read the scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Forget we were showing track info
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Forget we were showing track info
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                // Create the dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the metadata task if there is one
                        if(trackInfoTask != null)
                        {
                            // Cancelling the progress dialog stops the metadata task only if one
                            // exists. The interrupt flag is set, so a blocking fetch can end
                            // early.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:

                // Use default behavior (no dialog created)
                dialog = super.onCreateDialog(id);
                break;
        }

        // Return the dialog
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Load the menu
        MenuInflater inflater = getMenuInflater();
        // The refresh item stays only while needRefresh is set. If an expansion started before the
        // menu existed, progressWhenReady starts its animation now.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up share item
        if(showShareMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Need to refresh?
        if(needRefresh)
        {
            // Set item reference
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If we're ready, start the progress animation
            if(progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            // With no refresh item, refreshMenuItem stays null. The animation methods then only
            // record progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let parent class show its own additions
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // The metadata task is cancelled and the pending item dropped, so no callback reaches a
        // destroyed activity's dialogs.
        super.onDestroy();

        // Dereference metadata task and metadata info
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Dereference audio service
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Check which item was selected
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:

                // Refresh the list
                saveListState();
                // The scroll position is saved first, so the rebuilt list reopens where the user
                // was.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:

                // Set sequential mode
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                // Set shuffle mode
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:

                // Set no repeat mode
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                // Set single item repeat mode
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                // Set all tracks repeat mode
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:

                // Tell the service to stop playback
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:

                // Build the share intent
                String text1 = "";

                // Get now playing info from service, if possible
                if(audioService != null && audioService.hasTrack())
                {
                    // Album/artist and stream title
                    String nt = audioService.getNowPlayingText();
                    if(nt != null && nt.length() > 0)
                    {
                        // Don't share if we have no current track
                        if(nt.equals(getString(R.string.no_track)) == false)
                            text1 = getString(R.string.listening_to, nt);
                    }
                    // A shareable URI of the current service item is appended, even when the
                    // now-playing text was empty or showed the no_track message.
                    AudioItem si = audioService.getCurrentItem();
                    if(si != null && si.isRemote())
                    {
                        if(text1.length() > 0)
                            text1 += " ";
                        text1 += si.uri;
                    }
                }
                else
                {
                    // Get title of the current track in the playlist
                    if(playlist != null)
                    {
                        // Without service playback, the share text describes the playlist's
                        // current item. An index of -1 means there is none, and the app-name
                        // fallback below is used.
                        int tn = playlist.getCurrentIndex();
                        if(tn != -1)
                        {
                            // We have a current track
                            String text = describeTrack(playlist.getCurrentItem());
                            if(text.length() > 0)
                                text1 = text;
                        }
                    }
                }

                // Show a default message if no track is playing
                if (text1.length() == 0)
                    text1 = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                // Set up sharing the text above
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text1);
                startActivity(intent);
                handled = true;
                break;
        }

        // Return the result
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // The scroll position is saved on every pause, so refreshAdapter can restore it when the
        // list is rebuilt.
        super.onPause();

        // Save the adapter position
        saveListState();

        // Forget retaining
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Call parent class view
        super.onPrepareDialog(id, dialog);

        // Prepare the requested dialog
        if(id == DIALOG_TRACK_INFO)
        {
            // Set the dialog values
            if(showingTrackInfo && trackInfoView != null)
            {
                // Title
                TextView infoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(infoTextView != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        infoTextView.setText(trackInfoTitle);
                    else
                        infoTextView.setText(getString(R.string.track_has_no_title));
                }

                // Artist
                View infoLabelView = trackInfoView.findViewById(R.id.artist_heading);
                View infoRuleView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoTextView2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(infoLabelView != null)
                        infoLabelView.setVisibility(View.VISIBLE);
                    if(infoRuleView != null)
                        infoRuleView.setVisibility(View.VISIBLE);
                    if(infoTextView2 != null)
                    {
                        infoTextView2.setText(trackInfoArtist);
                        infoTextView2.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(infoLabelView != null)
                        infoLabelView.setVisibility(View.GONE);
                    if(infoRuleView != null)
                        infoRuleView.setVisibility(View.GONE);
                    if(infoTextView2 != null)
                        infoTextView2.setVisibility(View.GONE);
                }

                // Album
                infoLabelView = trackInfoView.findViewById(R.id.album_heading);
                infoRuleView = trackInfoView.findViewById(R.id.album_line);
                infoTextView2 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(infoLabelView != null)
                        infoLabelView.setVisibility(View.VISIBLE);
                    if(infoRuleView != null)
                        infoRuleView.setVisibility(View.VISIBLE);
                    if(infoTextView2 != null)
                    {
                        infoTextView2.setText(trackInfoAlbum);
                        infoTextView2.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(infoLabelView != null)
                        infoLabelView.setVisibility(View.GONE);
                    if(infoRuleView != null)
                        infoRuleView.setVisibility(View.GONE);
                    if(infoTextView2 != null)
                        infoTextView2.setVisibility(View.GONE);
                }

                // Year
                infoLabelView = trackInfoView.findViewById(R.id.year_heading);
                infoRuleView = trackInfoView.findViewById(R.id.year_line);
                infoTextView2 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(infoLabelView != null)
                        infoLabelView.setVisibility(View.VISIBLE);
                    if(infoRuleView != null)
                        infoRuleView.setVisibility(View.VISIBLE);
                    if(infoTextView2 != null)
                    {
                        infoTextView2.setText(trackInfoYear);
                        infoTextView2.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(infoLabelView != null)
                        infoLabelView.setVisibility(View.GONE);
                    if(infoRuleView != null)
                        infoRuleView.setVisibility(View.GONE);
                    if(infoTextView2 != null)
                        infoTextView2.setVisibility(View.GONE);
                }

                // Shoutcast
                infoLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoTextView2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(infoLabelView != null)
                        infoLabelView.setVisibility(View.VISIBLE);
                    if(infoRuleView != null)
                        infoRuleView.setVisibility(View.VISIBLE);
                    if(infoTextView2 != null)
                    {
                        infoTextView2.setText(trackInfoShoutcast);
                        infoTextView2.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(infoLabelView != null)
                        infoLabelView.setVisibility(View.GONE);
                    if(infoRuleView != null)
                        infoRuleView.setVisibility(View.GONE);
                    if(infoTextView2 != null)
                        infoTextView2.setVisibility(View.GONE);
                }

                // Description
                infoLabelView = trackInfoView.findViewById(R.id.description_heading);
                infoRuleView = trackInfoView.findViewById(R.id.description_line);
                infoTextView2 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(infoLabelView != null)
                        infoLabelView.setVisibility(View.VISIBLE);
                    if(infoRuleView != null)
                        infoRuleView.setVisibility(View.VISIBLE);
                    if(infoTextView2 != null)
                    {
                        infoTextView2.setText(trackInfoDescription);
                        infoTextView2.setVisibility(View.VISIBLE);

                        // Scroll to saved Y
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(infoLabelView != null)
                        infoLabelView.setVisibility(View.GONE);
                    if(infoRuleView != null)
                        infoRuleView.setVisibility(View.GONE);
                    if(infoTextView2 != null)
                        infoTextView2.setVisibility(View.GONE);
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            // Set the contents and start the task if there's one pending
            if(pendingTrackItem != null)
            {
                // This branch starts the metadata lookup for the item the context menu left
                // pending. The pending item is kept while the task runs, so onSaveInstanceState
                // can store it and a recreated activity restarts the lookup.
                final AudioItem item = pendingTrackItem;

                // Live items go through hasNewBadHtml. When it returns false, the dialog is filled
                // at once from an empty result instead of starting a network task.
                if(item.type.isLiveStream())
                {
                    // Check for bad HTML first
                    if(hasNewBadHtml(item.uri))
                    {
                        // Save info to try again when/if the dialog is restored
                        pendingTrackItem = item;

                        // Create the callback
                        OnlineMetadataTask.LoadListener callback = new TrackLoadListener(this, item);

                        // Create and execute the task
                        trackInfoTask = new OnlineMetadataTask(callback);
                        trackInfoTask.execute(item.uri);
                    }
                    else
                    {
                        // Show the track info immediately
                        showTrackInfo(item, AudioResult.empty());
                    }
                }
                else
                {
                    // Save track item and try again when/if the dialog is restored
                    pendingTrackItem = item;

                    // Create callback
                    TrackInfoListener callback = new FileTagsReadyListener(this, item);

                    // Create and execute the task
                    if(item.isAsset())
                    {
                        trackInfoTask = new FileInfoTask(callback);
                        try
                        {
                            // Asset paths get the playlist's asset folder as a prefix when one is
                            // set. For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            // With no folder, or an empty one, the URI is opened as it is.
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && folder.equals("") == false)
                                path = folder + "/" + path;
                            trackInfoTask.execute(getAssets().openFd(path));
                        }
                        catch(IOException e)
                        {
                            // If the asset cannot be opened, the task and pending item are
                            // dropped. The item's own info is posted to the handler rather than
                            // shown during this prepare call.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // Show the item's own info
                            if(handler != null)
                                handler.post(new ShowPlainTrackInfoTask(this, item));
                        }
                    }
                    else
                    {
                        trackInfoTask = new FileInfoTask(callback);
                        trackInfoTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // Remove the dialog if we don't have a pending track
                if(handler != null)
                    handler.post(new TrackInfoFailedTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the correct playlist mode
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if(modeItem != null)
        {
            SubMenu modeSubmenu = modeItem.getSubMenu();
            if(modeSubmenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleModePref();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on item.
                int newItemId = R.id.shuffle_mode_off;
                if(mode != Playlist.ShuffleMode.SEQUENTIAL)
                    newItemId = R.id.shuffle_mode_on;
                MenuItem modeItem2 = modeSubmenu.findItem(newItemId);
                if(modeItem2 != null)
                    modeItem2.setChecked(true);
            }
        }

        // Check the current repeat mode
        modeItem = menu.findItem(R.id.repeat_mode);
        if(modeItem != null)
        {
            SubMenu modeSubmenu = modeItem.getSubMenu();
            if(modeSubmenu != null)
            {
                Playlist.RepeatMode mode = getRepeatModePref();
                int newItemId = R.id.repeat_mode_off;
                switch(mode)
                {
                    case OFF:
                        newItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        newItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        newItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem2 = modeSubmenu.findItem(newItemId);
                if(modeItem2 != null)
                    modeItem2.setChecked(true);
            }
        }

        // Show the menu using the override from the parent class
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 come from applyWithPermission and map to ringtone, notification
        // and alarm. A cancelled request arrives with empty result arrays and is treated as a
        // denial. Any other code is passed to the base class.
        switch(requestCode)
        {
            case 1:

                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, so perform the action
                    setRingtoneFromItem(pendingActionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, so perform the action
                    setRingtoneFromItem(pendingActionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, so perform the action
                    setRingtoneFromItem(pendingActionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:

                // Call the base class implementation
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request
        pendingActionType = -1;
        // The pending action is cleared whatever the outcome, so a stale index can never be
        // applied by a later result.
        pendingActionIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Are we in expanded mode?
        if(playlistExpandable)
        {
            // Only expandable playlists re-sync on restart. An expanded list is expanded again,
            // and a saved one is reloaded if it is no more than a day old.
            AdManager.refresh();

            // Adjust to current status
            PlaylistStatus status = Audio264992_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(EXPANDED_PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Not destroying activity after all
        retainingInstance = true;
        // onPause clears retainingInstance again, so it is true only from here until the next
        // pause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Metadata task
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        // Track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up. Otherwise the
        // last stored value is kept as it is.
        if(showingTrackInfo && trackInfoView != null)
        {
            // Get current Y
            View contentRootView = trackInfoView.findViewById(R.id.scrollview);
            if(contentRootView != null)
            {
                trackInfoScrollY = contentRootView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh and status text
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Update the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound
        if(!serviceBound && !serviceStartRequested)
        {
            // The flag is set before binding. onStart therefore does not bind a second time while
            // the first bind is still waiting for onServiceConnected.
            serviceStartRequested = true;
            Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        IntentFilter intentFilter;
        // Each receiver is created and registered only if onStop has not left one in place. onStop
        // unregisters it and nulls it, so the next onStart registers it again.
        if(audioServiceReceiver == null)
        {
            // Create an instance of the audio service broadcast receiver
            intentFilter = new IntentFilter(STATE_CHANGED_ACTION);
            intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            intentFilter.addAction(POSITION_CHANGED_ACTION);
            intentFilter.addAction(TRACK_CHANGED_ACTION);
            intentFilter.addAction(ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        if(setRingtoneReceiver == null)
        {
            intentFilter = new IntentFilter(RINGTONE_SET_ACTION);
            intentFilter.addAction(RINGTONE_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if(playlistManagerReceiver == null)
        {
            intentFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_SAVED_ACTION);
            intentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            intentFilter.addAction(PLAYLIST_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Update UI
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        // An expandable playlist that the manager has not saved is saved before the activity goes
        // out of view.
        super.onStop();

        // Save the playlist if it is expandable and not saved yet
        if(playlistExpandable && !Audio264992_PlaylistManager.isSaving(this))
            savePlaylist();

        // Cancel cache sync task
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop listening to the audio service
        if(serviceBound || serviceStartRequested)
        {
            // Both flags are reset together, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Unregister the broadcast receivers
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stop the blinker; a paused service restarts it when the bind completes again
        if(blinker != null)
            blinker.stop();

        // Dereference controls
        trackTitleView = null;
        seekBar = null;

        // Clear progress status
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Main view
        setContentView(R.layout.audio_main);
    }

    /**
     * Save the list position and the playlist state to the preferences.
     */
    private void saveListState()
    {
        // The first fully visible row is stored, or 0 when none is fully visible. The player state
        // and current track are stored only when a playlist exists. These values go to the
        // activity's own preferences, not to PLAYLIST_PREFS_NAME.
        if(layoutManager != null)
        {
            // Save the position of the top track
            final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            int topPosition = (index != RecyclerView.NO_POSITION) ? index : 0;

            // Save the list position to the main prefs
            SharedPreferences mainPrefs = getPreferences(MODE_PRIVATE);
            if(mainPrefs != null)
            {
                SharedPreferences.Editor prefsEditor = mainPrefs.edit();
                if(prefsEditor != null)
                {
                    prefsEditor.putInt(LIST_INDEX_KEY, topPosition);

                    // Save the player state and current track
                    if(playlist != null)
                    {
                        // Stored by enum name, so renaming a PlayerState constant breaks reading
                        // back older values.
                        prefsEditor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    // Save the preferences
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Indicate whether the current playlist is what's playing in the service.
     *
     * @return Whether the current playlist is what's playing
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both sides exist and the service's playlist is the same list as ours.
        // Most playback controls and all service broadcasts are gated on this.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Point the audio service at a newly loaded playlist, keeping its current track.
     *
     * @param newPlaylist   Loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Points the service at a newly loaded or expanded playlist. Nothing happens when either
        // the service or the new playlist is missing. When the service has no playlist yet, it
        // simply takes the new one. When it has one, the new playlist first takes on the service's
        // player state, and only then is the service given it.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.sync();

                // The service's track position is carried over only when its playlist differs from
                // ours but is the same list as the new one. If its playlist is a different list
                // altogether, the method returns and the service keeps what it has. If it already
                // matches ours, the new playlist's index is left as loaded.
                if(!servicePlaylist.isSameInstance(playlist))
                {
                    // Not the same playlist at all - leave the service alone
                    if(!servicePlaylist.matches(newPlaylist))
                        return;

                    // Stay on the current track by index, or else find it by item or URI
                    int currentPosition = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while the item at that index is still
                    // the item the service is playing. Otherwise the new list is searched, first
                    // by item and then by URI. For example, if the service sits on index 3 but a
                    // reload moved that track to index 5, the item lookup returns 5. If neither
                    // search finds the track, the result stays -1.
                    if(currentPosition == -1 || AudioItem.areSame(servicePlaylist.getItem(currentPosition), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            currentPosition = newPlaylist.indexOf(currentItem);
                            if(currentPosition == -1)
                                currentPosition = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentPosition = -1;
                    }

                    // Set the index
                    if(newPlaylist.isValidIndex(currentPosition))
                        newPlaylist.setCurrentIndex(currentPosition);
                }

                // Set the player state to be the same as the service
                newPlaylist.playbackState = audioService.getState();
            }

            // The service is reattached in every case except the early return above. The start
            // offset is reset so playback does not resume at an old offset into the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * AsyncTask that verifies that cached items are in the proper state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Every check in the task goes through host, so host must be set before the task runs.
         */
        Audio264992 host;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // If there is no playlist or cache service, skip the sync
            boolean updated = false;
            // Nothing is checked without a playlist or a bound cache service. Cancelling is
            // checked once per item, so a cancel stops the walk between items.
            if(host.playlist != null && host.audioCacheService != null)
            {
                // Network state
                final boolean onNonRestrictedNetwork = CacheSettings.isAvailable();
                boolean onAnyNetwork = CacheSettings.isAvailable();

                // Are we playing the current playlist?
                if(host.audioService != null)
                {
                    final boolean isPlaying = host.playlist.matches(host.audioService.getPlaylist());
                    final AudioItem currentItem;
                    // When the service is playing another list, an empty item stands in. No row
                    // then matches as current, and any active row is reset below.
                    if(isPlaying)
                        currentItem = host.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    // Walk the playlist, checking cached files and playback state
                    int listSize = host.playlist.size();
                    for(int i = 0; i < listSize; i++)
                    {
                        // Stop if we were cancelled
                        if(isCancelled())
                            break;

                        // Get the item
                        AudioItem item = host.playlist.getItem(i);
                        if(item == null)
                            continue;
                        String audioUri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        // Check for file existence
                        if(host.audioCacheService.contains(audioUri))
                        {
                            CacheItem cacheItem = host.audioCacheService.getItem(audioUri);
                            if(cacheItem.cached)
                            {
                                boolean exists = false;
                                if(onAnyNetwork
                                        && host.audioCacheService != null
                                        && audioUri != null
                                        && audioUri.length() > 0)
                                {
                                    exists = new File(host.audioCacheService.getPath(audioUri)).exists();
                                }
                                if(!exists)
                                {
                                    host.audioCacheService.setCached(audioUri, false);
                                    updated = true;
                                }
                            }

                            // Check for queued or active item
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only on an unrestricted network, and
                            // never for live items. The download does not autoplay.
                            if(onNonRestrictedNetwork && state == CacheItem.CacheState.QUEUED)
                            {
                                // Download item if we're on non-restricted network
                                if(item.isDownloadable())
                                {
                                    if(item.type.isLiveStream() == false)
                                        host.audioCacheService.requestDownload(item.uri, false, false);
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Turn off active state if it's the wrong
                                // track or the service isn't playing
                                if(isPlaying == false || isCurrentItem == false)
                                {
                                    // A row left in the playing or streaming state is reset to
                                    // stopped unless it is the service's current track on this
                                    // list.
                                    host.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Mark the item currently played by the service
                        if(isPlaying && isCurrentItem)
                        {
                            // The current track's row shows streaming or playing while the service
                            // plays, and paused while it is paused. Any other state leaves the row
                            // unchanged.
                            if(host.audioService.isPlaying())
                            {
                                if(host.audioService.isStreaming())
                                {
                                    // Streaming
                                    host.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    updated = true;
                                }
                                else
                                {
                                    // Playing from cache
                                    host.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                            }
                            else if(host.audioService.isPaused())
                            {
                                // Paused
                                host.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Walk the playlist, checking cached files only
                    int listSize = host.playlist.size();
                    for(int i = 0; i < listSize; i++)
                    {
                        // Stop if we were cancelled
                        if(isCancelled())
                            break;

                        // Get the item
                        AudioItem item = host.playlist.getItem(i);
                        if(item == null)
                            continue;
                        String audioUri = item.uri;

                        // Check for file existence
                        if(host.audioCacheService.contains(audioUri))
                        {
                            CacheItem cacheItem = host.audioCacheService.getItem(audioUri);
                            if(cacheItem.cached)
                            {
                                boolean exists = false;
                                if(onAnyNetwork
                                        && host.audioCacheService != null
                                        && audioUri != null
                                        && audioUri.length() > 0)
                                {
                                    exists = new File(host.audioCacheService.getPath(audioUri)).exists();
                                }
                                if(!exists)
                                {
                                    host.audioCacheService.setCached(audioUri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Return result
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Update the display if the cache service was updated
            Boolean cacheUpdated = (Boolean)result;
            // The list is redrawn only if the task finished without a cancel and changed at least
            // one cache entry.
            if(isCancelled() == false && cacheUpdated == true && host.recyclerView != null)
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Broadcast receiver for updates from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this playlist, so another
         * list's playback never touches these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check the intent name
            final String action = intent.getAction();

            // Check if we're currently playing this playlist
            if(isPlayingCurrentPlaylist())
            {
                if(STATE_CHANGED_ACTION.equals(action))
                {
                    String stateName = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state)
                    {
                        case Preparing:

                            // Track is being prepared for playback.
                            if(audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            // Preparing already counts as playing for the buttons, so pause shows
                            // while the track loads.
                            updatePlayPauseButtons(true);

                            // Stop the blinker if it's running
                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset the seek bar
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:

                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop the blinker if it's running
                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:

                            updatePlayPauseButtons(false);

                            // Start the blinker if it's not already running
                            if(blinker != null)
                                blinker.start();
                            break;

                        case Stopped:

                            // Seek bar
                            if(seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if(seekBar != null)
                                seekBar.setProgress(0);

                            // Time display
                            setCurrentTimeText("0:00");

                            // Play/pause icons
                            updatePlayPauseButtons(false);

                            // Stop the blinker if it's running
                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, the title is cleared unless it already shows the no_track
                            // message.
                            if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                                setTrackTitle("");
                            break;
                    }

                    // Update the current track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The list is redrawn after every state change, so the current row's highlight
                    // follows the service.
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if(POSITION_CHANGED_ACTION.equals(action))
                {
                    // Update the seek bar
                    if(seekBar != null)
                    {
                        int position = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if(NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action))
                {
                    // Set artist/album text view
                    String text = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text shows the no_track message. Non-empty text is blanked
                    // while the service is stopped, unless no_track is already showing.
                    if(text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else
                    {
                        if(audioService != null)
                        {
                            if(audioService.getState() == AudioService.PlaybackState.Stopped)
                            {
                                // Clear the text while stopped unless the
                                // "no track" status is shown
                                if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                                    text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if(TRACK_CHANGED_ACTION.equals(action))
                {
                    // Nothing to do here
                }
                else if(ERROR_ACTION.equals(action))
                {
                    // Display stream error
                    String text = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
                    if(text != null)
                        setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Broadcast receiver for updates from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check the intent name
            final String action = intent.getAction();

            if(RINGTONE_SET_ACTION.equals(action))
			{
			}
            else if(RINGTONE_ERROR_ACTION.equals(action))
			{
			}
        }
    }

    /**
     * Broadcast receiver for updates from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check the intent name
            final String action = intent.getAction();

            // For both loaded and expanded playlists, serviceStatus is computed before playlist is
            // replaced, because it compares the service against the old list. The modes are read
            // back from the preferences and overwrite the ones the manager stored.
            if(PLAYLIST_LOADED_ACTION.equals(action))
            {
                // Reattach the service afterwards only if it is using this playlist
                boolean serviceStatus = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Save old repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                // Get the loaded playlist
                Playlist newPlaylist = Audio264992_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    // Restore old playlist settings
                    playlist = newPlaylist;
                    // The loaded list takes on the saved modes, so a reload never changes the
                    // user's shuffle or repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Point the service at the new playlist
                    syncServicePlaylist(playlist);

                    // Update recycler view
                    refreshAdapter();

                    // Update playlist mode icons
                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());

                    // Save the playlist
                    savePlaylist();

                    // Reattach the audio service if we're playing the right list
                    if(serviceStatus)
                    {
                        // The service is reattached only if it had no playlist, or was on this
                        // list before the reload.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update seek bar and related features
                    updateSeekBar();

                    // Start the blinker if the service is paused on this playlist
                    if(audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState audioProvState = audioService.getState();
                        if(audioProvState == AudioService.PlaybackState.Paused)
                        {
                            // Start the blinker if it's not already running
                            if(blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if(PLAYLIST_NOT_LOADED_ACTION.equals(action))
            {
                // No playlist, so expand it
                expandPlaylist();
            }
            else if(PLAYLIST_EXPANDED_ACTION.equals(action))
            {
                // Reattach the service afterwards only if it is using this playlist
                boolean serviceStatus = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Save old repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                // Update the local expandable playlist - this will replace
                // what is currently set as the playlist
                Playlist newPlaylist = Audio264992_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    // Restore old playlist settings
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Point the service at the new playlist
                    syncServicePlaylist(playlist);

                    // Update recycler view
                    refreshAdapter();

                    // Update playlist mode icons
                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());

                    // Reattach the audio service if we're playing the right list
                    if(serviceStatus)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Turn off animation
                stopRefreshAnimation();
            }
            else if(PLAYLIST_SAVED_ACTION.equals(action))
            {
                // Nothing to do here
            }
            else if(PLAYLIST_ERROR_ACTION.equals(action))
            {
                // Stop the animation if expanding failed
                String statusName = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // Only ERROR_EXPANDING stops the animation. Other error statuses leave it
                    // running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_EXPANDING:

                            // Turn off animation
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for updates from the cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Get the type of ringtone based on an index.
     *
     * @param ringtoneType  Ringtone type. One of {@link RingtoneManager#TYPE_RINGTONE},
     *                       {@link RingtoneManager#TYPE_NOTIFICATION}, or {@link RingtoneManager#TYPE_ALARM}.
     * @return              Type of ringtone
     */
    private String getTypeLabel(int ringtoneType)
    {
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException.
        String type = null;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:

                type = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:

                type = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                type = getString(R.string.notification_sound);
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return type;
    }

    /**
     * Set a track as a ringtone/notification sound.
     *
     * @param selectedChoice    Selected choice
     * @param ringtoneType      Ringtone type. One of {@link RingtoneManager#TYPE_RINGTONE},
     *                          {@link RingtoneManager#TYPE_NOTIFICATION}, or {@link RingtoneManager#TYPE_ALARM}.
     */
    private void setRingtoneFromItem(int selectedChoice, int ringtoneType)
    {
        // Can't save files if we can't write to it
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage. Otherwise only a toast is shown.
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(selectedChoice))
                    item = playlist.getItem(selectedChoice);
                // Live streams are refused. A ringtone also needs telephony, while notification
                // and alarm sounds do not. The track and the playlist's asset folder are handed to
                // SetRingtoneService.
                if(item != null)
                {
                    // Live streams can't be set as sounds
                    if(item.type.isLiveStream())
                        Toast.makeText(Audio264992.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Create the intent that starts the ringtone-saving service
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // Pass the selected track to the service, along
                        // with the media folder
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        // Type of sound to set
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        // Start the service
                        startService(intent);
                    }
                    else
                        Toast.makeText(Audio264992.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(Audio264992.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Audio264992.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(Audio264992.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Set the text in the total time view.
     *
     * @param title Title to show
     */
    private void setTotalTimeText(String title)
    {
        // Label
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(title);
    }

    /**
     * Apply color theme to the music controls and highlight
     *
     * @param color     Theme color to apply, or -1 to take it from the toolbar theme
     */
    private void applyToolbarTheme(int color)
    {
        // Update field color
        int brightness;
        // A color of -1 means the active color is taken from the toolbar theme, if one is set.
        // Otherwise the given color is used.
        if(color == -1)
        {
            brightness = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if(brightness != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, brightness));
        }
        else
            activeColor = color;

        // The inactive color starts equal to the active one. A toolbar theme then derives a
        // secondary shade from it.
        inactiveColor = activeColor;
        brightness = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if(brightness != 0)
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, brightness), activeColor);

        // Play/pause button
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Track title and timer
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(activeColor);

        // Controls
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Playlist mode indicators
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int subTitleColor)
    {
        // Save the toolbar swatch and tint the control panel
        if(titleColor != -1)
        {
            // A title color of -1 leaves the panel background unchanged. The control colors are
            // still applied.
            toolbarColor = titleColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // Set the control colors
        applyToolbarTheme(subTitleColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Whether we have telephony support.
     *
     * @return Whether the device is a phone (or the type can't be checked)
     */
    private boolean hasTelephony()
    {
        // Counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE. A missing manager
        // is also treated as a phone.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(tm != null)
        {
            if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Create or update the playlist adapter
     */
    private void refreshAdapter()
    {
        // Creates the adapter once, then only swaps its playlist. The scroll position saved by
        // saveListState is restored each time.
        if(recyclerView != null)
        {
            // If the adapter has not been created, do so. If it has, just
            // give it the current playlist
            if(recyclerView.getAdapter() == null)
            {
                // Create the adapter
                recyclerView.setAdapter(new TrackListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio264992));
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to saved position
            SharedPreferences mainPrefs = getPreferences(Context.MODE_PRIVATE);
            if(mainPrefs != null)
            {
                int listIndex = mainPrefs.getInt(LIST_INDEX_KEY, 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // If refresh was pending, start playing now that we have one
            if(refreshPending && playlist != null && audioService != null)
            {
                // A pending refresh starts the first track only when the service is stopped, or
                // paused on another list. A service playing or paused on this list is left alone.
                boolean isService = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && isService == false))
                    playTrackAt(0);

                // No longer pending
                refreshPending = false;
            }
        }
    }

    /**
     * Get the shuffle mode from our preferences, if present. Otherwise use
     * service or activity defaults.
     *
     * @return Shuffle mode
     */
    private Playlist.ShuffleMode getShuffleModePref()
    {
        // Without a stored value, the mode defaults to SEQUENTIAL. The stored string must be a
        // ShuffleMode constant name, because valueOf accepts nothing else.
        Playlist.ShuffleMode mode = null;

        // Get the mode
        SharedPreferences mainPrefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if(mainPrefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(mainPrefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If no entry in this activity, use the playlist or service
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Get the repeat mode from our preferences, if present. Otherwise use
     * service or activity defaults.
     *
     * @return Repeat mode
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        Playlist.RepeatMode mode = null;

        // Get the mode
        SharedPreferences mainPrefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if(mainPrefs != null)
        {
            // Without a stored value, the mode defaults to OFF. The stored string must be a
            // RepeatMode constant name.
            mode = Playlist.RepeatMode.valueOf(mainPrefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        // If no entry in this activity, use the playlist or service
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Play the track at the specified index - only if we have a playlist
     *
     * @param trackNumber   Track number to play
     */
    private void playTrackAt(int trackNumber)
    {
        // Select this track
        if(playlist != null)
            playlist.setCurrentIndex(trackNumber);
        // The current index is set before the adapter lookup. The track is read from the adapter
        // at the same index. Without a bound service, only the selection moves and nothing plays.
        int trackIndex = trackNumber;

        // Get the track item
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if(audioItem != null)
        {
            // Set the proper list and state before starting playback
            if(audioService != null)
            {
                // The playlist is handed over before the play intent, without autostart, so the
                // service plays this track from its start.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Create the intent that starts the audio service
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                startService(intent);

                // Reset track title
                trackTitleView = null;

                // Bind to the service if necessary
                if(!serviceBound)
                {
                    // If not yet bound, the play intent itself is used to bind. The seek bar is
                    // then updated from onServiceConnected instead of here.
                    serviceStartRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Set the label
     *
     * @param title Title to show
     */
    private void setTrackTitle(String title)
    {
        // Save current text
        statusText = title;

        // Get view if we haven't already
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        // statusText is kept even when the view is missing, so it can be saved and restored.
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Indicate whether we can write system settings for setting ringtones/notifications/alarms.
     */
    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime check, so the result is always true. From M onward,
        // the user must have granted system write access.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    /**
     * Start the playlist expander service
     */
    private void expandPlaylist()
    {
        // Create the intent that starts the expansion service
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio264992_PlaylistManager.class);

        // Build the playlist expander object
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Expansion always starts from the same path and resource arrays as the fixed list. The
        // modes come from the preferences.
        expander.path = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.ownerClassName = getClass().getName();
        // The built playlist is handed to the manager before the EXPAND intent is sent.
        Audio264992_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the resource IDs to the service
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264992_track_files);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264992_track_titles);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264992_track_descriptions);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264992_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, FILENAME);
        // The manager is asked to save after expanding. For that reason, the expanded branch of
        // PlaylistManagerReceiver does not call savePlaylist itself, unlike the loaded branch.
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);
        // Starts the spinner, or records the request if the menu does not exist yet. It stops on
        // PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Start the animation for the provided Refresh menu item
     */
    private void startRefreshAnimation()
    {
        // If the menu item does not exist yet, the request is remembered in progressWhenReady.
        // onCreateOptionsMenu then starts the animation once the item is created.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Stop the animation for the Refresh View
     */
    private void stopRefreshAnimation()
    {
        // Stop the progress animation
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // Clears progressWhenReady even without a menu item, so a later menu creation does not
        // restart the animation.
        progressWhenReady = false;
    }

    /**
     * Update the text in the time and seek bar views
     */
    private void updateSeekBar()
    {
        // Get the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call, because onStop nulls it. It is active
        // only while the service plays this playlist. Otherwise it is disabled.
        if(seekBar != null)
        {
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                // Enable the seek bar
                seekBar.setEnabled(true);

                // Initialize the seek bar if the service has a track
                if(audioService.hasTrack())
                {
                    // Set max and progress
                    int max = audioService.getDuration();
                    // The maximum is the track duration. Progress and total time show 0:00
                    // whenever the service reports -1.
                    seekBar.setMax(max);
                    if(trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // The progress updater is posted only while playing. It then reposts itself
                    // once a second.
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Set up the progress updater if we're playing
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // Set up the seek bar for user use
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar sb, int pos, boolean changed)
                    {
                        // Only user drags are handled. The service is asked to seek only while it
                        // plays this playlist, but the time label follows the drag either way.
                        if(changed && audioService != null)
                        {
                            // Seek only if the service is playing this playlist
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb)
                    {
                    }
                });

                // Update the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disable views
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Save the current playlist using the playlist manager.
     */
    private void savePlaylist()
    {
        // Create the intent that saves the playlist
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264992.PlaylistManager.action.SAVE",
                null,
                this,
                Audio264992_PlaylistManager.class);

        // Pass the filename to save to to the service
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, FILENAME);

        // Hand the playlist to the manager
        Audio264992_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the playlist manager service to save the playlist
        startService(intent);
    }

    /**
     * Set the text in the current time view
     *
     * @param title Title to show
     */
    private void setCurrentTimeText(String title)
    {
        // Label
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        // The view is looked up lazily. The blinker and progress code check it for null, because
        // it may not exist yet.
        if(currentTimeView != null)
            currentTimeView.setText(title);
    }
}
