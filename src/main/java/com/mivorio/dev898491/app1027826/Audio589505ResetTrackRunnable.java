/*
 * Closes dialog 3 and opens dialog 2 with track info holding only the item's title and
 * description. Before that, it clears the info task, the pending item and the other info fields.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589505ResetTrackRunnable
  implements Runnable
{

  final Audio589505 audio;
  final AudioItem item;

  Audio589505ResetTrackRunnable(Audio589505 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Starts the shown info at the top.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
