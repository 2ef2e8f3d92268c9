/*
 * Draws a gray section header strip with a small, bold, white, all-caps title and a divider line
 * below it.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavivia.automatica.R;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class SectionView extends LinearLayout {

    private TextView titleView;

    public SectionView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context,R.color.gray_500));

        LinearLayout mainContainer = new LinearLayout(context);
        int cellPadding = AndroidUtilities.dp(16);
        // Vertical padding is half the horizontal: with dp(16) giving 32 px at a density of 2, the
        // title gets 32 px at each side and 16 px above and below, so the strip stays lower than a
        // cell padded equally on all sides.
        mainContainer.setPadding(cellPadding, cellPadding / 2, cellPadding, cellPadding / 2);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mainContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextSize(11);
        titleView.setAllCaps(true);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.white));
        titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainContainer.addView(titleView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
        // LayoutHelper turns the float height into dp, giving a full-width line one dp tall.
        addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1.0f));
    }

    /**
     * Only the text changes; the header keeps its colors and padding.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
