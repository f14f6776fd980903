/*
 * Fills the owning screen's shared track-info fields for one audio item when a track-info lookup
 * reports back, then shows dialog 2 built from them. Title and description always come from the
 * item itself, while artist, album and year come from the result.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264966TrackInfoListener implements TrackInfoListener {
    final Audio264966 owner;
    final AudioItem item;

    Audio264966TrackInfoListener(Audio264966 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.infoLoadTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog: empty strings overwrite whatever an earlier track
        // left in the owner's artist, album and year fields.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All trackInfo fields are assigned before showDialog(2) runs; new content starts at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
