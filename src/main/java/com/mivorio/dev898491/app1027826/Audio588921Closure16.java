package com.mivorio.dev898491.app1027826;

final class Audio588921Closure16 implements AudioInfoTask.ItemCallback
{
  final Audio588921 outer;
  final AudioItem item;
  
  Audio588921Closure16(Audio588921 paramAudio588921, AudioItem paramAudioItem)
  {
     outer = paramAudio588921;
     item = paramAudioItem;
  }
  
  @Override
  public final void onResult(ItemResult paramItemResult) {
     Audio588921.access$3300(outer, item, paramItemResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    if ((paramInt == -3) || (paramInt == -1)) {
      outer.lastBadHtml = paramString;
    }
  }
}
