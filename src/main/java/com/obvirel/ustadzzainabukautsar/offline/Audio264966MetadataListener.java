/*
 * Callback for one metadata lookup that is bound to one item. A loaded result goes to the owner's
 * showTrackInfo, and an error can only record its text on the owner.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264966MetadataListener implements OnlineMetadataTask.LoadListener {
    final Audio264966 owner;
    final AudioItem item;

    Audio264966MetadataListener(Audio264966 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        // The item fixed at construction is passed along, so each result stays paired with the
        // item it was created for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int stringId) {
        // Only codes -3 and -1 keep the returned text, in lastBadHtml. Any other code is ignored.
        switch (stringId) {
            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
