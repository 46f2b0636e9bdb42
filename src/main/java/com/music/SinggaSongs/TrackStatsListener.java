package com.music.SinggaSongs;

final class TrackStatsListener
  implements ShoutcastStatsTask.Listener
{
  final Audio545712 activity;
  final AudioItem item;

  TrackStatsListener(Audio545712 activity, AudioItem item)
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
    Audio545712.showStats(this.activity, this.item, stats);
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
