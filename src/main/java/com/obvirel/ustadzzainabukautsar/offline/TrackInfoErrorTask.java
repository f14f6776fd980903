/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio264972 owner;

    TrackInfoErrorTask(Audio264972 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
