package com.obvirel.ustadzzainabukautsar.offline;

/** A cache of downloaded tracks, keyed by each track's URI. */
public interface CacheSession {
    /** Named apart from Context.getCacheDir(), which AudioCacheService inherits. */
    String getCacheDirPath();

    CacheItem getItem(String uri);

    void setCached(String uri, boolean cached);

    void setListener(StatusListener listener);

    /** Stores the track's resume position. */
    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    String generatePath(String uri);
}
