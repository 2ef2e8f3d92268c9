/*
 * Draws a single centred caption in small grey text with 8dp padding on every side; there are no
 * setters, so the caption is fixed once built and the cell needs no binding.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavivia.automatica.R;

import org.telegram.messenger.AndroidUtilities;

/**
 * Last row of the nearby addresses: names the geocoder the addresses come from.
 */
public class AddressPoweredCell extends FrameLayout {

    public AddressPoweredCell(Context context) {
        super(context);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView textView = new TextView(context);
        textView.setTextSize(12);
        textView.setText("Яндекс");
        textView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
        int padding = AndroidUtilities.dp(8);
        textView.setPadding(padding, padding, padding, padding);
        // Wrap-content size with centre gravity places the caption in the middle of the full-width
        // row.
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
