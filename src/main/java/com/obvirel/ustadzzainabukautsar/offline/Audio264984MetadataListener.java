/*
 * Callback for one metadata lookup that is bound to one item. A loaded result goes to the owner's
 * showTrackInfo, and some errors leave their text on the owner.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264984MetadataListener implements OnlineMetadataTask.LoadListener {
	
	final Audio264984 activity;
	final AudioItem item;
	
	Audio264984MetadataListener(final Audio264984 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	
	@Override
	public final void onLoaded(final AudioResult audio) {
		// The item captured at construction goes with the result, so the result is shown for the
		// item the lookup started from.
		activity.showTrackInfo(item, audio);
	}
	
	
	/**
	 * Only codes -3 and -1 keep the error text in lastBadHtml. Other codes are ignored.
	 */
	@Override
	public final void onError(final String err, final int code) {
		switch(code) {
		case -3:
		case -1:
			activity.lastBadHtml = err;
			break;
			
		default:
			break;
		}
	}
}
