/*
 * Fills the activity's track-info fields from received tags, rebuilds the text and shows dialog 2
 * after closing dialog 3 and dropping the lookup. A null TrackInfo leaves artist, album and genre
 * empty rather than null, and the title and description always come from the item.
 */
package com.music.SinggaSongs;

final class TrackTagsCallback
  implements TrackInfoCallback
{
  final Audio545712 activity;
  final AudioItem item;

  TrackTagsCallback(Audio545712 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio545712.forgetLookup(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoGenre = "";
    }
    this.activity.trackInfoViewShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio545712.makeTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    // The earlier info dialog is removed only after the new text is built, just before dialog 2 is
    // shown again.
    Audio545712.removeTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
