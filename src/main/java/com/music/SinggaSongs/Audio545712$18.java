package com.music.SinggaSongs;

final class Audio545712$18
  implements Runnable
{
  final Audio545712 activity;
  final AudioItem item;

  Audio545712$18(Audio545712 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio545712.access$5300(this.activity);
    Audio545712.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoGenre = "";
    this.activity.trackInfoViewShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio545712.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
