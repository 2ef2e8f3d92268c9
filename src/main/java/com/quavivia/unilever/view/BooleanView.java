package com.quavivia.unilever.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding3.view.RxView;
import com.quavivia.automatica.R;

import io.reactivex.Observable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Yes/no form field with a third "not set" state: a title, an optional help text and a
 * NullableCheckBox (-1 not set, 0 no, 1 yes).
 */
public class BooleanView extends LinearLayout
    implements ValidatedView {

    private TextView titleView;
    private TextView helpView;
    private NullableCheckBox checkBox;

    public BooleanView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

        LinearLayout contentLayout = new LinearLayout(context);
        int padding = AndroidUtilities.dp(16);
        contentLayout.setPadding(padding, padding, padding, padding);
        contentLayout.setOrientation(VERTICAL);
        addView(contentLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout checkRow = new LinearLayout(context);
        checkRow.setOrientation(HORIZONTAL);
        checkRow.setGravity(Gravity.CENTER_VERTICAL);
        contentLayout.addView(checkRow, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextSize(12);
        titleView.setAllCaps(true);
        // Width 0 with weight 1 gives the title all the space the check box does not take, so long
        // titles wrap rather than push the box off screen.
        checkRow.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        checkBox = new NullableCheckBox(context);
        checkRow.addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        helpView = new TextView(context);
        helpView.setTextSize(12);
        helpView.setVisibility(View.GONE);
        // Hidden until setHelp gets a non-null text.
        contentLayout.addView(helpView, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
        addView(divider, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 1));
    }

    public void setTitle(String title, boolean canBeEmpty) {
        // A field that cannot be empty is marked with an asterisk, as in the other form fields.
        titleView.setText(!canBeEmpty ? title + " *" : title);
    }

    public void setHelp(String help) {
        // Only null hides the help; an empty string still makes the view visible with no text.
        if (help == null) {
            helpView.setVisibility(View.GONE);
        } else {
            helpView.setVisibility(View.VISIBLE);
            helpView.setText(help);
        }
    }

    /**
     * state is -1 for not set, 0 for no and 1 for yes, the same values getStateChanges emits.
     */
    public void setValue(int state) {
        checkBox.setState(state);
    }

    /**
     * Emits the new state after each tap. The check box changes its state before click listeners
     * run, so the value read here is already the new one.
     */
    public Observable<Integer> getStateChanges() {
        // Each subscription adds its own click listener through RxBinding, which replaces the
        // previous one, so only the latest subscriber gets taps.
        return RxView.clicks(checkBox)
            .map(unit -> checkBox.getState())
            .doOnNext(state -> checkBox.setError(null));
    }

    @Override
    public void setCustomError(String errorMessage) {
        // A null message clears the error, as ValidatedView requires.
        checkBox.setError(errorMessage);
    }
}
