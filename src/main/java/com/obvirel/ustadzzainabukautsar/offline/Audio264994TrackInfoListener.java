/*
 * Finishes a track-info lookup for one item. It removes dialog 3, clears the owner's trackInfoTask
 * and pendingTrack, copies the item's title and description and the result's artist, album and
 * year into the owner, and shows dialog 2 scrolled to the top.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264994TrackInfoListener implements TrackInfoListener
{
    final Audio264994 owner;
    final AudioItem item;
    
    Audio264994TrackInfoListener(final Audio264994 audio, final AudioItem item) {
        super();
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo still shows the dialog, but with empty tag fields instead of values
        // left from an earlier track.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always emptied here, whatever the result holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
