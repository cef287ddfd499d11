package com.mivorio.dev898491.app1027826;

final class Audio589505Closure17
  implements InfoCallback
{

  final Audio589505 audio;
  final AudioItem item;

  Audio589505Closure17(Audio589505 audio1, AudioItem audioitem)
  {
    audio = audio1;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    audio.removeDialog(3);
    Audio589505.access$5300(audio);
    audio.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    } else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio589505.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio589505.access$5500(audio);
    audio.showDialog(2);
  }
}
