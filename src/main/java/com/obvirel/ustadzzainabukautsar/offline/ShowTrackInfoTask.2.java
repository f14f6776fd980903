package com.obvirel.ustadzzainabukautsar.offline;

/**
 * Shows the dialog with only title and description, blanking the metadata fields.
 */
final class ShowTrackInfoTask implements Runnable {
	
	final Audio264992 audio;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio264992 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// The old dialog is cleared before its fields are overwritten.
		audio.removeDialog(3);	
		audio.dismissTrackInfoDialog();
		audio.resetTrackInfoDialog();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoDialog();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
