/*
 * Passes a status-page result to the activity's showTrackInfo. For the unreachable and
 * not-a-status-page codes, it keeps the first error argument as lastErrorHtml.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class OnlineMetadataCallback
implements OnlineMetadataTask.LoadListener {
    final AudioItem item;
    final Audio264971 outer;

    OnlineMetadataCallback(Audio264971 activity, AudioItem item) {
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
        // Reached by falling through from case -3 or -1; code -2, a cancel, returns early.
        this.outer.lastErrorHtml = errormsg;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        this.outer.showTrackInfo(this.item, result);
    }
}
