/*
 * Passes the outcome of a metadata load for one AudioItem to the owner: a result goes to
 * showTrackInfo, while an error can only update lastStatusHtml.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class AudioTrackListener implements OnlineMetadataTask.LoadListener {
    final Audio264987 owner;
    final AudioItem item;

    AudioTrackListener(Audio264987 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                // only these error codes keep the message
                owner.lastStatusHtml = error;
                break;
            // Any other code, such as -2, is ignored and lastStatusHtml keeps its previous value.
            default:
                break;
        }
    }
}
