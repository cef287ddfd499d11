package com.mivorio.dev898491.app1027826;

final class Audio589118Closure17 implements InfoCallback
{

    final Audio589118 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio589118.access$5300(activity);
        activity.trackInfoTitle = item.title;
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
        Audio589118.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio589118.access$5500(activity);
        activity.showDialog(2);
    }

    Audio589118Closure17(Audio589118 audio589118, AudioItem audioitem)
    {
        activity = audio589118;
        item = audioitem;
    }
}
