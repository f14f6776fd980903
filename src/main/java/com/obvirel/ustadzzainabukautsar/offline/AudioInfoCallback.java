package com.obvirel.ustadzzainabukautsar.offline;

/**
 * Fills the owner's track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class AudioInfoCallback implements TrackInfoListener {
    final Audio264987 owner;
    final AudioItem item;

    AudioInfoCallback(Audio264987 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio264987.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // With no track info, the fields are blanked so values from a previous track are not
        // shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The views are refreshed only after every field is assigned, so none shows a half-updated
        // track.
        Audio264987.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio264987.resetTrackInfoState(owner);
        owner.showDialog(2);
    }
}
