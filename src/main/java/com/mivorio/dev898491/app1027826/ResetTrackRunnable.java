/*
 * Ends a pending track lookup on its owner, closes dialog 3 and opens dialog 2 showing only the
 * item's own title and description, with the other track-info fields blanked.
 */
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
    owner.pendingTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
  
}
