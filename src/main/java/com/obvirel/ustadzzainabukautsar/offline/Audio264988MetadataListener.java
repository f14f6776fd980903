package com.obvirel.ustadzzainabukautsar.offline;

/**
 * 	Shows the track info once it has loaded and keeps the message of certain load errors.
 *
 */
final class Audio264988MetadataListener implements OnlineMetadataTask.LoadListener {
	final Audio264988 outer;
	final AudioItem item;
	
	Audio264988MetadataListener(Audio264988 _outer, AudioItem item) {
		this.outer = _outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioResult result) {
		outer.showTrackInfo(item, result);
	}
	
	/**
	 * Codes -3 and -1 keep their message in lastBadHtml. Every other code is ignored.
	 */
	@Override
	public final void onError(String message, int code) {
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = message;
			break;
		default:
			break;
		}
	}

}
