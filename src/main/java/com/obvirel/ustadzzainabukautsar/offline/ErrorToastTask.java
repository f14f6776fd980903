/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {
  final Audio264986 owner;

  ErrorToastTask(Audio264986 audioUstadz) {
    this.owner = audioUstadz;
  }

  @Override public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
