package com.obvirel.ustadzzainabukautsar.offline;

final class ShowTrackInfoRunnable
implements Runnable {
    final AudioItem item;
    final Audio264971 outer;

    ShowTrackInfoRunnable(Audio264971 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio264971.stopTrackInfoLookup(this.outer);
        Audio264971.prepareTrackInfoDialog(this.outer);
        // Only title and path are known here. The other fields are blanked so no earlier track's
        // details remain when dialog 2 opens.
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        Audio264971.updateTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
