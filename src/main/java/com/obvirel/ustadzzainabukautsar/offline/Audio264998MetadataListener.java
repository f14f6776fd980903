/*
 * Links an OnlineMetadataTask for one item back to its owner. A loaded result goes to
 * showTrackInfo with that item, and two failure codes leave their text in lastBad7Html.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264998MetadataListener implements OnlineMetadataTask.LoadListener {
    final Audio264998 owner;
    final AudioItem item;

    Audio264998MetadataListener(Audio264998 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        // The item captured at construction is passed along with the result.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String status, int rc) {
        // Only codes -3 and -1 keep the status text; other codes are dropped without any effect.
        switch (rc) {
            case -3:
            case -1:
                this.owner.lastBad7Html = status;
                break;
        }
    }
}
