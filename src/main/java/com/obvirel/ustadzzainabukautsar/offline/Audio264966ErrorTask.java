/*
 * Runnable that tells the user a track info fetch failed: it closes the owning screen's dialog 3,
 * then shows a long toast.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264966ErrorTask implements Runnable {
    final Audio264966 owner;

    Audio264966ErrorTask(Audio264966 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
