package com.mivorio.dev898491.app1027826;

final class Audio588921ItemListener implements AudioInfoTask.ItemCallback
{
  final Audio588921 outer;
  final AudioItem item;
  
  Audio588921ItemListener(Audio588921 paramAudio588921, AudioItem paramAudioItem)
  {
     outer = paramAudio588921;
     item = paramAudioItem;
  }
  
  @Override
  public final void onResult(ItemResult paramItemResult) {
     outer.onTrackInfoLoaded(item, paramItemResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    if ((paramInt == -3) || (paramInt == -1)) {
      outer.lastBadHtml = paramString;
    }
  }
}
