/*
 * Runnable that removes dialog 3 on the outer screen and shows a long toast saying no track info
 * could be obtained.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264988ErrorTask implements Runnable {
	final Audio264988 outer;
	
	Audio264988ErrorTask(Audio264988 _outer) {
		this.outer = _outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
