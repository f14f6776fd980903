package com.obvirel.ustadzzainabukautsar.offline;

/** How the service plays a track; the screens send its ordinal as extra.PLAYER_TYPE. */
public enum PlayerType {
    STREAM
}
