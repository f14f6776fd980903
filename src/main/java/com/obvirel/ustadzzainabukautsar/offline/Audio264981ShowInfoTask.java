/*
 * Shows dialog 2 for an item using only its own title and description. The tag fields and the
 * Shoutcast field are reset to empty strings.
 */
package com.obvirel.ustadzzainabukautsar.offline;

//handle request to show track info
final class Audio264981ShowInfoTask implements Runnable {

	final com.obvirel.ustadzzainabukautsar.offline.Audio264981 owner;
	final AudioItem item;

	Audio264981ShowInfoTask(final com.obvirel.ustadzzainabukautsar.offline.Audio264981 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// The owner's metadataTask and trackInfoItem are cleared, and dialog 3 is removed, before
		// the new values are written.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
