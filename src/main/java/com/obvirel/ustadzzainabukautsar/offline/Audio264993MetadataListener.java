/*
 * Passes a metadata lookup result for one item to the activity's showTrackInfo.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264993MetadataListener implements OnlineMetadataTask.LoadListener {
    Audio264993MetadataListener(Audio264993 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult trackinfo2) {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; any other code is dropped and nothing
        // is shown.
        switch (errorCode) {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;

        default:
            break;
        }
    }

    private final Audio264993 activity;
    private final AudioItem item;
}
