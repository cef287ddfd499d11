package com.mivorio.dev898491.app1027826;

final class ResetTrackRunnable implements Runnable {

  final AudioItem item;
  final Audio589150 owner;
  
  ResetTrackRunnable(Audio589150 owner, AudioItem item) {
    super();
    this.item = item;
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio589150.access$5300(owner);
    Audio589150.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio589150.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
  
}
