package com.mivorio.dev898491.app1027826;

final class Audio588921Closure18 implements Runnable
{
  final Audio588921 outer;
  final AudioItem item;
  
  Audio588921Closure18(Audio588921 paramAudio588921, AudioItem paramAudioItem)
  {
    outer = paramAudio588921;
    item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio588921.access$5300(outer);
    Audio588921.access$5500(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio588921.access$5100(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
