/*
 * Receives the outcome of an online metadata load for one item. A success is applied through the
 * static Audio264997.applyAudioResult, and error codes -3 and -1 keep their message.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264997MetadataListener implements OnlineMetadataTask.LoadListener
{
	final Audio264997 audio;
	final AudioItem item;
	
	Audio264997MetadataListener(Audio264997 audio, AudioItem i)
	{
		this.audio = audio;
		item = i;
	}

	@Override
	public final void onLoaded(AudioResult albumResults)
	{
		// Both the screen and the item are passed to the static applyAudioResult.
		Audio264997.applyAudioResult(audio, item, albumResults);
	}

	@Override
	public final void onError(String message, int resultCode)
	{
		// only these result codes keep their message
		switch (resultCode)
		{
		case -3 :
		case -1 :
			audio.errorMessage = message;
			break;
		default:
			break;
		}
	}
}
