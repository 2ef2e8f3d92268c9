/*
 * Builds one list row as a FrameLayout with three overlapping children: a fixed 40dp number column
 * at the start, an address text padded 56dp from the start so it clears that column, and a 1px
 * divider pinned to the bottom. The constructor creates the views once, and setAddress sets all
 * three on every call, so a reused cell shows only the latest data.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavivia.automatica.R;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/**
 * Geocoder result row of the address screen: the result's number and its address text, with an
 * optional divider below.
 */
public class AddressCell extends FrameLayout {

    private TextView numberView;
    private TextView addressView;
    private View divider;

    public AddressCell(Context context) {
        super(context);

        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int padding = AndroidUtilities.dp(16);

        numberView = new TextView(context);
        numberView.setTextSize(14);
        numberView.setTypeface(Typeface.DEFAULT_BOLD);
        numberView.setGravity(Gravity.CENTER);
        numberView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
        // The number column matches the parent height, so the number stays vertically centred
        // however many lines the address takes.
        addView(numberView, new LayoutParams(AndroidUtilities.dp(40), LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));

        addressView = new TextView(context);
        addressView.setTextSize(16);
        addressView.setMaxLines(3);
        addressView.setTextColor(Theme.getColor("chats_name"));
        // The 56dp start padding covers the 40dp number column plus 16dp of space; the divider's
        // left margin below uses the same 56dp so it lines up with the text.
        addressView.setPadding(AndroidUtilities.dp(56), padding, padding, padding);
        addView(addressView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM);
        dividerParams.leftMargin = AndroidUtilities.dp(56);
        addView(divider, dividerParams);
    }

    /**
     * number is 1-based; divider is false for the last row of a list.
     */
    public void setAddress(int number, String address, boolean divider) {
        numberView.setText(String.valueOf(number));
        addressView.setText(address);
        this.divider.setVisibility(divider ? View.VISIBLE : View.GONE);
    }
}
