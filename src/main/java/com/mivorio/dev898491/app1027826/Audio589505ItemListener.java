package com.mivorio.dev898491.app1027826;

final class Audio589505ItemListener
  implements AudioInfoTask.ItemCallback
{

  final Audio589505 audio;
  final AudioItem item;

  Audio589505ItemListener(Audio589505 audio1, AudioItem audioitem)
  {
    audio = audio1;
    item = audioitem;
  }

  @Override
  public final void onResult(ItemResult itemresult)
  {
    audio.showTrackInfo(item, itemresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    switch(i)
    {
        case -3:
        case -1:
            audio.lastHtml = s;
        return;
        case -2:
        default:
            return;
    }
  }
}
