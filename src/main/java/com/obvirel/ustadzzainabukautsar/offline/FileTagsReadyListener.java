/*
 * Takes the tag lookup result for one AudioItem and opens track-info dialog 2 on Audio264992,
 * after removing dialog 3 and clearing the pending task and item. Title and description come from
 * the item; artist, album and year come from the tags, or are empty when trackInfo is null.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class FileTagsReadyListener implements TrackInfoListener {

	final Audio264992 audio;
	final AudioItem item;
	
	FileTagsReadyListener(Audio264992 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Fields are set before the dialog is shown, so it shows this item's values.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
