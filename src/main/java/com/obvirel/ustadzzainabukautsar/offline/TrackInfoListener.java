package com.obvirel.ustadzzainabukautsar.offline;

/** Told a file's tags, or null when they could not be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
