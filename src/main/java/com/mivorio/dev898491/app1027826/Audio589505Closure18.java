package com.mivorio.dev898491.app1027826;

final class Audio589505Closure18
  implements Runnable
{

  final Audio589505 audio;
  final AudioItem item;

  Audio589505Closure18(Audio589505 audio1, AudioItem audioitem)
  {
    audio = audio1;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio589505.access$5300(audio);
    Audio589505.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio589505.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
