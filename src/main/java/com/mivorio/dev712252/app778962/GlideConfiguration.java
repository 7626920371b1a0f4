package com.mivorio.dev712252.app778962;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Bitmaps decode in ARGB_8888, using more memory per pixel than the default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
