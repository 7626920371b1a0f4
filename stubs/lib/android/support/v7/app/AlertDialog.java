// Stand-in for the support library's android.support.v7.app.AlertDialog: its Builder collects
// the parameters and create() builds the framework android.app.AlertDialog with them.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Unlike the support library's AlertDialog, this class is not a Dialog, and create() returns the
 * framework android.app.AlertDialog instead.
 */
public class AlertDialog {
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private int positiveTextId;
        private DialogInterface.OnClickListener positive;
        private int negativeTextId;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancel;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveTextId = textId;
            positive = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeTextId = textId;
            negative = listener;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancel = listener;
            return this;
        }

        public android.app.AlertDialog create() {
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(view)
                    .setOnCancelListener(cancel);
            // A button set with a null listener is dropped here, while the support builder still
            // shows it as a button that dismisses.
            if (positive != null) {
                builder.setPositiveButton(positiveTextId, positive);
            }
            if (negative != null) {
                builder.setNegativeButton(negativeTextId, negative);
            }
            return builder.create();
        }
    }
}
