/*
 * When track info arrives, closes dialog 3 and clears the owner's pending task and item. It then
 * fills the owner's track fields from the item and the result, and opens dialog 2 to show them.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class TrackInfoReadyListener implements TrackInfoListener {
  final Audio264986 owner;
  final AudioItem item;

  TrackInfoReadyListener(Audio264986 audioUstadz, AudioItem item) {
    this.owner = audioUstadz;
    this.item = item;
  }

  @Override public final void onTrackInfo(TrackInfo track_info) {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
    owner.trackTitle = item.title;

    // A null result blanks artist, album and year rather than leaving values from an earlier
    // track.
    if(track_info != null) {
      owner.trackArtist = track_info.artist;
      owner.trackAlbum = track_info.album;
      owner.trackYear = track_info.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }

    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
