// Stand-in for the host messenger app's LocationLoadingCell: only the members this plug-in calls.
package org.telegram.ui.Cells;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

/** A row that shows a spinner while places load, or a "nothing found" text. */
public class LocationLoadingCell extends FrameLayout {

    private final ProgressBar progressBar;
    private final TextView textView;

    public LocationLoadingCell(Context context) {
        super(context);
        setMinimumHeight(AndroidUtilities.dp(64));

        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        textView = new TextView(context);
        textView.setTextSize(16);
        textView.setText("Ничего не найдено");
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setLoading(boolean value) {
        progressBar.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        textView.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
    }
}
