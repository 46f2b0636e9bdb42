package com.music.SinggaSongs;

final class Audio545712$16
  implements ShoutcastStatsTask.Listener
{
  final Audio545712 activity;
  final AudioItem item;

  Audio545712$16(Audio545712 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Forwards received stats to the activity for the item captured when the request was made.
   */
  @Override
  public final void onStatsReceived(ShoutcastStats stats)
  {
    Audio545712.access$3300(this.activity, this.item, stats);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; other error codes are ignored here.
    if ((code == -3) || (code == -1)) {
      this.activity.trackInfoError = message;
    }
  }
}
