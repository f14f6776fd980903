/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info is
 * unavailable.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264996ErrorTask implements Runnable {
	final Audio264996 activity;
	

	Audio264996ErrorTask(Audio264996 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
