/*
 * Forwards a loaded metadata result, together with the item it belongs to, to the activity's
 * showTrackInfo. For two error codes it also keeps the response text.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264978MetadataListener implements OnlineMetadataTask.LoadListener {	
	final Audio264978 activity;
	final AudioItem audioItem;
	
	Audio264978MetadataListener(Audio264978 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
    public final void onLoaded(AudioResult result) {
    	activity.showTrackInfo(audioItem, result);
    }
	
	@Override
    public final void onError(String html, int errorCode) {
    	// Any code other than -3 or -1 is ignored, leaving lastBad7Html as it was.
    	switch (errorCode) {
    	case -3:
    	case -1:
        	// Remember the response for these error codes
        	activity.lastBad7Html = html;
    		break;
    	}
    }
}
