/*
 * Shows the track-info dialog 2 using only the item's title and description after closing dialog
 * 3, dropping the pending lookup and removing any earlier info dialog. Artist, album, genre and
 * Shoutcast fields are blanked so the rebuilt text carries no values from a previous track.
 */
package com.music.SinggaSongs;

final class ShowTrackWithoutStats
  implements Runnable
{
  final Audio545712 activity;
  final AudioItem item;

  ShowTrackWithoutStats(Audio545712 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio545712.forgetLookup(this.activity);
    Audio545712.removeTrackInfoDialog(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoGenre = "";
    this.activity.trackInfoViewShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The text is built from the fields set above, so it must come after them and before the
    // dialog is shown.
    Audio545712.makeTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
