/*
 * Keeps one cache record per URI. A record is created on the first write, and a read for an
 * unknown URI gets CacheItem.empty() without that URI being stored. Only real status changes reach
 * the one registered listener. The map also derives each URI's cache path, and it flattens to a
 * Parcel so the cache services can pass it in intents; the listener is not carried across.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/** The cache as a map from track URI to CacheItem; it travels in intents between the cache services. */
public class AudioCacheMap implements CacheSession, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The insertion order is kept, so saving and parceling write entries in the order their URIs
     * first appeared; AudioCacheSaver reads this field directly.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener listener;

    /**
     * Every setter goes through this get-or-create step, so writing any field for a new URI adds
     * its entry.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** The app's own folder on external storage, which needs no permission. */
    @Override
    public String getCacheDirPath() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.obvirel.ustadzzainabukautsar.offline/cache/audio";
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Reads never add entries, so contains stays false for a URI that has only been queried.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = item(uri);
        // Setting the same state again does nothing, so the listener hears about each change once.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /** The URI's last segment, after a hash of the whole URI so that equal names don't collide. */
    @Override
    public String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // The hash is padded to eight hex digits, and any character other than a letter, digit,
        // dot, underscore or hyphen becomes an underscore. A URI ending in "a b.mp3" gives the
        // hash followed by _a_b.mp3; with no last segment, only the hash remains.
        return String.format("%08x", uri.hashCode()) + (name != null ? "_" + name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
    }

    @Override
    public String generatePath(String uri) {
        return getCacheDirPath() + "/" + getFileName(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The layout is a count, then for each entry: URI, cached as 1 or 0, state name, path and
        // progress. CREATOR must read these in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            out.writeInt(entry.getValue().cached ? 1 : 0);
            out.writeString(entry.getValue().state.name());
            out.writeString(entry.getValue().path);
            out.writeInt(entry.getValue().progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                // Fields are set directly on the records rather than through setStatus, so no
                // status events fire while the map is rebuilt.
                CacheItem item = map.item(in.readString());
                item.cached = in.readInt() == 1;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
