/*
 * Takes the tag lookup result for one AudioItem and closes Audio589118's getting-track-info
 * dialog. It then opens the track info dialog filled with the item's title and description plus
 * the artist, album and year that were found.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589118TrackInfoCallback implements InfoCallback
{

    final Audio589118 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(Audio589118.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, and the dialog opens
        // either way.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog is
        // shown.
        activity.pendingTrackInfoItem = null;
        activity.showDialog(Audio589118.DIALOG_TRACK_INFO);
    }

    Audio589118TrackInfoCallback(Audio589118 audio589118, AudioItem audioitem)
    {
        activity = audio589118;
        item = audioitem;
    }
}
