package com.mivorio.dev898491.app1027826;

final class Audio589157ResetTrackRunnable implements Runnable {
    final Audio589157 this$0;
    final AudioItem item;
    
    Audio589157ResetTrackRunnable(final Audio589157 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(Audio589157.DIALOG_GETTING_TRACK_INFO);
        this.this$0.metadataTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(Audio589157.DIALOG_TRACK_INFO);
    }
}
