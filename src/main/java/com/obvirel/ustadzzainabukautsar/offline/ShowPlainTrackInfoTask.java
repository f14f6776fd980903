/*
 * Opens track-info dialog 2 for an item with only its title and description, leaving the tag
 * fields empty, and first clears dialog 3 and the pending lookup state as FileTagsReadyListener
 * does.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class ShowPlainTrackInfoTask implements Runnable {
	
	final Audio264992 audio;
	final AudioItem item;
	
	ShowPlainTrackInfoTask(Audio264992 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);	
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
