package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

/** Tells the user that the track info could not be loaded */
final class Audio264991ErrorTask implements Runnable {

    Audio264991ErrorTask(Audio264991 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast is shown, whether or not anything was loaded.
        owner.removeDialog(3);
        Toast.makeText(
                owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final com.obvirel.ustadzzainabukautsar.offline.Audio264991 owner;
    

}
