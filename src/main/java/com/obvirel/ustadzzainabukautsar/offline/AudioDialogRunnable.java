/*
 * Fills the owner's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast set to empty strings, then removes dialog 3 and shows dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class AudioDialogRunnable implements Runnable {
    final Audio264987 owner;
    final AudioItem item;

    AudioDialogRunnable(Audio264987 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Starts the shown info at the top rather than at any earlier scroll position.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
