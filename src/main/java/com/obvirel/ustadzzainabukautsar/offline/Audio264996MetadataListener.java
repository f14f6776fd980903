package com.obvirel.ustadzzainabukautsar.offline;

/**
 * Listener tied to one item; on success the item and result are handed to the activity.
 */
final class Audio264996MetadataListener implements OnlineMetadataTask.LoadListener {
	final Audio264996 activity;
	final AudioItem item;
	
	
	Audio264996MetadataListener(Audio264996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final AudioResult result) {
		this.activity.showTrackInfoFor(item, result);
	}
	
	@Override
	public final void onError(final String message, final int code) {
		// Only these error codes keep their message for the user.
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = message;
			break;			
		// Other codes leave lastBadHtml untouched.
		default:
			break;
		}		
	}	
}
