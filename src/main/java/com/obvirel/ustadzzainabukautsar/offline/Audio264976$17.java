package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264976$17
implements TrackInfoListener {
    final Audio264976 audio;
    final AudioItem item;

    Audio264976$17(Audio264976 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio264976.hideRefreshSpinner(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio264976.refreshList(this.audio);
        this.audio.showingTrackInfo = true;
        Audio264976.updatePlayPauseVisibility(this.audio);
        this.audio.showDialog(2);
    }
}
