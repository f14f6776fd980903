/*
 * Runnable that tells the user a track info fetch failed: it closes the owning screen's dialog 3,
 * then shows a long toast.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264984ErrorTask implements Runnable {
	
	final Audio264984 activity;
	
	Audio264984ErrorTask(final Audio264984 activity) {
		this.activity = activity;
	}
	
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
