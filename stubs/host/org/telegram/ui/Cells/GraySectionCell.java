// Stand-in for the host messenger app's GraySectionCell: only the members this plug-in calls.
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

/** A section header: small text on a gray background. */
public class GraySectionCell extends FrameLayout {

    private final TextView textView;

    public GraySectionCell(Context context) {
        super(context);
        setBackgroundColor(0xfff2f2f2);

        textView = new TextView(context);
        textView.setTextSize(14);
        textView.setTextColor(Color.GRAY);
        textView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(6), AndroidUtilities.dp(16), AndroidUtilities.dp(6));
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
