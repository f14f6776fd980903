/*
 * Turns a finished track-info lookup into dialog 2 on the activity. It first removes dialog 3 and
 * clears trackInfoTask and pendingTrackInfo, then fills the shared fields from the item and the
 * result.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264984TrackInfoListener implements TrackInfoListener {
	
	final Audio264984 activity;
	final AudioItem item;
	
	Audio264984TrackInfoListener(final Audio264984 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(final TrackInfo audio) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfo = null;
		
		activity.trackInfoTitle = item.title;
		// If no result arrived, empty strings replace the tag fields, while title and description
		// still come from the item.
		if (audio != null) {
			activity.trackInfoArtist = audio.artist;
			activity.trackInfoAlbum = audio.album;
			activity.trackInfoYear = audio.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		
		
		activity.showDialog(2);
	}
}
