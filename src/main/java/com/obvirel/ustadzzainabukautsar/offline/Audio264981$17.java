package com.obvirel.ustadzzainabukautsar.offline;

//implement callback for track info results
final class Audio264981$17 implements TrackInfoListener {

	final com.obvirel.ustadzzainabukautsar.offline.Audio264981 owner;
	final AudioItem item;

	Audio264981$17(final com.obvirel.ustadzzainabukautsar.offline.Audio264981 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null info blanks artist, album and year so the dialog never shows the previous track's
	 * values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.prepareTrackInfo();
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showHideShowTrackInfoButton();
		owner.showingTrackInfo = true;
		owner.updateControls();
		owner.showDialog(2);
	}
}
