/*
 * Delivers the tag lookup output for one AudioItem to Audio589157. It closes the
 * getting-track-info dialog, clears metadataTask and pendingTrackItem, and opens the track info
 * dialog with the item's title and description plus any artist, album and year.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589157TrackInfoCallback implements InfoCallback {
    final Audio589157 outer;
    final AudioItem item;
    
    Audio589157TrackInfoCallback(final Audio589157 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(Audio589157.DIALOG_GETTING_TRACK_INFO);
        this.outer.metadataTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // With a null TrackInfo the three tag fields become empty strings rather than keeping
        // values from an earlier lookup.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackItem = null;
        this.outer.showDialog(Audio589157.DIALOG_TRACK_INFO);
    }
}
