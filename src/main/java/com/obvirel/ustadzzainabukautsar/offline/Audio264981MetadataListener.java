/*
 * Routes the outcome of an online metadata load for one item. A success goes to the owner's
 * showTrackInfo, and some errors keep their text.
 */
package com.obvirel.ustadzzainabukautsar.offline;

//implement callback for when audio results are found,
//or error is reported
final class Audio264981MetadataListener implements OnlineMetadataTask.LoadListener {
	final com.obvirel.ustadzzainabukautsar.offline.Audio264981 owner;
	final AudioItem item;

	Audio264981MetadataListener(final com.obvirel.ustadzzainabukautsar.offline.Audio264981 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String data, int status) {
		// The text is stored in lastBadHtml only for -3 and -1. Every other status leaves it
		// unchanged.
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml = data;
			break;
		default:
			break;
		}
	}

}
