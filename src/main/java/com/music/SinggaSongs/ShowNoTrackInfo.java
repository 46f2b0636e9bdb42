/*
 * Closes the activity's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.music.SinggaSongs;

import android.widget.Toast;

final class ShowNoTrackInfo
  implements Runnable
{
  final Audio545712 activity;

  ShowNoTrackInfo(Audio545712 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
