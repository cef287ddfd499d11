/*
 * Forwards an AudioInfoTask's figures for one item to the Audio589505's showTrackInfo. On error
 * codes -1 and -3, it keeps the reported URL in lastHtml.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589505ItemListener
  implements AudioInfoTask.ItemCallback
{

  final Audio589505 audio;
  final AudioItem item;

  Audio589505ItemListener(Audio589505 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    switch(code)
    {
        case -3:
        case -1:
            // AudioInfoTask passes its stream URL as this argument, so lastHtml receives a URL.
            audio.lastHtml = url;
        return;
        // An unreachable server (-2) and unknown codes leave lastHtml untouched.
        case -2:
        default:
            return;
    }
  }
}
