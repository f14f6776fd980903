/*
 * Reads the player type from the default shared preferences, STREAM when unset; a stored name
 * matching no constant makes valueOf throw.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
