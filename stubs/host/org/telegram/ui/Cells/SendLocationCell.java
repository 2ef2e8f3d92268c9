// Stand-in for the host messenger app's SendLocationCell: only the members this plug-in calls.
package org.telegram.ui.Cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

/** A two-line row (title and address) for sending a location; live marks the live-location kind. */
public class SendLocationCell extends FrameLayout {

    private final TextView titleTextView;
    private final TextView accountTextView;
    private long dialogId;

    public SendLocationCell(Context context, boolean live) {
        super(context);

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));

        titleTextView = new TextView(context);
        titleTextView.setTextSize(16);
        titleTextView.setText(live ? "Транслировать геопозицию" : "Отправить геопозицию");
        layout.addView(titleTextView);

        accountTextView = new TextView(context);
        accountTextView.setTextSize(14);
        layout.addView(accountTextView);

        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    public void setDialogId(long did) {
        dialogId = did;
    }

    /** Dims the row while there is no location to send. */
    public void setHasLocation(boolean value) {
        setAlpha(value ? 1.0f : 0.5f);
    }

    public void setText(String title, String text) {
        titleTextView.setText(title);
        accountTextView.setText(text);
    }
}
