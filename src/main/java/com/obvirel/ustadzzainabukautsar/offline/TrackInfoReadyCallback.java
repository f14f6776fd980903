/*
 * Fills the activity's track-info fields when track info arrives: title and description come from
 * the item, and artist, album and year come from the result, or stay blank when it is null. It
 * then clears the pending request and replaces dialog 3 with dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class TrackInfoReadyCallback implements TrackInfoListener {
    final Audio264990 audio;
    final AudioItem item;

    TrackInfoReadyCallback(Audio264990 a, AudioItem i)
    { audio = a; item = i; }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
