package com.obvirel.ustadzzainabukautsar.offline;

/** What the cache knows of one track: its file, whether it is there, its state and resume position. */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
