/*
 * Passes a finished metadata load for one item to the activity's showTrackInfo. On error, it keeps
 * the returned HTML only for codes -3 and -1.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class TrackLoadListener implements OnlineMetadataTask.LoadListener {
	
	final Audio264992 audio;
	final AudioItem item;
	
	TrackLoadListener(Audio264992 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioResult trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int number) {		
		switch (number) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}			
	}
}
