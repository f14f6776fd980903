/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264993ErrorTask implements Runnable {
    Audio264993ErrorTask(Audio264993 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio264993 activity;
}
