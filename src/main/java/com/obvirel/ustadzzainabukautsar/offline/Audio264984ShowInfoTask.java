/*
 * Runnable that shows dialog 2 for one item without looked-up tags, after closing dialog 3 and
 * clearing the owner's lookup task and pending info.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264984ShowInfoTask implements Runnable {
	
	final Audio264984 activity;
	final AudioItem item;
	
	Audio264984ShowInfoTask(final Audio264984 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		// Both are cleared so the owner holds neither once this display path runs.
		activity.trackInfoTask = null;
		activity.pendingTrackInfo = null;
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Scroll resets to 0 so the dialog starts at the top.
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
