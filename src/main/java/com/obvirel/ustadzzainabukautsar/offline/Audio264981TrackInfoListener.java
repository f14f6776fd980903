/*
 * Receives the track info for one item. It removes dialog 3, clears the owner's metadataTask and
 * trackInfoItem, fills the owner's track-info fields, resets the scroll to 0 and shows dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

//implement callback for track info results
final class Audio264981TrackInfoListener implements TrackInfoListener {

	final com.obvirel.ustadzzainabukautsar.offline.Audio264981 owner;
	final AudioItem item;

	Audio264981TrackInfoListener(final com.obvirel.ustadzzainabukautsar.offline.Audio264981 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so stale values from an earlier track never
		// reach the dialog.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
