/*
 * Receives the metadata result for one item and removes dialog 3, then clears the owner's pending
 * task and item. It stores the item's title and description with the result's artist, album and
 * year, and shows dialog 2.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589180TrackInfoCallback implements InfoCallback {
    final Audio589180 owner;
    final AudioItem item;

    Audio589180TrackInfoCallback(Audio589180 audio589180, AudioItem i) {
        owner = audio589180;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year instead of keeping values from an earlier
        // lookup.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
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
