/*
 * Runnable that tells the user a track info fetch failed: it closes the owning screen's dialog 3,
 * then shows a long toast.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264969ErrorTask implements Runnable {
    final Audio264969 owner;

    Audio264969ErrorTask(Audio264969 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
