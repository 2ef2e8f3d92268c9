/*
 * Lays out a title over two equal-width EditTextView fields, the start and end of a time range.
 * Values are written from outside through setValueBegin and setValueEnd, and each end can be
 * flagged separately. A screen reads taps through the two click streams and writes chosen times
 * back with the setters. The two getters expose the fields themselves.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.reactivex.Observable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Time range field: a title over two time fields, begin and end. The fields take no keyboard
 * input; their taps are exposed so the screen can open a time picker.
 */
public class TimeRangeView extends LinearLayout {

    private TextView titleView;
    private EditTextView timeBeginEditText;
    private EditTextView timeEndEditText;

    public TimeRangeView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

        titleView = new TextView(context);
        titleView.setTextSize(12f);
        titleView.setAllCaps(true);
        int padding = AndroidUtilities.dp(16);
        titleView.setPadding(padding, padding, padding, 0);
        // The title has 16dp padding on three sides and none below, which keeps it close to the
        // fields.
        addView(titleView, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout fieldsLayout = new LinearLayout(context);
        fieldsLayout.setOrientation(HORIZONTAL);
        addView(fieldsLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        timeBeginEditText = createTimeField(context, "с");
        // Both fields get zero width and weight 1, so they split the row in half whatever their
        // contents.
        fieldsLayout.addView(timeBeginEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        timeEndEditText = createTimeField(context, "до");
        fieldsLayout.addView(timeEndEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    private static EditTextView createTimeField(Context context, String title) {
        EditTextView view = new EditTextView(context);
        // Titles of the two ends carry no asterisk; the range title does.
        view.setTitle(title, true);
        // Blocking focus for the inner EditText keeps the keyboard closed; taps still reach it.
        view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        return view;
    }

    public void setTitle(String title, boolean canBeEmpty) {
        // With canBeEmpty false, " *" is appended, so a title "Hours" becomes "Hours *"; with
        // true, the title is left unchanged.
        titleView.setText(!canBeEmpty ? title + " *" : title);
    }

    public void setValueBegin(String value) {
        timeBeginEditText.setValue(value);
    }

    public void setValueEnd(String value) {
        timeEndEditText.setValue(value);
    }

    public void setErrorBegin(boolean errored) {
        // Each end is flagged on its own, so a range with one bad time can mark just that field.
        timeBeginEditText.setError(errored);
    }

    public void setErrorEnd(boolean errored) {
        timeEndEditText.setError(errored);
    }

    public Observable<MotionEvent> getTimeBeginClicks() {
        return timeBeginEditText.getValueClicks();
    }

    public Observable<MotionEvent> getTimeEndClicks() {
        return timeEndEditText.getValueClicks();
    }

    public EditTextView getTimeBeginEditText() {
        return timeBeginEditText;
    }

    public EditTextView getTimeEndEditText() {
        return timeEndEditText;
    }
}
