package com.mivorio.dev898491.app1027826;

final class Audio589157ItemListener implements AudioInfoTask.ItemCallback {
    final Audio589157 activity;
    final AudioItem item;
    
    Audio589157ItemListener(final Audio589157 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ItemResult itemResult) {
        this.activity.showTrackInfo(this.item, itemResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
