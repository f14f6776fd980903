/*
 * Closes dialog 3, clears the owner's pending track-info request and shows dialog 2 with only the
 * item's title and description, leaving the other track fields blank and the scroll at the top.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class TrackInfoFallbackTask implements Runnable {
  final Audio264986 owner;
  final AudioItem item;

  TrackInfoFallbackTask(Audio264986 audioUstadz, AudioItem item) {
    this.owner = audioUstadz;
    this.item = item;
  }

  @Override public final void run() {
    owner.removeDialog(3);

    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;

    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
