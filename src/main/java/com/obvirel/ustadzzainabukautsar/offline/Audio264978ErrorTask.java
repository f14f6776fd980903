/*
 * Runnable that reports a failed track info fetch on the owning screen by closing its dialog 3 and
 * then showing a long toast.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.widget.Toast;

final class Audio264978ErrorTask
  implements Runnable
{
  final Audio264978 activity;
  
  Audio264978ErrorTask(Audio264978 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
