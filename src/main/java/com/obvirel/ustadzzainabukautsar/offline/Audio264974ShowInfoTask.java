package com.obvirel.ustadzzainabukautsar.offline;

/**
 * Runnable showing track info dialog without tag information
 */
final class Audio264974ShowInfoTask implements Runnable
{

	final Audio264974 this$0;
	final AudioItem   val$item;

	Audio264974ShowInfoTask(Audio264974 audio264974, AudioItem audioitem) {
		this$0 = audio264974;
		val$item = audioitem;
	} //Audio264974ShowInfoTask

	@Override
	public final void run()
	{
		// Closes dialog 3 before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		// Runs before the fields are set and before showingTrackInfo becomes true.
		this$0.trackInfoTitle   = val$item.title;
		// No tag data is available here, so these fields are cleared.
		this$0.trackInfoArtist  = "";
		this$0.trackInfoAlbum   = "";
		this$0.trackInfoYear    = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	} //run
} //Audio264974ShowInfoTask
