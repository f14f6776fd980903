/*
 * Hands the result of an online metadata lookup for one AudioItem back to Audio264986: success
 * shows the track info, error codes -3 and -1 keep the returned HTML in lastBadHtml, and other
 * codes are dropped.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class AudioTrackCallback implements OnlineMetadataTask.LoadListener {
  final Audio264986 owner;
  final AudioItem item;

  AudioTrackCallback(Audio264986 audioUstadz, AudioItem item) {
    this.owner = audioUstadz;
    this.item = item;
  }

  @Override public final void onLoaded(AudioResult retrieved_track_info) {
    owner.showTrackInfo(item, retrieved_track_info);
  }

  @Override public final void onError(String html, int error_code) {
    switch(error_code) {
      case -3:
      case -1:
        owner.lastBadHtml = html;
        break;
      default:
        break;
    }
  }
}
