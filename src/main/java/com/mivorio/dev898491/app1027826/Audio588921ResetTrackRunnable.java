/*
 * Shows the Audio588921 screen's dialog 2 with only the item's title and description. Before that
 * it closes dialog 3, clears the pending task and item, blanks the artist, album, year and stream
 * text, and resets the scroll to the top.
 */
package com.mivorio.dev898491.app1027826;

final class Audio588921ResetTrackRunnable implements Runnable
{
  final Audio588921 outer;
  final AudioItem item;
  
  Audio588921ResetTrackRunnable(Audio588921 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.trackInfoItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
