package com.mivorio.dev898491.app1027826;

final class Audio589180Closure17 implements InfoCallback {
    final Audio589180 owner;
    final AudioItem item;

    Audio589180Closure17(Audio589180 audio589180, AudioItem i) {
        owner = audio589180;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        Audio589180.access$5300(owner);
        owner.trackInfoTitle = item.title;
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
        Audio589180.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio589180.access$5500(owner);
        owner.showDialog(2);
    }
}
