package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

/**
 * Ends a failed lookup by closing dialog 3 and telling the user.
 */
final class NoItemRunnable
implements Runnable {
    final Audio264971 outer;

    NoItemRunnable(Audio264971 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
