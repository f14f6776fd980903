package com.obvirel.ustadzzainabukautsar.offline;

/** Told each time a cached track's state changes. */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
