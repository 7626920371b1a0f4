// Stand-in for the com.squareup.a.a SDK loader: one shared instance, a.a.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {}
}
