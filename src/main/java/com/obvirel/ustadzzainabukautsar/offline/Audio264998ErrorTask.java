/*
 * Ends a failed track info lookup by removing dialog 3 and showing a long toast; no track fields
 * are touched.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264998ErrorTask implements Runnable {
    final Audio264998 owner;

    Audio264998ErrorTask(Audio264998 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
