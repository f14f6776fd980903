/*
 * Removes dialog 3 of Audio264992 and shows a long toast saying track info could not be obtained.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

	final Audio264992 audio;
	
	TrackInfoFailedTask(Audio264992 _audio) {
		this.audio = _audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
