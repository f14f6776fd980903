package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

//handle request to show message that track info cannot be retrieved
final class Audio264981ErrorTask implements Runnable {
	final Audio264981 owner;

	Audio264981ErrorTask(final Audio264981 owner) {
		this.owner = owner;
	}

	/**
	 * Closes the same dialog the track info callbacks remove, then reports the failure.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
