/*
 * Hands an AudioInfoTask result for one AudioItem to Audio589157.showTrackInfo. Errors are
 * dropped, except codes -3 and -1, which store the URL in lastBadHtml.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589157ItemListener implements AudioInfoTask.ItemCallback {
    final Audio589157 outer;
    final AudioItem item;
    
    Audio589157ItemListener(final Audio589157 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ItemResult itemResult) {
        this.outer.showTrackInfo(this.item, itemResult);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = url;
        }
    }
}
