/*
 * Receives a track-info lookup result for one item, copies it into the activity's track-info
 * fields and opens dialog 2 in place of dialog 3.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264993TrackInfoListener implements TrackInfoListener {
    Audio264993TrackInfoListener(Audio264993 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.trackInfoPendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year instead of
        // values from the lookup.
        if (trackinfo == null) {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        } else {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll position resets to 0 for each newly shown item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final AudioItem item;
    private final Audio264993 activity;
}
