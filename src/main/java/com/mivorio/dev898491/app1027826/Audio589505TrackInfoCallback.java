/*
 * Fills the Audio589505's track-info fields from a TrackInfo answer for one item, then replaces
 * dialog 3 with dialog 2. The title and description always come from the item.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589505TrackInfoCallback
  implements InfoCallback
{

  final Audio589505 audio;
  final AudioItem item;

  Audio589505TrackInfoCallback(Audio589505 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.trackInfoTitle = item.title;
    // A null answer still shows the dialog, with empty artist, album and year.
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
    // The Shoutcast field is cleared on both paths.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingItem = null;
    audio.showDialog(2);
  }
}
