/*
 * Glide module that makes Glide prefer decoding bitmaps as 32-bit ARGB_8888 and registers no extra
 * components.
 */
package com.mivorio.dev898491.app1027826;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions (Context context, GlideBuilder options) {
        options.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents (Context context, Glide glide) {
    }
}
