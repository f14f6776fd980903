/*
 * Ends a track info lookup on the owner. It drops dialog 3, clears the lookup task and its pending
 * item, and fills the display fields from the item alone before opening dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

/**
 * Fallback that opens dialog 2 with only the item's title and description, leaving all fetched
 * fields blank.
 */
final class Audio264996ShowInfoTask implements Runnable {
	final Audio264996 activity;
	final AudioItem item;
	
	Audio264996ShowInfoTask(Audio264996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		// The scroll position resets so the new text starts at the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);	
	}
}
