package com.obvirel.ustadzzainabukautsar.offline;

final class TrackLoadListener
implements OnlineMetadataTask.LoadListener {
    final AudioItem item;
    final Audio264971 outer;

    TrackLoadListener(Audio264971 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onError(String errormsg, int errorcode) {
        // Only error codes -3 and -1 record the message on the activity; every other code is
        // ignored.
        switch (errorcode) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.outer.lastErrorMessage = errormsg;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        Audio264971.handleMetadataResult(this.outer, this.item, result);
    }
}
