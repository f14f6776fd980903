/*
 * Removes dialog 3 from the given Audio264987 owner, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio264987 owner;

    TrackInfoErrorRunnable(Audio264987 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
