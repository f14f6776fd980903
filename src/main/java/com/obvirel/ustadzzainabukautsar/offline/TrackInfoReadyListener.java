package com.obvirel.ustadzzainabukautsar.offline;

final class TrackInfoReadyListener
implements TrackInfoListener {
    final AudioItem item;
    final Audio264971 outer;

    TrackInfoReadyListener(Audio264971 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.outer.removeDialog(3);
        Audio264971.stopTrackInfoLookup(this.outer);
        this.outer.infoTitle = this.item.title;
        // Without track info, artist, album and year are blanked, so values from an earlier track
        // do not show.
        if (ti != null) {
            this.outer.infoArtist = ti.artist;
            this.outer.infoAlbum = ti.album;
            this.outer.infoYear = ti.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        // Fields are pushed before dialog 2 is shown, so it opens with this track's details.
        Audio264971.updateTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        Audio264971.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
