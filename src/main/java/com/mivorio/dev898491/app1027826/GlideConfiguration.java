package com.mivorio.dev898491.app1027826;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a (f_2 options) {
        options.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
