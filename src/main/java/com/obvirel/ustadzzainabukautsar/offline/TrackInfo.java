package com.obvirel.ustadzzainabukautsar.offline;

/** The tags read from a track's file. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
