package com.obvirel.ustadzzainabukautsar.offline;

/**
 * Listener tied to one item; on success the item and result are handed to the activity.
 */
final class Audio264996$16 implements OnlineMetadataTask.LoadListener {
	final Audio264996 activity;
	final AudioItem item;
	
	
	Audio264996$16(Audio264996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onSuccess(final AudioResult result) {
		Audio264996.access$3100(this.activity, item, result);
	}
	
	@Override
	public final void onError(final String message, final int code) {
		// Only these error codes keep their message for the user.
		switch (code) {
		case -3:
		case -1:
			activity.errorMessage = message;
			break;			
		// Other codes leave errorMessage untouched.
		default:
			break;
		}		
	}	
}
