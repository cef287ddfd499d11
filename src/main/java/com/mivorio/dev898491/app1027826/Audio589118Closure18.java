package com.mivorio.dev898491.app1027826;

final class Audio589118Closure18
    implements Runnable
{

    final Audio589118 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio589118.access$5300(activity);
        Audio589118.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio589118.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio589118Closure18(Audio589118 audio589118, AudioItem audioitem)
    {
        activity = audio589118;
        item = audioitem;
    }
}
