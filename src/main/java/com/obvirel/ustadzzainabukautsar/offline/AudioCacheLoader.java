/*
 * Runs on the IntentService worker thread. It reads the named private file as UTF-8 JSON and
 * rebuilds an AudioCacheMap entry by entry, then broadcasts LOADED with the map or ERROR without
 * it. Every reply carries the file name back, so a receiver can tell which load finished.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/** Reads a cache file, as AudioCacheSaver writes it, and hands the map back by broadcast. */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.obvirel.ustadzzainabukautsar.offline.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // The reply starts as ERROR and becomes LOADED only after every entry has been parsed, so
        // a half-read file is never reported as loaded.
        Intent out = new Intent(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        try {
            AudioCacheMap map = new AudioCacheMap();
            try (InputStream in = openFileInput(filename)) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                    String uri = uris.next();
                    JSONObject entry = json.getJSONObject(uri);
                    map.setCached(uri, entry.getBoolean("cached"));
                    // An unknown state name makes valueOf throw IllegalArgumentException, which is
                    // caught below and reported as an error.
                    map.setProgressStatus(uri, entry.getInt("progress"), CacheItem.CacheState.valueOf(entry.getString("state")));
                    map.setPath(uri, entry.getString("path"));
                }
            } catch (FileNotFoundException e) {
                // No cache saved yet: start with an empty one.
            }
            // A missing file still reaches this line, so it yields LOADED with an empty map.
            out = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED").putExtra(PREFIX + "extra.AUDIO_CACHE", map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        sendBroadcast(out.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra(PREFIX + "extra.FILENAME", filename));
    }
}
