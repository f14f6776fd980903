package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264984$18 implements Runnable {
	
	final Audio264984 activity;
	final AudioItem item;
	
	Audio264984$18(final Audio264984 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		Audio264984.clearTrackInfoState(activity);
		// Listeners are notified before the new fields are set, unlike the loaded path.
		Audio264984.notifyTrackInfoChanged(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio264984.updateTrackInfoViews(activity);
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
