/*
 * Passes the outcome of an AudioInfoTask lookup for one item to its Audio589150 owner: a result
 * shows the track info, and codes -1 and -3 store the failing URL in lastBadHtml.
 */
package com.mivorio.dev898491.app1027826;

final class AudioItemListener implements AudioInfoTask.ItemCallback {

  final AudioItem item;
  final Audio589150 owner;
  
  AudioItemListener(Audio589150 owner, AudioItem item) {
    super();
    this.item = item;
    this.owner = owner;
  }
  
  @Override
  public final void onResult(ItemResult result) {
    owner.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String url, int code) {
    switch (code) {
      case -3:
      case -1:
        owner.lastBadHtml = url;
        break;
    }
  }

}
