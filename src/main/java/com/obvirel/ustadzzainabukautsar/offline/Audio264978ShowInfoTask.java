/*
 * Runnable that shows the owner's dialog 2 for one item without a tag lookup. It replaces dialog 3
 * and drops the owner's lookup task and pending item first.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264978ShowInfoTask
  implements Runnable
{
  final Audio264978 activity;
  final AudioItem audioItem;
  
  Audio264978ShowInfoTask(Audio264978 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Shows dialog 2 with only the title and description from audioItem. Every other field is
    // cleared.
    activity.removeDialog(3);
    // Both references are cleared so the owner keeps neither the task nor the item once the dialog
    // opens.
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    // Scroll goes back to 0 so the new content is shown from the top.
    activity.trackInfoScrollY = 0;
    // The flag is set before showDialog(2), so it already holds when that call runs.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
