/*
 * Runnable for the owning screen: it removes dialog 3, then shows a long toast saying the track
 * info could not be retrieved.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

/**
 * NO TRACK INFORMATION AVAILABLE Toast message runnable
 */
final class Audio264974ErrorTask implements Runnable
{
	final Audio264974 owner;

	Audio264974ErrorTask(Audio264974 audio264974) {
		owner = audio264974;
	} //Audio264974ErrorTask

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
} //Audio264974ErrorTask
