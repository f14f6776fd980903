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
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
