// Stand-in for the support library's obfuscated android.support.v7.app.c (AlertDialog): c.a is
// the same builder as AlertDialog.Builder under its other name.
package android.support.v7.app;

import android.content.Context;

public class c {
    public static class a extends AlertDialog.Builder {
        public a(Context context) {
            super(context);
        }
    }
}
