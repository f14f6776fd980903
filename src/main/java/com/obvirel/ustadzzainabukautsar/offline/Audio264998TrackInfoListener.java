package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264998TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Audio264998 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio264998TrackInfoListener(Audio264998 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null result leaves artist, album and year as empty strings instead of null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared; the rest comes from the tapped item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.scrollY = 0;
        this.this$0.showingTrackInfo = true;
        // Views are refreshed only after every field is set.
        this.this$0.showDialog(2);
    }
}
