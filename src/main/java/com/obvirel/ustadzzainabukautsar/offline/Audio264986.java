/*
 * Runs an audio player screen: a RecyclerView of playlist tracks, transport controls, a seek bar
 * and time labels. Commands go to AudioService as intents, and the service is also bound so its
 * state, position and playlist can be read. The playlist is built from string-array resources or,
 * when expandable, comes from Audio264986_PlaylistManager, whose broadcasts replace it and sync it
 * into the service and the adapter. Service broadcasts update the controls only while the service
 * plays a playlist matching this one. Shuffle and repeat modes are kept in a shared preferences
 * file. onStart binds the service and registers the receivers, and onStop undoes both.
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

import com.obvirel.ustadzzainabukautsar.offline.AudioService.PlaybackState;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.PlaylistSource;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.RepeatMode;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.ShuffleMode;
import com.obvirel.ustadzzainabukautsar.offline.Playlist.AdvanceReason;

import java.io.File;
import java.io.IOException;

/**
 * The adapter reports taps and long-presses back through the two TrackListAdapter listener
 * interfaces, always as an index into the current playlist. View.OnClickListener serves the
 * transport, shuffle and repeat buttons wired up in onCreate.
 */
public class Audio264986 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener
{
    private static boolean firstRun = true;

    /** The player type, read from the podcast preferences on every start. */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * The playlist shown in the list. It is replaced wholesale when the playlist manager
     * broadcasts a loaded or expanded playlist. It is swapped for the service's own instance in
     * onServiceConnected when the two match, so later mode and index changes here act on the
     * object the service plays.
     */
    private Playlist playlist;
    /**
     * Registered in onStart and unregistered and nulled in onStop. The null check in onStart keeps
     * it from being registered twice while started.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a cache pass does not keep running while the screen is
     * stopped.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheStatusListener;

    /**
     * The metadata lookup behind the track info dialog. It is cancelled by the progress dialog's
     * cancel listener and in onDestroy, and cleared by showTrackInfo when results arrive or when
     * an asset cannot be opened.
     */
    MetadataTask trackInfoTask;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Most uses check it for
     * null because commands and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * True only after onServiceConnected has run; onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService has been called but the connection may not be reported yet. Together
     * with serviceBound it keeps onStart and playTrack from binding twice, and it tells onStop
     * that unbindService must still be called.
     */
    private boolean serviceStartRequested = false;
    /**
     * Set by audioCacheServiceConnection. When it is null, download and delete requests go to
     * AudioCacheService through startService intents, while cancel and rewind-progress need the
     * binding.
     */
    private AudioCacheService cacheService;
    /**
     * Tracks whether the cache service connection is live; set on connect and cleared on
     * disconnect.
     */
    private boolean cacheBound;
    /**
     * Same register-once, unregister-in-onStop lifecycle as playlistReceiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The sound action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, matching the
     * MY_PERMISSIONS_REQUEST constants and the context menu group ids. -1 means nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    /**
     * Track index paired with pendingRequestType. Both are reset to -1 whenever the request is
     * answered, declined, cancelled or carried out.
     */
    private int pendingTrackIndex = -1;
    /**
     * Same register-once, unregister-in-onStop lifecycle as the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Background color of the music controls toolbar. */
    private int toolbarColor;

    /** Color of the music controls. */
    private int primaryColor = -536870913;

    /** Color of the shuffle and repeat indicators. */
    private int secondaryColor = -536870913;

    /** Menu fields. */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the Share item to the action bar with its icon; when
     * false the Share item is removed from the menu.
     */
    private boolean shareInActionBar = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /** The Refresh menu item, for expandable playlists. */
    private MenuItem refreshMenuItem;

    /** Whether the refresh animation should start once the menu item exists. */
    private boolean refreshSpinning;

    /** Whether a Refresh menu item is needed. */
    private boolean needRefreshAction;

    /** Whether the first track should be played once the service and playlist are ready. */
    private boolean pendingRefresh;

    /**
     * Track info.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills it on each show, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info fields (title, album, artist, year, shoutcast, description) fill dialog 2.
     * They are written to the bundle in onSaveInstanceState and read back in onCreate so the
     * dialog can be rebuilt after recreation.
     */
    String trackTitle;
    /**
     * Vertical scroll of the description view. A posted runnable reapplies it after the dialog is
     * prepared, and showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is set before dialog 3 is shown and read in
     * onPrepareDialog. It is parcelled into the saved state, so a recreated activity runs the
     * lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * When it equals a live stream's URI, onPrepareDialog skips the online metadata lookup and
     * shows the info without stream data. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /** Whether the playlist can be expanded from the track resources. */
    private boolean playlistExpandable;

    /** Set when the configuration is being retained. */
    private boolean configRetained;

    /** Current track display. */
    private TextView trackTitleView;

    /** Seek bar widget. */
    private SeekBar seekBar;

    /** Current time display. */
    private TextView currentTimeView;

    /** Total time display. */
    private TextView totalTimeView;

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /** Status text shown as the track title. */
    private String statusText;

    /** Reused toast for short messages. */
    private Toast toast = null;

    /**
     * Holds the track list. Its adapter is created lazily by refreshList and then reused, with
     * only its playlist swapped.
     */
    protected RecyclerView recyclerView;

    /**
     * Restores the saved first position in refreshList and supplies the first fully visible row in
     * savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the maximum age given to loadPlaylist when a
     * saved playlist is reloaded in onCreate and onRestart.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /** Starts playing the given track of the playlist. */
    private void playTrack(int index)
    {
        // The index is recorded in the playlist first, so the adapter and the service both see it
        // as the current track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The track is looked up through the adapter rather than the playlist. With no adapter, or
        // without a bound service, nothing is played.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (track != null && audioService != null)
        {
            // The service is given this playlist before the play intent, so the TRACK_INDEX extra
            // refers to it. startIndex is reset and auto play turned off before the explicit play
            // request.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The action string and target class come from the bound service instance, so the
            // command reaches the same service that is bound.
            Intent intent = new Intent(
                audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(
                "com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", index);
            // startService delivers the command and keeps the service running on its own, so
            // playback can continue after onStop unbinds.
            startService(intent);
            // Clearing the cached title view makes the next updatePlayerControls re-read the
            // now-playing text from the service and look the view up again.
            trackTitleView = null;

            // If not bound yet, the same intent is used to bind, and the flag keeps onStart from
            // binding a second time. If already bound, the controls are refreshed at once.
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerControls();
            }
        }
    }

    /** Toggles the visibility of the current time text while playback is starting or stopped. */
    private boolean blinkVisible = false;

    /**
     * Each tick flips the current time label between visible and invisible, so it blinks. It is
     * started on the Preparing, Stopped and Playing broadcasts and stopped on Paused, on a paused
     * service connection and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // blinkVisible is the state to apply on this tick and is flipped afterwards, so
                // consecutive ticks alternate.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the track
     * info dialog swap, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the "Listening to ..." text for the given item from its title,
     * artist, album, year and, for remote items, its path.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Starts empty, so a null item, or one with neither title nor path, is passed to the
        // listening_to format as an empty argument rather than null.
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Metadata is wrapped in parentheses and joined by ", " in the order artist,
                // album, year, skipping missing parts. For example, title "Talk" with artist "A",
                // no album and year "Y" becomes "Talk (A, Y)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    String meta = " (";

                    if (haveArtist)
                    {
                        meta += artist;

                        if (haveAlbum)
                        {
                            meta += ", " + album;
                        }

                        if (haveYear)
                        {
                            meta += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        meta += album;

                        if (haveYear)
                        {
                            meta += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        meta += year;
                    }

                    meta += ")";

                    title += meta;
                }

                // Remote items also get their URI after a space, so "Talk (A, Y)" for a remote
                // item becomes "Talk (A, Y) " followed by the URI.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            }
            else
            {
                // Without a title, fall back to the path.

                String path = item.uri;

                if (path != null && path.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // The text, possibly empty, is always wrapped in the listening_to format string.
        String nowPlayingText = getString(R.string.listening_to, text);
        return nowPlayingText;
    }

    /** Gets an event key in the form "audio_event". */
    private static String getEventKey()
    {
        // The fixed tag is lowercased, so the key is always "audio_event".
        String activityTag = "Audio";
        activityTag = activityTag.toLowerCase();
        return activityTag + "_event";
    }

    /** Sets or updates the list adapter and restores the saved scroll position. */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            // The adapter is created once, with this activity as both click and context-menu
            // listener. Later calls only swap its playlist, which keeps the existing adapter and
            // its views.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio264986));
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences(0) is the activity's private preferences file, where
            // savePlaybackState stored the first fully visible row. A missing value scrolls to row
            // 0.
            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // pendingRefresh requests auto-play of the first track once a playlist and the service
            // both exist. It is consumed here whether or not playback starts.
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

                // Track 0 starts only when the service is stopped, or paused on some other
                // playlist, so a paused session of this playlist is not restarted from the top.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Gets the repeat mode from the shared preferences, falling back
     * to the playlist, then the audio service, then OFF.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        // Same preferences file and key that setRepeatMode writes. The default is the name of OFF,
        // so a missing key yields OFF.
        SharedPreferences prefs = getSharedPreferences(
            "com.obvirel.ustadzzainabukautsar.offline.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = RepeatMode.valueOf(value);
        }

        // The fallbacks apply only when nothing was read: the playlist's mode first, then the
        // service's, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets the shuffle mode from the shared preferences, falling back
     * to the playlist, then the audio service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        // Same preferences file as the repeat mode, under the PLAYLIST_MODE key that
        // setShuffleMode writes. A missing key yields SEQUENTIAL.
        SharedPreferences prefs = getSharedPreferences(
            "com.obvirel.ustadzzainabukautsar.offline.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = ShuffleMode.valueOf(value);
        }

        // The fallback order is the playlist's mode, then the service's, then SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /** Saves the list position, player state and current track. */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // in an empty list. In that case 0 is stored, so refreshList scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Player state and current track are written only when a playlist exists; the
                    // list position is written whenever the layout manager is set.
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                            playlist.playbackState.name());

                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this screen's. It gates
     * broadcast handling, seek bar use, the prev/next path and the pause button.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time. From API 23 on it
     * has to be granted through the system settings screen, so Settings.System.canWrite is asked.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view shows the spinner. If the menu is not built
        // yet, refreshSpinning defers the start to onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared once started, so a later menu rebuild does not start it again.
            refreshSpinning = false;
        }
        else
        {
            // Start it once the menu item is available.
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Always cleared, so a later menu rebuild does not restart a finished refresh.
        refreshSpinning = false;
    }

    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indices are ignored, so no track is played for them.
        if (index >= 0)
        {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Items are added only for a valid index. The index becomes each item's id, and the group
        // id selects the action in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists, since the lookup starts from
                // that item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, checked through hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio264986_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared checker is asked whether the parent screen can be reached under the
        // "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 matches the request code that requestWriteSettings passes to startActivityForResult
        // for the system write-settings screen.
        final int SETTINGS_REQUEST_ID = 50;

        // Retry the pending action once the write settings permission was granted.

        if (requestCode == SETTINGS_REQUEST_ID)
        {
            // The result code is ignored; the permission itself is re-checked because the settings
            // screen returns whatever the user chose. On grant the stored action is retried
            // through saveWithPermission, which still checks the storage permission. Otherwise the
            // pending action is dropped.
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    saveWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /** Called when one of the controls is clicked. */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            Intent intent = null;

            // Play hands this playlist to the service and starts the playlist's current index, or
            // 0 without a playlist. The screen changes once the service's STATE_CHANGED broadcast
            // arrives.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop are plain intents to the bound service's own actions. The
                // controls change only when AudioServiceReceiver gets the resulting state.
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Let the service change the track if it plays this playlist,
                // otherwise just change the track in the current playlist.

                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without the service on this playlist, only the local selection moves back,
                    // and notifyDataSetChanged redraws every row so the new current track shows.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Let the service change the track if it plays this playlist,
                // otherwise just change the track in the current playlist.

                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // The local selection moves forward through Playlist.advance with
                    // AdvanceReason.MANUAL, then every row is redrawn.
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The button toggles between SEQUENTIAL and SHUFFLE; any mode other than
                // SEQUENTIAL switches back to SEQUENTIAL. Each switch shows a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, message);
                }
                else
                {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, message);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();

                // The button cycles the modes OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the
                // new mode each time.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, message);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index set in onCreateTrackContextMenu and the group id
        // carries the action. An id of -1 goes straight to the superclass.
        int itemId = item.getItemId();
        boolean handled;

        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 1 to 3 follow one pattern. With write-settings permission the sound is
                // set through saveWithPermission, which still checks storage. Otherwise
                // requestWriteSettings asks the user, and onActivityResult retries. The inner
                // break skips the request.
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(1, itemId);
                            break;
                        }

                        requestWriteSettings(1, itemId);
                    }

                    break;
                }
                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(2, itemId);
                            break;
                        }

                        requestWriteSettings(2, itemId);
                    }

                    break;
                }
                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(3, itemId);
                            break;
                        }

                        requestWriteSettings(3, itemId);
                    }

                    break;
                }
                case 4:
                {
                    // Shares the chosen track's text as plain text through ACTION_SEND. A missing
                    // playlist or item shows a toast instead of starting an intent.
                    if (shareMenuEnabled)
                    {
                        Intent intent;

                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(itemId);

                            if (selected != null)
                            {
                                String text = buildNowPlayingText(selected);

                                if (text.length() == 0)
                                {
                                    // Falls back to the app name. AppInfo.getAppName is given
                                    // defaultColor, which onCreate fills from
                                    // AppInfo.getAppNameResId.
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                case 6:
                {
                    // Track info keeps the item in pendingTrackInfoItem and shows dialog 3, the
                    // progress spinner. Preparing dialog 3 starts the lookup, and its result opens
                    // dialog 2.
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null)
                        {
                            selected.type.isLiveStream();
                            pendingTrackInfoItem = selected;
                            showDialog(3);
                        }
                    }

                    break;
                }
                case 11:
                {
                    // Download and play.

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);

                        // Only downloadable, non-live items are queued. With the cache service
                        // bound the request is made directly; otherwise an intent with FROM_URI
                        // and AUTOPLAY starts the service. The last requestDownload argument
                        // mirrors AUTOPLAY: true here, false for download only.
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(selected.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }
                case 12:
                {
                    // Download only.

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                        {
                            // Once the bound service has taken the request, the break ends the
                            // case, so the intent below is built only without a binding.
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(selected.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }

                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null)
                        {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }

                    break;
                }
                case 14:
                {
                    // Group 14 plays the track at the index, the same as a tap on the row.
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15:
                {
                    // Group 15 also plays the track at the index.
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    // Pause the current track.

                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        // Pause acts only when the service plays this playlist and the chosen row
                        // is its current track.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                }
                case 17:
                {
                    // Stop the current track.

                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        // Stop uses the same guard as pause, so it never stops another playlist's
                        // track.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                }
                case 18:
                {
                    // Rewind the track to its start.

                    if (audioService != null && playlist != null)
                    {
                        boolean changed;

                        // Rewind seeks the service to 0 only for the current track of the playing
                        // playlist. The stored cache progress is reset to 0 for any track whenever
                        // the cache service is bound. changed decides whether the rows are
                        // redrawn.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case 19:
                {
                    // Delete the cached file.

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null)
                        {
                            // As with download only, the break skips the intent when the bound
                            // service already handled the delete.
                            if (cacheService != null)
                            {
                                cacheService.deleteDownload(selected.uri);
                                break;
                            }

                            Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }

                    break;
                }
                default:
                {
                    // Unknown groups return the superclass result directly, bypassing handled =
                    // true.
                    return super.onContextItemSelected(item);
                }
            }

            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio264986_activity_title);

        // Inflate the music controls.

        ViewStub inner = (ViewStub)findViewById(R.id.music_controls);

        if (inner != null)
        {
            // The stub is replaced by the music_controls layout. NO_ID leaves the inflated root
            // with the id from its own layout rather than the stub's id.
            inner.setLayoutResource(R.layout.music_controls);
            inner.setInflatedId(ViewStub.NO_ID);
            View musicControls = inner.inflate();

            if (musicControls == null)
            {
                inner.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if unset. updatePlayPauseVisibility uses the same lazy
        // lookup.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout of itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean getTrackInfo = false;

        // -1 means not fetched yet. The value is later passed back to AppInfo.getAppName for the
        // share text.
        if (defaultColor == -1)
        {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        // On recreation, the dialog state, status text and refresh flags are restored from the
        // keys written in onSaveInstanceState.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

            lastBadHtml = bundle.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // getTrackInfo is true when the info dialog was open or a lookup was pending. It keeps
            // the age passed to loadPlaylist below at 0 instead of one day.
            getTrackInfo = showingTrackInfo || pendingTrackInfoItem != null;
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");

            // Restored status text is pushed to the title view right away, before the service
            // reports anything.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every create; nothing in onCreate sets it again.
        pendingRefresh = false;

        // If the manager is idle, this activity decides how to get the playlist. Otherwise it
        // waits for the manager's broadcast and only restores the refresh flags and spinner.
        if (!Audio264986_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio264986_track_types, R.array.Audio264986_track_files);

            if (playlistExpandable)
            {
                // Load the saved playlist; it is accepted only if younger than a day
                // unless the track info is being shown.

                needRefreshAction = true;

                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !getTrackInfo)
                {
                    maxAgeMillis = ONE_DAY_MILLIS;
                }

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Build the playlist directly from the track resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same path string that expandPlaylist gives its expander.
                expander.path = "Audio264986/playlist_747250_245788_264986";

                expander = expander.fromResources(this, R.array.Audio264986_track_files,
                    R.array.Audio264986_track_titles, R.array.Audio264986_track_descriptions,
                    R.array.Audio264986_track_types);

                // The playlist is built at once from the four string arrays, takes the stored
                // shuffle and repeat modes, and is shown immediately through refreshList.
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // The playlist manager is already loading or expanding the playlist.

            if (bundle == null)
            {
                // Without a bundle the flags are recomputed from the resources; with one, the
                // restored values stand.
                needRefreshAction = Playlist.isExpandable(
                    this, R.array.Audio264986_track_types,
                    R.array.Audio264986_track_files);
                playlistExpandable = needRefreshAction;
            }

            // An expansion already in progress keeps the refresh spinner running across
            // recreation.
            if (Audio264986_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // The display rotation is recorded once at creation.
            screenRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch text color.
        applyThemeColors(-1);
    }

    /** Create our dialogs as needed. */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                // Track info dialog.

                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills it on every show
                // and onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // bring the dialog back after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            case 3:
            {
                // Progress while the track info is fetched.

                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        // Cancelling the spinner interrupts the lookup, forgets the item and
                        // removes dialog 3, so its next show goes through onCreateDialog again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /** Creates and initializes the options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The Refresh item is only offered for expandable playlists.

        if (needRefreshAction)
        {
            // The Refresh item is kept so the animation helpers can expand or collapse its action
            // view. A spin deferred by startRefreshAnimation starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Stops pending track info work when destroyed. */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Pending lookup work is cancelled and the blinker stopped. The service reference is
        // dropped, since it was obtained from the binding.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
    }

    /** Handles menu clicks. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        final int id = item.getItemId();

        switch(id)
        {
            // Always answers with the no_current_track toast and consumes the item.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                consumed = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before expanding, so refreshList can scroll the
                // rebuilt list back to it.
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // The repeat submenu items set the mode without a toast (null message) and need a
                // playlist. The shuffle items below work without one but leave consumed false, so
                // the superclass also receives them.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }

                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }

                break;
            }
            case R.id.share:
            {
                String nowPlayingText = "";

                // Prefer the track the service is playing.

                if (audioService != null && audioService.hasTrack())
                {
                    // The service's now-playing text is used unless it is empty or the no_track
                    // placeholder. For example "Talk" becomes the listening_to text for "Talk",
                    // and a remote item's URI follows after a space.
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                }

                // Otherwise use the selected track.

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If all else fails, just use the app name.

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;
            }
            default:
            {
                break;
            }
        }

        // Unconsumed items, including the shuffle ones, are passed on to the superclass.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are saved on every pause, which runs before the
        // activity stops.
        savePlaybackState();
        // Cleared here and set again only if onRetainCustomNonConfigurationInstance runs for a
        // configuration change.
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Fill the track info dialog; sections without data are hidden.

            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text;

                // The title falls back to track_has_no_title. Each following section (artist,
                // album, year, shoutcast, description) shows its heading, divider and text only
                // when its field is non-empty, and otherwise hides all three.
                text = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (text != null)
                {
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        text.setText(trackTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is applied in a posted runnable, after the new text has been
                        // laid out, so scrollTo can reach the saved offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 is the progress spinner, and preparing it starts the lookup for
            // pendingTrackInfoItem. Live streams use online stream metadata; other tracks use file
            // info.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String path = item.uri;

                    // Skip the online lookup for the stream that last gave a bad response.

                    if (!differsFromLastBadHtml(path))
                    {
                        // AudioResult.empty() makes showTrackInfo show only the item's own title
                        // and description.
                        showTrackInfo(item, AudioResult.empty());
                    }
                    else
                    {
                        pendingTrackInfoItem = item;

                        // The callback is given the activity and the item so it can deliver the
                        // result back for that item.
                        AudioTrackCallback storeAudioResult = new AudioTrackCallback(this, item);
                        OnlineMetadataTask onlineTask = new OnlineMetadataTask(storeAudioResult);
                        trackInfoTask = onlineTask;

                        onlineTask.execute(new String[] { path });
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;

                    TrackInfoReadyListener storeFileInfo = new TrackInfoReadyListener(this, item);

                    if (item.isAsset())
                    {
                        FileInfoTask assetTask = new FileInfoTask(storeFileInfo);
                        trackInfoTask = assetTask;

                        try
                        {
                            String path = item.uri;
                            // Assets live below the playlist folder, if any.
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "f" and uri "a.mp3" open asset "f/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String fullPath = (folder != null && !"".equals(folder)) ? (folder + "/" + path) : path;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // If the asset cannot be opened, the lookup state is cleared and
                            // TrackInfoFallbackTask is posted, so it runs after this prepare call
                            // returns.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(storeFileInfo);
                        trackInfoTask = task;
                        // Non-asset tracks pass their URI string to the file info task.
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no item to look up, an error toast task is posted instead.
                    handler.post(new ErrorToastTask(this));
                }
            }
        }
    }

    /** Updates the menu checked items. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry for the stored shuffle mode; any mode other than SEQUENTIAL
        // maps to shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                final int shuffleItem = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkable = subMenu.findItem(shuffleItem);
                if (checkable != null)
                {
                    checkable.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                // repeat_mode_off is the default, so OFF and any unlisted mode check it.
                int repeatModeItem = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                    {
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatModeItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatModeItem = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                MenuItem checkable = subMenu.findItem(repeatModeItem);
                if (checkable != null)
                {
                    checkable.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Handles the storage permission result. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request codes are the action types 1 to 3 that saveWithPermission passed to
        // requestPermissions. On grant, the stored track is set as that kind of sound.
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_SET_AS_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case MY_PERMISSIONS_REQUEST_SET_AS_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case MY_PERMISSIONS_REQUEST_SET_AS_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending state is cleared after any result, granted or not, including codes handled
        // by the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /** Reloads or re-expands an expandable playlist when the activity is restarted. */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh on restart. An EXPANDED status re-expands; a SAVED one
        // reloads if it is under a day old. Any other status leaves the playlist as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio264986_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears it again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Saves the track info state and the flags needed to restore the screen. */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Only a pending item is parcelled. onCreate reads a missing key as null, so no lookup is
        // resumed.
        if (pendingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                // The live scroll offset is captured only while the dialog shows. Otherwise no
                // TrackInfoScrollY is written, and onCreate reads 0.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        // Restored in onCreate as refreshSpinning, so a spinner waiting for the menu still starts
        // after recreation.
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /** Binds the audio service and registers the receivers. */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read from the podcast preferences each time the screen starts.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested)
        {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind again.
            serviceStartRequested = true;

            Intent intent;
            intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);
            // Binds without starting the service. The START action and PLAYER_TYPE extra travel
            // with the bind intent.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters and nulls it,
        // so every registration is paired with one unregistration.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED");

            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once. Without a bound service the seek bar stays disabled
        // until onServiceConnected calls this again.
        updatePlayerControls();
    }

    /** Saves an expandable playlist, unbinds the service and unregisters the receivers. */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio264986_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was issued, even if the connection has not been reported yet,
        // then resets both flags so the next onStart binds again.
        if (serviceBound || serviceStartRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again. progressUpdater checks seekBar, so
        // clearing it ends the update chain.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /** Applies the toolbar swatch to the music controls. */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor)
    {
        // -1 means no swatch: the controls keep their background, but the text color is still
        // applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout toolBar = (LinearLayout)findViewById(R.id.music_controls);
            if (toolBar != null) toolBar.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The screen's layout is audio_main, which holds the music_controls stub, the recycler and
        // the ad layout looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    /** Updates the seek bar, times and title from the service state. */
    private void updatePlayerControls()
    {
        // The seek bar is looked up on every call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Disabled unless the service plays this playlist, so a drag cannot seek some other
            // playlist's track.
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int total = audioService.getDuration();

                    // The max is the track duration, so setProgress with the service position
                    // fills the bar proportionally.
                    seekBar.setMax(total);

                    if (trackTitleView == null)
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getPosition();

                    // -1 is treated as no position yet, and 0:00 is shown instead.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    total = audioService.getDuration();

                    if (total != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(total));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // While playing, progressUpdater runs a second later and then reschedules
                        // itself.
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only while this
                // playlist plays, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Play or pause is shown according to the service's playing state, filtered again
                // by isPlayingPlaylist.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /** Updates the seek bar and current time every second while playing. */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops on its own when the service or seek bar is gone or playback is no longer
            // playing. Otherwise it reposts itself every 1000 ms.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    int delay = 1000;
                    seekBar.postDelayed(progressUpdater, delay);
                }
            }
        }
    };

    /** Asks the playlist manager to save the current playlist. */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.action.SAVE",
            null, this, Audio264986_PlaylistManager.class);

        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264986_playlist.json");

        // The playlist is handed over through a static slot on the manager before the intent
        // starts, since the intent carries only the filename.
        Audio264986_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /** Asks the playlist manager to expand the playlist from the track resources. */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio264986_PlaylistManager.class);

        // A playlist carrying the path, source, current modes and owner class is placed in the
        // manager's slot. The intent names the four resource arrays and the JSON file, and asks
        // for a save after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio264986/playlist_747250_245788_264986";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio264986_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264986_track_files);

        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264986_track_titles);

        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264986_track_descriptions);

        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264986_track_types);

        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264986_playlist.json");

        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxDaysOld maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxDaysOld)
    {
        Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.action.LOAD",
            null, this, Audio264986_PlaylistManager.class);

        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.FILENAME", "Audio264986_playlist.json");
        // The age limit travels as MAX_AGE_MILLISECS. The answer comes back as PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which starts expandPlaylist.
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDaysOld);

        startService(intent);
    }

    /** Fills the track info fields and shows the track info dialog on the UI thread. */
    void showTrackInfo(final AudioItem item, final AudioResult data)
    {
        // The task state is cleared immediately. The dialog swap is posted to handler, so it runs
        // on the main thread whichever thread calls this.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before dialog 2 is shown.
                    removeDialog(3);

                    // With stream data, the song title follows the item title after two line
                    // separators: "Radio" and song "Song" give "Radio", a blank line, then "Song".
                    // The shoutcast text lists online/offline status, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (data != null && data != AudioResult.empty())
                    {
                        String crLf = System.getProperty("line.separator");

                        if (data.getSongTitle().length() > 0)
                        {
                            trackTitle = item.title + crLf + crLf + data.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        trackShoutcast = data.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        trackShoutcast += crLf + getString(R.string.metadata_current_listeners,
                            data.currentListeners, data.uniqueListeners);

                        trackShoutcast += crLf + getString(R.string.metadata_peak_listeners, data.peakListeners);
                        trackShoutcast += crLf + getString(R.string.metadata_max_listeners, data.maxListeners);
                        trackShoutcast += crLf + getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are always blanked on this path, so those dialog
                    // sections stay hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    differsFromLastBadHtml(item.uri);
                }
            }
            );
        }
    }

    /** Whether the URI differs from the one that last gave a bad response. */
    private boolean differsFromLastBadHtml(String uri)
    {
        // A null URI counts as not differing, so a live stream without a path goes straight to
        // showTrackInfo with no lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Applies the given text color (or the toolbar theme's, for -1) to the music controls. */
    private void applyThemeColors(int primaryTextColor)
    {
        // -1 means take the text color of the toolbar theme. If that theme attribute does not
        // resolve, primaryColor keeps its previous value.
        if (primaryTextColor == -1)
        {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeRes));
            }
        }
        else
        {
            primaryColor = primaryTextColor;
        }

        // secondaryColor, used for the inactive shuffle and repeat icons, is a dimmed primaryColor
        // when the theme resolves and equals primaryColor otherwise.
        secondaryColor = primaryColor;

        final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, themeRes), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            // SRC_IN tints the whole icon with the color, keeping only its shape.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /** Value from AppInfo used to look up the app name. */
    int defaultColor = -1;

    /** Shows a dialog with the given message and the same listener on both buttons. */
    private void audioSettingPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which value,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /** Screen rotation captured at startup. */
    private int screenRotation = -1;

    /**
     * These three codes serve as action types, as the context menu group ids for the sound
     * entries, and as permission request codes.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_AS_RINGTONE = 1;

    private static final int MY_PERMISSIONS_REQUEST_SET_AS_NOTIFICATION = 2;

    private static final int MY_PERMISSIONS_REQUEST_SET_AS_ALARM = 3;

    /** Service connection for the audio player service. */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; the cast expects the service's
            // binder to be a ServiceBinder.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            // A paused service stops the time label from blinking.
            if (audioService.getState() == PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.stop();
                }
            }

            // Push our playlist into the service if it has none, or adopt
            // the service's playlist if it matches ours.

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(serviceList))
                {
                    // Adopting the service's instance means later shuffle, repeat and index
                    // changes here act on the object the service plays, and the adapter shows it
                    // too.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A pending auto-play request is carried out now that the service exists.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are drawn from the stored modes once the connection is up.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    /** Requests the storage permission if needed, then sets the track as the given sound. */
    private void saveWithPermission(int actionType, int index)
    {
        // The request is stored so the permission callbacks can resume it. WRITE_EXTERNAL_STORAGE
        // is checked before the track is set as a sound.
        pendingRequestType = actionType;
        pendingTrackIndex = index;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // If the user declined before, a rationale dialog asks first. OK requests the
            // permission with the action type as request code, so onRequestPermissionsResult knows
            // which sound to set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                audioSettingPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(
                                    Audio264986.this, new String[]
                                    {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestType);
                                break;
                            }
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, actionType);
            }
        }
        else
        {
            // Permission already granted: the sound is set now and the pending state cleared.
            switch (actionType)
            {
                case MY_PERMISSIONS_REQUEST_SET_AS_RINGTONE:
                {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MY_PERMISSIONS_REQUEST_SET_AS_NOTIFICATION:
                {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MY_PERMISSIONS_REQUEST_SET_AS_ALARM:
                {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Asks the user to grant the write settings permission. */
    private void requestWriteSettings(int actionType, int index)
    {
        pendingRequestType = actionType;
        pendingTrackIndex = index;

        // OK opens the system write-settings screen for this package with request code 50;
        // onActivityResult then re-checks the permission and retries.
        audioSettingPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obvirel.ustadzzainabukautsar.offline"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface di)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /** Starts the ringtone service to set the track as the given sound type. */
    private void setAsSound(int index, int type)
    {
        // Needs mounted external storage, a playlist, a valid index and a non-live item, and
        // ringtones also need telephony. Each failure shows its own toast. Success starts
        // SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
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
                // Only the three RingtoneManager types used by this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            // Switching to SHUFFLE reshuffles the local playlist; SEQUENTIAL only changes the mode
            // field.
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // The service playlist is reshuffled only when hasSameOrder reports an order different
            // from the local one, or when there is no local playlist.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(mode);

        // Stored under PLAYLIST_MODE, the key getShuffleMode reads, so the choice survives
        // restarts.
        SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message)
    {
        // Repeat goes through the service's setter, while shuffle writes the service playlist's
        // field directly.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences prefs = getSharedPreferences("com.obvirel.ustadzzainabukautsar.offline.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored under REPEAT_MODE, the key getRepeatMode reads.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateShuffleButton(ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            // Active modes use primaryColor and inactive ones the dimmer secondaryColor. SHUFFLE
            // keeps whatever drawable the button already shows.
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            switch (mode)
            {
                // ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS shows the plain repeat icon
                // in primaryColor, and OFF shows the same icon in secondaryColor.
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Shows the play button when stopped and the pause button while this playlist plays. */
    private void updatePlayPauseVisibility(boolean playing)
    {
        // Exactly one of the two buttons is visible. Pause shows only while playing this playlist,
        // so a service playing another playlist still shows Play here.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so rapid mode changes replace its text instead of queuing
            // toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so it can still be saved and
        // restored.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's
     * current track when the service plays a matching playlist.
     */
    private void syncServicePlaylist(Playlist loaded)
    {
        if (audioService != null && loaded != null)
        {
            Playlist current = audioService.getPlaylist();

            if (current != null)
            {
                Playlist.sync();

                // When the service's playlist is not the same instance as the activity's playlist
                // field, it must match the loaded one, and the service's current track is carried
                // into the loaded playlist.
                if (!current.isSameInstance(playlist))
                {
                    // A non-matching service playlist is left alone: the early return skips
                    // setPlaylist.
                    if (!current.matches(loaded))
                    {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    // The service playlist's index is used only if it points at the item the
                    // service is on. Otherwise the item is found in the loaded list by identity,
                    // then by URI, and -1 is used if the service has none.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = loaded.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An invalid index, such as -1, leaves the loaded playlist's own current
                    // index.
                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded playlist takes on the service's playback state.
                loaded.playbackState = audioService.getState();
            }

            // Reached whenever no early return happened, including when the service had no
            // playlist.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /** Service connection for the audio cache service. */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Once bound, the service is pointed at this screen's cache file.
            cacheService.requestCacheFile("Audio264986_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /** Syncs the cache states of the playlist items with the service state. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The task reaches the playlist, both services and the list through this field.
         */
        Audio264986 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed;

            // Runs off the UI thread and walks the playlist, reconciling each item's cache record
            // with the file system and the player. It returns whether any record changed, so
            // onPostExecute redraws once.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean connectivity = CacheSettings.isAvailable();
                boolean wifiAllowed = CacheSettings.isAvailable();

                if (activity.audioService != null)
                {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist plays, current is AudioItem.empty(), which the
                    // isSameTrack checks below compare each item against.
                    AudioItem current = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // Each step checks isCancelled, so a cancel from onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean matches = item.isSameTrack(current);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem dbItem = activity.cacheService.getItem(uri);

                                // Clear the cached flag if the cached file is gone.

                                if (dbItem.cached && !(connectivity && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists()))
                                {
                                    // A record marked cached is cleared when connectivity is false
                                    // or the file at getPath is missing.
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = dbItem.state;

                                // Queued items are requested again as download-only when allowed.
                                // A PLAYING or STREAMING record for a track not being played here
                                // is reset to STOPPED.
                                if (wifiAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !matches))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The track the service is on gets STREAMING, PLAYING or PAUSED from
                            // the live player state. This marks changed even when the record
                            // already held that state.
                            if (isPlayingPlaylist && matches)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the cached flags are reconciled.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)
                                && activity.cacheService.getItem(uri).cached
                                && !(connectivity && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists()))
                            {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }

                changed = false;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // One notifyDataSetChanged after the whole pass, skipped when cancelled or when
            // nothing changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receives the playlist manager broadcasts. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // pushToService starts true. It is cleared when there is no service, or when the
            // service holds a playlist that does not match the current one, checked before
            // playlist is replaced.
            boolean pushToService = true;
            String action = intent.getAction();

            if ("com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    pushToService = false;
                }

                // The stored modes are read before replacing the playlist and applied to the
                // loaded one, overriding the modes saved with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio264986_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded playlist is handed back to the manager to be written again.
                    savePlaylist();

                    // pushToService can only be true with a non-null service, so the direct access
                    // here is covered by the check above.
                    if (pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // A paused session of this playlist stops the blinker, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no playlist could be loaded, an expansion is started instead.
                expandPlaylist();
            }
            else if ("com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case but without saving, since expandPlaylist asked for
                // a save after expanding. The spinner stops either way.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    pushToService = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio264986_PlaylistManager.getCurrentPlaylist();

                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.obvirel.ustadzzainabukautsar.offline.Audio264986.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR broadcasts reach here; PLAYLIST_SAVED takes no branch. The status
                // extra names a PlaylistStatus, and only ERROR_EXPANDING stops the spinner.
                String status = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /** Receives the audio service broadcasts; they are only handled while this playlist plays. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.STATE_CHANGED".equals(action))
                {
                    // Enum.valueOf throws on a null or unknown name, so STATE_CHANGED must carry a
                    // valid STATE extra.
                    String state = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATE");
                    intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.PLAYER_TYPE", 0);

                    switch (PlaybackState.valueOf(state))
                    {
                        // Preparing shows Pause, resets the position to 0:00 and blinks the time
                        // label while the track loads.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseVisibility(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped shows Play, resets the position and blinks the label. The title
                        // is blanked unless it already shows the no_track text.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseVisibility(false);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        }
                        // Playing refreshes all controls, which also restarts the progress
                        // updater, then shows Pause.
                        case Playing:
                        {
                            updatePlayerControls();

                            updatePlayPauseVisibility(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                        // Paused shows Play and freezes the time label.
                        case Paused:
                        {
                            updatePlayPauseVisibility(false);

                            if (blinker != null)
                            {
                                blinker.stop();
                            }

                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    // Every state change redraws all rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Seek broadcasts move the bar only while it is set, between
                    // updatePlayerControls and onStop.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.obvirel.ustadzzainabukautsar.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.obvirel.ustadzzainabukautsar.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    final String defaultTitle = getString(R.string.no_track);
                    String nowPlayingText = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.NOW_PLAYING_TEXT");

                    // Empty or missing text is replaced by the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = defaultTitle;
                    }
                    else if (audioService != null)
                    {
                        // Keep the title blank while stopped unless it shows the "no track" text.

                        if (audioService.getState() == PlaybackState.Stopped && statusText != null
                            && !statusText.equals(defaultTitle))
                        {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.obvirel.ustadzzainabukautsar.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvirel.ustadzzainabukautsar.offline.broadcast.ERROR".equals(action))
                {
                    // An ERROR broadcast's message replaces the title; TRACK_CHANGED takes no
                    // branch.
                    final String messageText = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");

                    if (messageText != null)
                    {
                        setTrackTitle(messageText);
                    }
                }
            }
        }
    }
}
