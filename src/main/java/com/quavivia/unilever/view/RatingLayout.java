/*
 * Displays a rating as one bold, all-caps colored label in a horizontal row, showing the NoData
 * text until setRating is called. setRating maps a red, yellow or green rating to a matching color
 * and report string.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavivia.automatica.R;

import org.telegram.ui.Components.LayoutHelper;

public class RatingLayout extends LinearLayout {

    private TextView ratingTitle;

    public RatingLayout(Context context) {
        super(context);
        init(context);
    }

    public RatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RatingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors end here, so the label exists whether the view is created from code
     * or from XML attributes.
     */
    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        ratingTitle = new TextView(context);
        ratingTitle.setAllCaps(true);
        ratingTitle.setTypeface(Typeface.DEFAULT_BOLD);
        ratingTitle.setTextSize(14);
        ratingTitle.setText(R.string.NoData);
        // The initial red_200 color differs from the gray_700 that setRating uses for missing
        // data.
        ratingTitle.setTextColor(ContextCompat.getColor(context, R.color.red_200));
        addView(ratingTitle, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.START, 0, 0, 0, 0));
    }

    /**
     * Matching ignores case, so "GREEN" and "green" both give the light green label; null or empty
     * resets to gray NoData, and any other non-empty text leaves the label as it was.
     */
    public void setRating(String rating) {
        if ((rating != null) && !rating.isEmpty()) {
            if (rating.equalsIgnoreCase("red")) {
                ratingTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.red_500));
                ratingTitle.setText(R.string.BriefReportRed);
            } else if (rating.equalsIgnoreCase("yellow")) {
                ratingTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.amber_500));
                ratingTitle.setText(R.string.BriefReportYellow);
            } else if (rating.equalsIgnoreCase("green")) {
                ratingTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.light_green_500));
                ratingTitle.setText(R.string.BriefReportGreen);
            }
        } else {
            ratingTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_700));
            ratingTitle.setText(R.string.NoData);
        }
    }
}
