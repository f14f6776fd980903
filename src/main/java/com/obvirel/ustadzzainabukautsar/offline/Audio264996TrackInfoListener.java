/*
 * Handles a track-info result for one item. It removes dialog 3, clears the activity's
 * metadataTask and trackInfoItem, fills the track-info fields from the item and the result, and
 * shows dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264996TrackInfoListener implements TrackInfoListener {
	final Audio264996 activity;
	final AudioItem item;
	
	Audio264996TrackInfoListener(Audio264996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = item.title;
		// With a null info the tag fields are set to empty strings, so no earlier track's artist,
		// album or year shows up.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
