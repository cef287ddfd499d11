package com.mivorio.dev898491.app1027826;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio589180Closure18 implements Runnable {
    final Audio589180 owner;
    final AudioItem item;

    Audio589180Closure18(Audio589180 audio589180, AudioItem i) {
        owner = audio589180;
        item = i;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio589180.access$5300(owner);
        Audio589180.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio589180.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
