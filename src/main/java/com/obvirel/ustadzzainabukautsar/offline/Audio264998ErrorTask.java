package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264998ErrorTask implements Runnable {
    final /* synthetic */ Audio264998 this$0;

    Audio264998ErrorTask(Audio264998 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
