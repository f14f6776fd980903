/*
 * Callback that gets an item's file tags for an Audio264971 screen. It closes dialog 3 and clears
 * the stored lookup task and pending item. It takes the title and description from the item and
 * the artist, album and year from the tags, then resets the scroll and opens dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class TrackInfoCallback
implements TrackInfoListener {
    final AudioItem item;
    final Audio264971 outer;

    TrackInfoCallback(Audio264971 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // When ti is null the tags could not be read, so the three fields are blanked rather than
        // left from the previous track.
        if (ti != null) {
            this.outer.trackInfoArtist = ti.artist;
            this.outer.trackInfoAlbum = ti.album;
            this.outer.trackInfoYear = ti.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked here, because file tags never carry it.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) so that the dialog finds the track info ready.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
