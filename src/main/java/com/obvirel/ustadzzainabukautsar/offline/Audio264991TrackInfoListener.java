package com.obvirel.ustadzzainabukautsar.offline;

/** Shows the track info dialog once the track info has been loaded */
final class Audio264991TrackInfoListener implements TrackInfoListener {

    Audio264991TrackInfoListener(Audio264991 audio, AudioItem audioitem) {
        this.owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Without track info, the artist, album and year are set to empty strings so that values
        // from a previously shown track do not show up.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
    final com.obvirel.ustadzzainabukautsar.offline.Audio264991 owner;
    final AudioItem item;

}
