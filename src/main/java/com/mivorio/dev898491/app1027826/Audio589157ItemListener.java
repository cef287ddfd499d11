package com.mivorio.dev898491.app1027826;

final class Audio589157ItemListener implements AudioInfoTask.ItemCallback {
    final Audio589157 this$0;
    final AudioItem item;
    
    Audio589157ItemListener(final Audio589157 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ItemResult itemResult) {
        this.this$0.showTrackInfo(this.item, itemResult);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = url;
        }
    }
}
