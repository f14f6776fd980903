/*
 * Runnable that reports a failed track info fetch: it closes the owning screen's dialog 3 and
 * shows a long toast.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264990ErrorTask implements Runnable {
    final Audio264990 audio;

    Audio264990ErrorTask(Audio264990 a)
    { audio = a; }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
