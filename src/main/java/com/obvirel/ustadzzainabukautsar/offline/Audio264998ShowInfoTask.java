/*
 * Runnable that opens an Audio264998 screen's info dialog for an item with no tags read. It drops
 * the stored lookup and pending item, sets the title and description, blanks the other fields,
 * resets the scroll and shows dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264998ShowInfoTask implements Runnable {
    final Audio264998 owner;
    final AudioItem item;

    Audio264998ShowInfoTask(Audio264998 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The task and pending item are cleared here because this lookup ends now.
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The info view starts at the top for each track shown.
        this.owner.scrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
