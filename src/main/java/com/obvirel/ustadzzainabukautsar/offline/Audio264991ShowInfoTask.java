/*
 * Runnable that fills the owner's track-info fields from the item alone, with artist, album, year
 * and Shoutcast set to empty, resets the scroll to the top and shows dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

/** Shows the track info dialog using only the item's own details */
final class Audio264991ShowInfoTask implements Runnable {

    Audio264991ShowInfoTask(com.obvirel.ustadzzainabukautsar.offline.Audio264991 audio, AudioItem audioitem) {
        this.owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Removing dialog 3 and clearing trackInfoTask and gettingTrackInfoItem come before the
        // fields are filled and the dialog is shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
    final com.obvirel.ustadzzainabukautsar.offline.Audio264991 owner;
    final AudioItem item;


}
