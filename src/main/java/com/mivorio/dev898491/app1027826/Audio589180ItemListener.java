/*
 * Callback that an AudioInfoTask reports to for one AudioItem. Results go, with the item, to the
 * owner's showTrackInfo. An error with code -3 or -1 stores the given text in the owner's
 * lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589180ItemListener implements AudioInfoTask.ItemCallback {
    final Audio589180 owner;
    final AudioItem item;

    Audio589180ItemListener(Audio589180 audio589180, AudioItem i) {
        owner = audio589180;
        item = i;
    }

    @Override
    public final void onResult(ItemResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String htmlFile, int error) {
        // Only error codes -3 and -1 keep the text
        if (error != -3 && error != -1) {
            return;
        }
        owner.lastBadHtml = htmlFile;
    }
}
