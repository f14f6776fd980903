/*
 * Runnable that opens dialog 2 for an item without fetched track info, taking the title and
 * description from the item and setting artist, album, year and shoutcast to empty strings.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class TrackInfoFallback implements Runnable {
	final Audio264972 owner;
	final AudioItem item;

	TrackInfoFallback(Audio264972 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio264972.access$5100(owner);
		Audio264972.access$5300(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio264972.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
