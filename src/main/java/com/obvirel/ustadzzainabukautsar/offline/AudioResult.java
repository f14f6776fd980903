package com.obvirel.ustadzzainabukautsar.offline;

/** A live stream's Shoutcast status: its /7.html values. */
public class AudioResult {
    private static final AudioResult EMPTY = new AudioResult();

    /** Non-zero while the stream is on the air. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The shared "no info" result, compared by identity. */
    public static AudioResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
