/*
 * Shows one read-only ticket field as a small gray all-caps title above its value, with setField
 * filling both from a Field.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavivia.automatica.R;
import com.quavivia.unilever.data.model.automatica.Field;

import org.telegram.messenger.AndroidUtilities;

public class TicketFieldView extends LinearLayout {

    private TextView titleTextView;
    private TextView valueTextView;

    public TicketFieldView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        int padding = AndroidUtilities.dp(16);
        // There is no bottom padding because, when several rows are stacked, the next row's
        // half-size top padding provides the gap.
        setPadding(padding, padding / 2, padding, 0);

        titleTextView = new TextView(context);
        titleTextView.setTextSize(12);
        titleTextView.setTextColor(ContextCompat.getColor(context, R.color.gray_400));
        titleTextView.setAllCaps(true);
        addView(titleTextView);

        valueTextView = new TextView(context);
        valueTextView.setTextColor(ContextCompat.getColor(context, R.color.gray_900));
        addView(valueTextView);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setValue(String value) {
        // A null or empty value is shown as "-" so the row does not end up as a bare title.
        if (value == null || value.isEmpty()) {
            value = "-";
        }
        valueTextView.setText(value);
    }

    /**
     * Goes through setValue, so the dash rule also applies to a Field with no readable value.
     */
    public void setField(Field field) {
        setTitle(field.localTitle);
        setValue(field.readableValue);
    }
}
