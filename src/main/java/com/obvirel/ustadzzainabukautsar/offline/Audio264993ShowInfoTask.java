/*
 * Runnable that shows track info for one item using only its own title and description, blanking
 * every other field.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264993ShowInfoTask implements Runnable {
    Audio264993ShowInfoTask(Audio264993 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clears the pending lookup fields before dialog 2 opens; artist, album, year and
        // shoutcast get empty strings rather than null.
        activity.trackInfoLoader = null;
        activity.trackInfoPendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final AudioItem item;
    private final Audio264993 activity;
}
