/*
 * Runnable that shows dialog 2 for an item without tag data. The title and description come from
 * the item, and the other fields are set to empty strings.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264994ShowInfoTask implements Runnable
{
    final Audio264994 owner;
    final AudioItem item;
    
    Audio264994ShowInfoTask(final Audio264994 audio, final AudioItem item) {
        super();
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed, and trackInfoTask and pendingTrack are cleared, before the fields
        // are written.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
