package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264996$17 implements TrackInfoListener {
	final Audio264996 activity;
	final AudioItem item;
	
	Audio264996$17(Audio264996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		Audio264996.access$5100( this.activity );
		this.activity.trackTitle = item.title;
		// Missing info gives empty artist, album and year rather than null.
		if (info != null) {
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		// Shoutcast is always cleared here, and the description comes from the item, not from the
		// fetched info.
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = item.description;
		Audio264996.access$4900( this.activity );
		this.activity.showingTrackInfo = true;
		Audio264996.access$5300( this.activity );
		this.activity.showDialog(2);
	}
}
