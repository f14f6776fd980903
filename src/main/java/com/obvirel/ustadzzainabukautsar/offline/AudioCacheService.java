/*
 * Keeps a map of audio download entries for the app's offline mode, exposes it through the
 * CacheSession methods, and drives three helper services by intents: AudioCacheLoader and
 * AudioCacheSaver read and write the map to a named file, and FileDownloader fetches the audio.
 * Results come back as broadcasts to the three inner receivers registered in onCreate. These
 * receivers match each result against the filename or uri in flight, update the map and
 * rebroadcast the result under AudioCache actions. Switching cache files takes two steps:
 * requestCacheFile saves the current file, and the save receiver then loads the pending one. Every
 * status change on the map is broadcast as STATUS_CHANGE and then passed to the listener set
 * through setListener. onDestroy unregisters the receivers, starts a last save and drops the map,
 * after which the CacheSession methods return empty defaults.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.obvirel.ustadzzainabukautsar.offline.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheSession by delegating to the map in cache, so a bound client can use the service
 * itself as the cache.
 */
public class AudioCacheService extends Service implements CacheSession {

    private final Handler handler = new Handler();

    /**
     * Handles the loader's outcome for the load in flight; a broadcast whose FILENAME is not
     * loadingFilename is ignored, so a late result from an earlier request cannot replace the
     * current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.obvirel.ustadzzainabukautsar.offline.AudioCacheLoader.broadcast.LOADED".equals(act)) {
                String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    cacheFilename = filename;
                    // The loaded map replaces the current one wholesale, and cacheFilename is set
                    // only here, so a file becomes the current file only once its load has
                    // finished.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUDIO_CACHE");
                    // If this file was also waiting as the pending file, the request is already
                    // met and must not start another load when a later save ends.
                    if (filename.equals(pendingFilename))
                        pendingFilename = "";
                    /*
                     * Must be set here after audio cache is loaded to receive
                     * the status updates
                     */
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.CacheState st) {
                            // Same wrapper as in onCreate: each change becomes a STATUS_CHANGE
                            // broadcast first and then reaches the client listener, which may be
                            // null.
                            broadcastStatus(uri, st);
                            if (listener != null)
                                listener.onStatusChanged(uri, st);
                        }
                    });
                    // LOADED is announced only after the listener is attached, so a client
                    // reacting to it already gets status updates from the new map.
                    Intent out = new Intent();
                    out.setAction("com.obvirel.ustadzzainabukautsar.offline.AudioCache.broadcast.LOADED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME", filename);
                    sendBroadcast(out);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.AudioCacheLoader.broadcast.CANCELLED".equals(act)) {
                String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // A cancelled or failed load keeps the previous map and cacheFilename;
                    // clearing loadingFilename matters because startLoading refuses a filename
                    // equal to it, so without this the same file could never be requested again.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.AudioCacheLoader.broadcast.ERROR".equals(act)) {
                String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * All three saver outcomes end the save the same way: they clear the in-flight name and then
     * load the pending file if there is one, so a requested switch still goes ahead when the save
     * was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.obvirel.ustadzzainabukautsar.offline.AudioCacheSaver.broadcast.SAVED".equals(act)) {
                String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    Intent out = new Intent();
                    out.setAction("com.obvirel.ustadzzainabukautsar.offline.AudioCache.broadcast.SAVED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME", filename);
                    sendBroadcast(out);
                    saving = false;
                    savingFilename = "";
                    // Example: with a.dat loaded, requestCacheFile("b.dat") sets pendingFilename
                    // to b.dat and saves a.dat; when SAVED for a.dat arrives here, b.dat starts
                    // loading and pendingFilename is cleared, and cacheFilename becomes b.dat only
                    // when the loader later reports LOADED.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.AudioCacheSaver.broadcast.CANCELLED".equals(act)) {
                String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.AudioCacheSaver.broadcast.ERROR".equals(act)) {
                String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader progress into the map. Each branch first checks cache.contains(uri),
     * so a download for a uri absent from the current map, for example after another cache file
     * was loaded, changes nothing and is not rebroadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvirel.ustadzzainabukautsar.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    final String path = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TO_PATH");
                    Intent out;
                    // Setting the status fires the map listener, so a STATUS_CHANGE broadcast goes
                    // out before the DOWNLOADING broadcast below.
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    out = new Intent();
                    out.setAction("com.obvirel.ustadzzainabukautsar.offline.AudioCache.broadcast.DOWNLOADING");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", uri);
                    out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TO_PATH", path);
                    sendBroadcast(out);
                }
            }
            if ("com.obvirel.ustadzzainabukautsar.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    final String path = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TO_PATH");
                    // The cached flag is set before the status changes, so anything reacting to
                    // the DOWNLOADED status already finds the item cached.
                    cache.setCached(uri, true);
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay flag given to requestDownload travels through FileDownloader
                    // and back, so whoever receives DOWNLOADED knows whether autoplay was asked
                    // for.
                    final boolean autoplay = intent.getBooleanExtra(
                            "com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
                    Intent out = new Intent();
                    out.setAction("com.obvirel.ustadzzainabukautsar.offline.AudioCache.broadcast.DOWNLOADED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", uri);
                    out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TO_PATH", path);
                    out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", autoplay);
                    sendBroadcast(out);
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    // A cancelled download only changes the status; no AudioCache broadcast of its
                    // own is sent, so clients learn of it through STATUS_CHANGE.
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.obvirel.ustadzzainabukautsar.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    Intent out;
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE");
                    // With a message, the error broadcast carries that message under the FILE
                    // extra; without one, the generic error from broadcastError is sent instead.
                    if (message != null && message.length() > 0) {
                        out = new Intent();
                        out.setAction("com.obvirel.ustadzzainabukautsar.offline.AudioCache.broadcast.ERROR");
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILE", message);
                        sendBroadcast(out);
                    } else
                        broadcastError();
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loadReceiver;
    private AudioCacheSaverReceiver saveReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Backing map for every CacheSession call; each successful load replaces it and onDestroy sets
     * it to null, which is why each delegating method checks for null.
     */
    private CacheSession cache = new AudioCacheMap();
    /**
     * cacheFilename names the file the current map came from and stays empty until a load
     * succeeds; pendingFilename names a file to load once the running save of cacheFilename ends.
     */
    private String cacheFilename = "", pendingFilename = "";
    private boolean loading, saving;
    /**
     * Names of the save and the load in flight, reset to empty when each finishes; the receivers
     * act only on broadcasts whose FILENAME matches them.
     */
    private String savingFilename, loadingFilename;
    /**
     * Client listener called on every status change after it has been broadcast; may be null.
     */
    private StatusListener listener;

    /**
     * Starts AudioCacheLoader for filename and records it as the load in flight; the result
     * arrives later at AudioCacheLoaderReceiver. A repeat call for the file already loading is
     * ignored, and nothing starts once onDestroy has cleared cache.
     */
    final void startLoading(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME", filename);
            loading = true;
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra, so cache must be an
     * AudioCacheMap for the cast to succeed. A second save to the file already being saved is
     * ignored until the saver reports back.
     */
    private void startSaving(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME", filename);
            saving = true;
            savingFilename = filename;
            startService(intent);
        }
    }

    /**
     * The CacheSession methods below delegate to the map and, once onDestroy has cleared it,
     * return an empty string, CacheItem.empty(), NONE or false, or do nothing.
     */
    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final CacheItem getItem(final String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final void setCached(final String uri, boolean cached) {
        if (cache != null)
            cache.setCached(uri, cached);
    }

    /**
     * Kept in a field rather than on the map because each load replaces the map; the wrappers
     * attached in onCreate and on load read this field on every change.
     */
    @Override
    public final void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void setProgressStatus(final String uri, int progress, CacheItem.CacheState status) {
        if (cache != null)
            cache.setProgressStatus(uri, progress, status);
    }

    @Override
    public final void setStatus(final String uri, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setPath(final String uri, final String path) {
        if (cache != null)
            cache.setPath(uri, path);
    }

    /**
     * Returns true when the file is already present or a download was started, and false when
     * cache is null, uri is null or empty, or CacheSettings.isAvailable() is false. An item marked
     * cached whose file no longer exists is downloaded again rather than reported as present.
     */
    public final boolean requestDownload(final String uri, boolean overwrite, boolean autoplay) {
        if (cache != null && uri != null && uri.length() > 0) {
            // Without overwrite, a cached item whose file still exists gets status READY and an
            // ALREADY_IN_CACHE broadcast at once, and no download starts.
            if (!overwrite && cache.isCached(uri)) {
                final String path = cache.getPath(uri);
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    Intent out = new Intent();
                    out.setAction("com.obvirel.ustadzzainabukautsar.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", uri);
                    out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TO_PATH", path);
                    out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", autoplay);
                    sendBroadcast(out);
                    return true;
                }
            }
            if (CacheSettings.isAvailable()) {
                Intent intent;
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                // Make sure cache directory exists before generating the
                // path
                new File(cache.getCacheDirPath()).mkdirs();
                // A new path is generated for every download, overwrites included, and stored in
                // the item before FileDownloader starts; the downloader is given the path as read
                // back from the item.
                final String path = cache.generatePath(uri);
                cache.setPath(uri, path);
                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", uri);
                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TO_PATH", cache.getPath(uri));
                // Requests audio through the Accept header and lists text/html under the
                // unacceptable MIME types extra for FileDownloader.
                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.OVERWRITE", overwrite);
                final ArrayList<String> listUrl = new ArrayList<>();
                listUrl.add("text/html");
                intent.putStringArrayListExtra("com.obvirel.ustadzzainabukautsar.offline.extra.UNACCEPTABLE_MIME_TYPES", listUrl);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean contains(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        return cache != null ? cache.generatePath(uri) : "";
    }

    /**
     * Sends FileDownloader a CANCEL action only when the item's status is DOWNLOADING, so a QUEUED
     * item or one in any other state is left alone. The outcome returns as the downloader's
     * CANCELLED broadcast, which sets the status to CANCELLED.
     */
    public final void cancelDownload(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState s = cache.getStatus(uri);
            if (s != CacheItem.CacheState.QUEUED && s == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.obvirel.ustadzzainabukautsar.offline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is cached and CacheSettings.isAvailable() holds, before any
     * deletion has finished; the real outcome arrives later as a DELETED or ERROR broadcast from
     * the callback. A cached item whose file is already gone is just marked uncached and READY
     * with no broadcast, and an empty path changes nothing yet still returns true.
     */
    public final boolean deleteDownload(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (CacheSettings.isAvailable()) {
                if (cache.isCached(uri)) {
                    final String path = cache.getPath(uri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean done) {
                                    // The callback goes through this service's null-checked
                                    // setters rather than through cache, so the map updates are
                                    // skipped if the service was destroyed before the deletion
                                    // finished.
                                    if (done) {
                                        AudioCacheService.this.setCached(uri, false);
                                        AudioCacheService.this.setStatus(uri, CacheItem.CacheState.READY);
                                        final Intent intent = new Intent();
                                        intent.setAction("com.obvirel.ustadzzainabukautsar.offline.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI", uri);
                                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.TO_PATH", path);
                                        sendBroadcast(intent);
                                    } else {
                                        // This error carries the text in ERROR_MESSAGE and the uri
                                        // under FILE, while the download error puts its message
                                        // under FILE.
                                        final String s = getString(R.string.unable_to_delete_file, path);
                                        final Intent intent = new Intent();
                                        intent.setAction("com.obvirel.ustadzzainabukautsar.offline.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.ERROR_MESSAGE", s);
                                        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILE", uri);
                                        sendBroadcast(intent);
                                    }
                                }
                            });
                            task.execute(new String[]{path});
                        } else {
                            cache.setCached(uri, false);
                            cache.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes name the current cache file. With nothing loaded it loads name directly; with another
     * file loaded it saves that file first and leaves the load to the saver receiver; asking for
     * the file already loaded only clears any pending switch. name must not be null, and an empty
     * name is ignored.
     */
    public final void requestCacheFile(String name) {
        if (name.length() > 0) {
            if (cacheFilename == null || cacheFilename.length() == 0)
                startLoading(name);
            else if (!name.equals(cacheFilename)) {
                pendingFilename = name;
                startSaving(cacheFilename);
            } else
                pendingFilename = "";
        }
    }

    /**
     * Reports a load or save that was cancelled, naming the file.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.obvirel.ustadzzainabukautsar.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Generic error broadcast with no file detail, used when the helper service supplies no
     * message.
     */
    final void broadcastError() {
        Intent out = new Intent();
        out.setAction("com.obvirel.ustadzzainabukautsar.offline.AudioCache.broadcast.ERROR");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILE", "");
        sendBroadcast(out);
    }

    /**
     * Sends the status as the enum constant's name string together with the uri it belongs to, so
     * receivers can tell which item changed.
     */
    final void broadcastStatus(String file, CacheItem.CacheState status) {
        Intent out = new Intent();
        out.setAction("com.obvirel.ustadzzainabukautsar.offline.AudioCache.broadcast.STATUS_CHANGE");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.STATUS", status.name());
        out.putExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILE", file);
        sendBroadcast(out);
    }

    /**
     * The RECEIVER_NOT_EXPORTED flag exists only from API 33, so older versions register without a
     * flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Each bind gets a new ServiceBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind when clients bind again after all of them had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates a usable map if there is none or it is the EMPTY instance, attaches the broadcasting
     * listener, and registers each of the three receivers only if it is not already registered.
     * The in-flight load and save names are reset so that no earlier request blocks a new one.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String from, CacheItem.CacheState status) {
                broadcastStatus(from, status);
                if (listener != null)
                    listener.onStatusChanged(from, status);
            }
        });
        if (downloadReceiver == null) {
            IntentFilter f = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.obvirel.ustadzzainabukautsar.offline.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.obvirel.ustadzzainabukautsar.offline.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.obvirel.ustadzzainabukautsar.offline.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                registerAppReceiver(downloadReceiver, f);
        }
        if (saveReceiver == null) {
            final IntentFilter f = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.obvirel.ustadzzainabukautsar.offline.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.obvirel.ustadzzainabukautsar.offline.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saveReceiver = new AudioCacheSaverReceiver();
            if (saveReceiver != null) {
                registerAppReceiver(saveReceiver, f);
                saving = false;
                savingFilename = "";
            }
        }
        if (loadReceiver == null) {
            final IntentFilter f = new IntentFilter("com.obvirel.ustadzzainabukautsar.offline.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.obvirel.ustadzzainabukautsar.offline.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.obvirel.ustadzzainabukautsar.offline.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new AudioCacheLoaderReceiver();
            if (loadReceiver != null) {
                registerAppReceiver(loadReceiver, f);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Receivers are unregistered first, so this instance never handles the outcome of the last
     * save started below. savingFilename is cleared before startSaving so its duplicate check
     * cannot skip that save, and the save starts before cache is set to null because startSaving
     * does nothing without a map. If no file was ever loaded, cacheFilename is empty and nothing
     * is saved.
     */
    @Override
    public void onDestroy() {
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (saveReceiver != null) {
            unregisterReceiver(saveReceiver);
            saveReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loadReceiver != null) {
            unregisterReceiver(loadReceiver);
            loadReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        startSaving(cacheFilename);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Dispatches on the action of each start intent, and SAVE_CACHE and LOAD_CACHE fall back to a
     * default file name when none is given. START_NOT_STICKY tells Android not to recreate the
     * service after killing it unless it is started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.START")) {
            // starting the service is all that is needed
        } else if (action.equals("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.obvirel.ustadzzainabukautsar.offline_cache.dat";
            startSaving(filename);
        } else if (action.equals("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.obvirel.ustadzzainabukautsar.offline_cache.dat";
            startLoading(filename);
        } else if (action.equals("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.obvirel.ustadzzainabukautsar.offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.obvirel.ustadzzainabukautsar.offline.extra.AUTOPLAY", false);
            // The boolean result of requestDownload is dropped here, so callers using intents
            // learn the outcome only through the broadcasts.
            requestDownload(uri, overwrite, autoplay);
        } else if (action.equals("com.obvirel.ustadzzainabukautsar.offline.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.obvirel.ustadzzainabukautsar.offline.extra.FROM_URI");
            deleteDownload(uri);
        }
        return START_NOT_STICKY;
    }
}
