package com.music.SinggaSongs;

/**
 * The task calls onError before onStatsReceived, so any stored error message is already set when
 * showStats runs for this item.
 */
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
    // Only an HTTP error or a page without stats stores the message; a failed connection does not.
    if ((code == ShoutcastStatsTask.ERROR_HTTP) || (code == ShoutcastStatsTask.ERROR_NOT_STATS)) {
      this.activity.trackInfoError = message;
    }
  }
}
