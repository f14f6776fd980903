/*
 * Passes a loaded online metadata result, together with the item it was requested for, to the
 * owner's showTrackInfo.
 */
package com.obvirel.ustadzzainabukautsar.offline;

/**
 * OnlineMetadataTask LoadListener
 */
final class Audio264974MetadataListener implements OnlineMetadataTask.LoadListener {
	final Audio264974 owner;
	final AudioItem   item;

	Audio264974MetadataListener(Audio264974 audio264974, AudioItem audioitem) {
		owner = audio264974;
		item = audioitem;
	} //Audio264974MetadataListener

	@Override
	public final void onLoaded(AudioResult audioresult) {
		owner.showTrackInfo(item, audioresult);
	}

	@Override
	public final void onError(String errMsg, int errCode) {
		// Only codes -3 and -1 store the error text in lastErrorHtml. Any other code is dropped,
		// and neither path shows anything to the user.
		switch (errCode) {
			case -3:
			case -1: {
				owner.lastErrorHtml = errMsg;
				break;
			}
			default:
				break;
		} //switch (errCode)
	}
} //Audio264974MetadataListener
