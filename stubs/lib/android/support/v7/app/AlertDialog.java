// Stand-in for the support library's android.support.v7.app.AlertDialog: its Builder collects
// the parameters and a() creates the framework android.app.AlertDialog with them.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    /** The builder's parameters (AlertController.AlertParams): a = context, f = title. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnClickListener negative;
        DialogInterface.OnCancelListener cancel;

        Params(Context context) {
            a = context;
        }
    }

    public static class Builder {
        public final Params a;

        public Builder(Context context) {
            a = new Params(context);
        }

        /** Message. */
        public Builder b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Positive (OK) button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        /** Negative (Cancel) button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            a.negative = listener;
            return this;
        }

        /** Custom content view. */
        public Builder a(View view) {
            a.view = view;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        /** create() */
        public android.app.AlertDialog a() {
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setOnCancelListener(a.cancel);
            if (a.positive != null) {
                builder.setPositiveButton(android.R.string.ok, a.positive);
            }
            if (a.negative != null) {
                builder.setNegativeButton(android.R.string.cancel, a.negative);
            }
            return builder.create();
        }
    }
}
