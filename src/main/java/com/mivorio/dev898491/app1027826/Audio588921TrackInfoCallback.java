/*
 * Takes the tag lookup result for one AudioItem, closes dialog 3 on the Audio588921 screen and
 * opens dialog 2. That dialog is filled with the item's title and description plus the artist,
 * album and year from the TrackInfo.
 */
package com.mivorio.dev898491.app1027826;

final class Audio588921TrackInfoCallback implements InfoCallback
{
  final Audio588921 outer;
  final AudioItem item;
  
  Audio588921TrackInfoCallback(Audio588921 outer, AudioItem item)
  {
     this.outer = outer;
     this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
     outer.removeDialog(3);
     outer.infoTask = null;
     outer.trackInfoTitle = item.title;
    // A null TrackInfo sets the three tag fields to empty strings instead of leaving values from
    // an earlier item, and the dialog still opens.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.trackInfoItem = null;
        outer.showDialog(2);
  }
}
