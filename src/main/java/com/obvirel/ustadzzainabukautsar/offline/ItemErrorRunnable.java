package com.obvirel.ustadzzainabukautsar.offline;

final class ItemErrorRunnable
implements Runnable {
    final AudioItem item;
    final Audio264971 outer;

    ItemErrorRunnable(Audio264971 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        // Only title and description are known here. The other fields are blanked so no earlier track's
        // details remain when dialog 2 opens.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
