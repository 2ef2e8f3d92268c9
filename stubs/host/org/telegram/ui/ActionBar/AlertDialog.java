// Stand-in for the host messenger app's AlertDialog: only the members this plug-in calls.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A platform alert dialog; built with {@link Builder}, or as a progress spinner.
 */
public class AlertDialog extends android.app.AlertDialog {

    // The fragment showing this dialog, which forgets it once it is dismissed.
    BaseFragment owner;

    private AlertDialog(Context context) {
        super(context);
    }

    /**
     * A progress dialog: a spinner with no title and no buttons.
     */
    public AlertDialog(Context context, int progressStyle) {
        super(context);
        FrameLayout frameLayout = new FrameLayout(context);
        int padding = AndroidUtilities.dp(24);
        frameLayout.setPadding(padding, padding, padding, padding);
        frameLayout.addView(new ProgressBar(context), LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        setView(frameLayout);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (owner != null && owner.visibleDialog == this) {
            owner.visibleDialog = null;
        }
    }

    /**
     * Whether back or a touch outside may close the dialog.
     */
    public void setCanCacnel(boolean value) {
        setCancelable(value);
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /**
         * A button that calls the listener (may be null) and then closes the dialog.
         */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            return dialog;
        }
    }
}
