package com.mivorio.dev898491.app1027826;

final class TrackInfoCallback implements InfoCallback {
  
  final Audio589150 owner;
  final AudioItem item;
  
  TrackInfoCallback(Audio589150 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audio589150.access$5300(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio589150.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio589150.access$5500(owner);
    owner.showDialog(2);
  }
  
}
