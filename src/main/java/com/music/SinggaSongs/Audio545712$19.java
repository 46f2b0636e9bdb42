package com.music.SinggaSongs;

import android.widget.Toast;

final class Audio545712$19
  implements Runnable
{
  final Audio545712 activity;

  Audio545712$19(Audio545712 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
