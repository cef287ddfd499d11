/*
 * Clears Audio589157's pending metadata task and item and swaps its getting-track-info dialog for
 * the track info dialog. That dialog holds only the item's title and description, with artist,
 * album, year and stream text blanked.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589157ResetTrackRunnable implements Runnable {
    final Audio589157 outer;
    final AudioItem item;
    
    Audio589157ResetTrackRunnable(final Audio589157 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(Audio589157.DIALOG_GETTING_TRACK_INFO);
        this.outer.metadataTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll offset restarts at the top, so the new item is not shown scrolled to the
        // previous item's position.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio589157.DIALOG_TRACK_INFO);
    }
}
