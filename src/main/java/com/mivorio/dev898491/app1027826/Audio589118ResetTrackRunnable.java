/*
 * Replaces Audio589118's getting-track-info dialog with its track info dialog, showing only the
 * item's title and description. The pending task and item are cleared first, and the artist,
 * album, year and stream fields are blanked.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589118ResetTrackRunnable
    implements Runnable
{

    final Audio589118 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio589118.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio589118.DIALOG_TRACK_INFO);
    }

    /**
     * Keeps the screen and the item whose title and description fill the dialog once run is
     * called.
     */
    Audio589118ResetTrackRunnable(Audio589118 audio589118, AudioItem audioitem)
    {
        activity = audio589118;
        item = audioitem;
    }
}
