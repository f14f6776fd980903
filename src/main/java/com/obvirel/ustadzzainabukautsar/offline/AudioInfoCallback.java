/*
 * Takes a track-info lookup result for one AudioItem and copies it, with the item's title and
 * description, into the owner's fields before removing dialog 3 and showing dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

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
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null result gives empty strings for artist, album and year, never null, matching what
        // AudioDialogRunnable sets.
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

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
