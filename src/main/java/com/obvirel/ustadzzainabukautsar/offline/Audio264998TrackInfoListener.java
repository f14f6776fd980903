/*
 * Callback that gets an item's file tags for an Audio264998 screen. It closes dialog 3 and clears
 * the stored lookup task and pending item. It fills the title and description from the item and
 * the artist, album and year from the tags, then resets the scroll and shows dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264998TrackInfoListener implements TrackInfoListener {
    final Audio264998 owner;
    final AudioItem item;

    Audio264998TrackInfoListener(Audio264998 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // When info is null the tags could not be read, and the three fields are blanked so no
        // earlier track's tags are shown.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked, since a file's tags never fill it.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Each newly shown track starts scrolled to the top.
        this.owner.scrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
