/*
 * Runnable that reports a failed track info fetch on the owning screen by closing its dialog 3 and
 * then showing a long toast.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264976ErrorTask
implements Runnable {
    final Audio264976 audio;

    Audio264976ErrorTask(Audio264976 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
