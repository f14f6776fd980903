/*
 * Turns the AudioCacheMap passed as a Parcelable extra into one JSON object keyed by URI. Each
 * entry holds cached, state, path and progress, the same keys AudioCacheLoader reads. The service
 * then broadcasts SAVED or ERROR with the file name, within this app only.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Writes the cache map to a file in the app's private storage, as JSON, and says so by broadcast. */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.obvirel.ustadzzainabukautsar.offline.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        // Stays ERROR unless the whole JSON text is written without an exception.
        String result = PREFIX + "AudioCacheSaver.broadcast.ERROR";
        // MODE_PRIVATE replaces any earlier file of the same name rather than appending to it.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                // The state is stored by its enum name, so renaming a CacheState constant stops
                // older files from loading.
                json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("state", item.state.name())
                        .put("path", item.path).put("progress", item.progress));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            result = PREFIX + "AudioCacheSaver.broadcast.SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra(PREFIX + "extra.FILENAME", filename));
    }
}
