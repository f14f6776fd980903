/*
 * Runs downloads as a started service. Each request is queued on one worker thread, which fetches
 * the URL, streams it into a ".part" file beside the target, renames it into place, and then stops
 * the service for that request's start id. A cancel request only marks its URI in a concurrent
 * set. The copy loop checks that set, deletes the partial file and broadcasts CANCELLED. Outcomes
 * go out as broadcasts limited to this app's package.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL to a file, one at a time, and reports DOWNLOADING, DOWNLOADED, CANCELLED or ERROR
 * by broadcast. A CANCEL intent is handled at once, so it reaches the download that is running.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.obvirel.ustadzzainabukautsar.offline.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    /**
     * With one thread, downloads run in arrival order and never in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The set is written on the main thread and read on the worker, so it has to be concurrent.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // A cancel is recorded at once instead of being queued, because the worker is busy with
        // the download it targets; only its stopSelfResult waits in the queue.
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelled.add(uri);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    stopSelfResult(startId);
                }
            });
        } else {
            // A fresh request clears any earlier cancel for the same URI, so it is not dropped at
            // its first chunk.
            cancelled.remove(uri);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(uri, intent);
                    // stopSelfResult stops the service only when startId is the latest start, so
                    // requests still queued keep it alive.
                    stopSelfResult(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download and drops any queued ones.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void download(String uri, Intent request) {
        String path = request.getStringExtra(EXTRA_TO_PATH);
        File target = new File(path);
        File part = new File(path + ".part");
        try {
            // Without extra.OVERWRITE, an existing file is an error and is left untouched.
            if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
                throw new IOException(target + " exists");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx passes: 206 / 100 is 2, while 404 / 100 is 4 and fails.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mime : refused) {
                    // Only the content type is lowercased, so refused prefixes must be lower case;
                    // "text/html; charset=utf-8" matches "text/html".
                    if (type.toLowerCase(java.util.Locale.ROOT).startsWith(mime)) {
                        throw new IOException("unacceptable type " + type);
                    }
                }
            }
            send(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING").putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TO_PATH, path));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // remove both tests and consumes the flag; it runs once per chunk of up to
                    // 8192 bytes, so a cancel takes effect after at most one more read.
                    if (cancelled.remove(uri)) {
                        // The stream is closed before delete so the partial file is not held open;
                        // the try's own close afterwards repeats it.
                        out.close();
                        part.delete();
                        send(new Intent(PREFIX + "FileDownloader.broadcast.CANCELLED").putExtra(EXTRA_FROM_URI, uri));
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            }
            // The target appears only once the whole body is on disk.
            if (!part.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
            send(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED").putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TO_PATH, path)
                    .putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false)));
        } catch (IOException | RuntimeException e) {
            // Drops any partial file before the error message is reported.
            part.delete();
            send(new Intent(PREFIX + "FileDownloader.broadcast.ERROR").putExtra(EXTRA_FROM_URI, uri)
                    .putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    private void send(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
