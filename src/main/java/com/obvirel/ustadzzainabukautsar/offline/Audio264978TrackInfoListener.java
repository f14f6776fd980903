/*
 * Completes a track-info lookup for one audio item. It clears the activity's trackInfoTask and
 * pendingTrackItem, writes the item's title and description and the result's tags into the
 * activity's fields, and shows dialog 2 after removing dialog 3.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264978TrackInfoListener
  implements TrackInfoListener
{
  final Audio264978 activity;
  final AudioItem audioItem;
  
  Audio264978TrackInfoListener(Audio264978 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = audioItem.title;
    // On a null result the tag fields become empty strings, so a previous track's artist, album or
    // year is not shown.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
