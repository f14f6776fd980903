/*
 * Runnable that shows dialog 2 from the item's title and description alone. Artist, album, year
 * and the Shoutcast field are blanked, so no earlier track's values remain.
 */
package com.obvirel.ustadzzainabukautsar.offline;

/**
 * Runnable showing track info dialog without tag information
 */
final class Audio264974ShowInfoTask implements Runnable
{

	final Audio264974 owner;
	final AudioItem   item;

	Audio264974ShowInfoTask(Audio264974 audio264974, AudioItem audioitem) {
		owner = audio264974;
		item = audioitem;
	} //Audio264974ShowInfoTask

	@Override
	public final void run()
	{
		// Dialog 3 is removed, and the owner's task and pending item are cleared, before any field
		// is filled.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle   = item.title;
		owner.trackInfoArtist  = "";
		owner.trackInfoAlbum   = "";
		owner.trackInfoYear    = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	} //run
} //Audio264974ShowInfoTask
