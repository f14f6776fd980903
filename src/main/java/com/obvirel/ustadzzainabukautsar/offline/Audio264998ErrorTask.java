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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
