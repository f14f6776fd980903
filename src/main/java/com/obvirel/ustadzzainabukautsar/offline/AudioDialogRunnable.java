package com.obvirel.ustadzzainabukautsar.offline;

/**
 * Same display as AudioInfoCallback without fetched metadata: only the item's title and
 * description are filled in.
 */
final class AudioDialogRunnable implements Runnable {
    final Audio264987 owner;
    final AudioItem item;

    AudioDialogRunnable(Audio264987 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        owner.removeDialog(3);
        Audio264987.clearTrackInfo(owner);
        Audio264987.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio264987.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
