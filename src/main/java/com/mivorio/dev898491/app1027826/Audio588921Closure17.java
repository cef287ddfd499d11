package com.mivorio.dev898491.app1027826;

final class Audio588921Closure17 implements InfoCallback
{
  final Audio588921 outer;
  final AudioItem item;
  
  Audio588921Closure17(Audio588921 paramAudio588921, AudioItem paramAudioItem)
  {
     outer = paramAudio588921;
     item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
     outer.removeDialog(3);
     Audio588921.access$5300(outer);
     outer.trackInfoTitle = item.title;
    if (paramTrackInfo != null) {
      outer.trackInfoArtist = paramTrackInfo.artist;
      outer.trackInfoAlbum = paramTrackInfo.album;
      outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio588921.access$5100(outer);
    outer.showingTrackInfo = true;
    Audio588921.access$5500(outer);
        outer.showDialog(2);
  }
}
