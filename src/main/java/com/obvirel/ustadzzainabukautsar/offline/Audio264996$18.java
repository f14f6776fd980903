package com.obvirel.ustadzzainabukautsar.offline;

/**
 * Fallback that opens dialog 2 with only the item's title and description, leaving all fetched
 * fields blank.
 */
final class Audio264996$18 implements Runnable {
	final Audio264996 activity;
	final AudioItem item;
	
	Audio264996$18(Audio264996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio264996.access$5100( this.activity );
		Audio264996.access$5300( this.activity );
		this.activity.trackTitle = item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = item.description;
		Audio264996.access$4900( this.activity );
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);	
	}
}
