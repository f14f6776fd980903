/*
 * Shows dialog 2 with the item's title and description only. It blanks the tag and Shoutcast
 * fields and clears trackInfoTask and pendingTrackItem first.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264988ShowInfoTask implements Runnable { 
	final Audio264988 outer;
	final AudioItem item;
	
	Audio264988ShowInfoTask(Audio264988 _outer, AudioItem item) {
		this.outer = _outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
