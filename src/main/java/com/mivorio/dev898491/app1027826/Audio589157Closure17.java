package com.mivorio.dev898491.app1027826;

final class Audio589157Closure17 implements InfoCallback {
    final Audio589157 this$0;
    final AudioItem item;
    
    Audio589157Closure17(final Audio589157 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio589157.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio589157.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio589157.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
