/*
 * Applies a track-info result for one item to the outer screen's fields and shows dialog 2,
 * removing dialog 3 and clearing the task and pending item beforehand.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264988TrackInfoListener implements TrackInfoListener { 
	final Audio264988 outer;
	final AudioItem item;
	
	Audio264988TrackInfoListener(Audio264988 _outer, AudioItem item) {
		this.outer = _outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		// A null result yields empty artist, album and year instead of leftover values.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
