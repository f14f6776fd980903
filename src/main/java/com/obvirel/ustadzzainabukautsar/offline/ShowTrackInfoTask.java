/*
 * Fills the activity's track-info fields from the item's title and description only, blanks the
 * other fields, clears the pending info request, then removes dialog 3 and shows dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class ShowTrackInfoTask implements Runnable {
    final Audio264990 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio264990 a, AudioItem i)
    { audio = a; item = i; }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
