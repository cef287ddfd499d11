/*
 * Runnable that clears the owner's pending task and pending item, then fills the info fields from
 * the item alone.
 */
package com.mivorio.dev898491.app1027826;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio589180ResetTrackRunnable implements Runnable {
    final Audio589180 owner;
    final AudioItem item;

    Audio589180ResetTrackRunnable(Audio589180 audio589180, AudioItem i) {
        owner = audio589180;
        item = i;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown. The scroll offset resets to 0 because the
        // content now belongs to this item.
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
