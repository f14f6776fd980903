/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264997ErrorTask implements Runnable
{
	final Audio264997 audio;

	Audio264997ErrorTask(Audio264997 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
