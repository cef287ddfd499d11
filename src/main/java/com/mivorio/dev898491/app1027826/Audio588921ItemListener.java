/*
 * Relays an AudioInfoTask result for one AudioItem to the Audio588921 screen's onTrackInfoLoaded.
 * On error, only codes -3 and -1 store the failing URL in lastBadHtml, and any other code is
 * dropped.
 */
package com.mivorio.dev898491.app1027826;

final class Audio588921ItemListener implements AudioInfoTask.ItemCallback
{
  final Audio588921 outer;
  final AudioItem item;
  
  Audio588921ItemListener(Audio588921 outer, AudioItem item)
  {
     this.outer = outer;
     this.item = item;
  }
  
  @Override
  public final void onResult(ItemResult result) {
     outer.onTrackInfoLoaded(item, result);
  }
  
  @Override
  public final void onError(String url, int code) {
    if ((code == -3) || (code == -1)) {
      outer.lastBadHtml = url;
    }
  }
}
