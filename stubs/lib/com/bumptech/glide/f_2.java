// Stand-in for Glide's obfuscated builder class (GlideBuilder): g is the decode format.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class f_2 {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
