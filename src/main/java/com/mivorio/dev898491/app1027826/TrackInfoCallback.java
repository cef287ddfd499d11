/*
 * Fills the owner's track-info fields once a lookup answers, closes dialog 3, clears the pending
 * task and item, and opens dialog 2 with scroll reset.
 */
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
    owner.pendingTask = null;
    owner.trackInfoTitle = item.title;
    // A null trackInfo still shows the dialog, with artist, album and year blank and the item's
    // own title and description.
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
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingItem = null;
    owner.showDialog(2);
  }
  
}
