/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264994ErrorTask implements Runnable
{
    final Audio264994 owner;
    
    Audio264994ErrorTask(final Audio264994 audio) {
        super();
        this.owner = audio;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
