/*
 * Forwards an AudioInfoTask result for one AudioItem to Audio589118.showTrackInfo. On error it
 * does no more than record the failing URL in lastBadHtml, and it does that only for codes -3 and
 * -1.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589118ItemListener implements AudioInfoTask.ItemCallback
{

    final Audio589118 activity;
    final AudioItem item;

    @Override
    public final void onResult(ItemResult itemresult)
    {
        activity.showTrackInfo(item, itemresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only the results with codes -3 and -1 are remembered
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = url;
            return;
        }
        else
        {
            return;
        }
    }

    /**
     * Both references are fixed at construction, so each listener serves the lookup of a single
     * item.
     */
    Audio589118ItemListener(Audio589118 audio589118, AudioItem audioitem)
    {
        activity = audio589118;
        item = audioitem;
    }
}
