package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264998ShowInfoTask implements Runnable {
    final /* synthetic */ Audio264998 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio264998ShowInfoTask(Audio264998 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with the other fields blank.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        // Empty strings, not null, as in the null-result case of the listener.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.scrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
