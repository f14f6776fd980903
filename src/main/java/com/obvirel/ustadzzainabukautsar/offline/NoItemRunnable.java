/*
 * Dismisses dialog 3 on the given activity, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class NoItemRunnable
implements Runnable {
    final Audio264971 outer;

    NoItemRunnable(Audio264971 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
