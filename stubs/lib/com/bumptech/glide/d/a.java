// Stand-in for Glide's obfuscated com.bumptech.glide.d.a (GlideModule): a(builder) applies
// options to the Glide builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
