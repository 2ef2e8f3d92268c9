/*
 * Builds a titled search field with a search button to its right and optional help and address
 * lines below. Typing, touching the field and pressing the button each come out as a separate Rx
 * stream for the caller to handle. setMask installs an input mask and stores a regex that
 * isValidValue later checks. setError shows or clears a wrong-format message on the field.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;
import com.quavivia.automatica.R;

import io.reactivex.Observable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class FindEditTextView
    extends LinearLayout
    implements ValidatedView {

    public FindEditTextView(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

        LinearLayout contentLayout = new LinearLayout(context);
        int padding = AndroidUtilities.dp(16);
        contentLayout.setPadding(padding, padding, padding, padding);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextSize(12f);
        titleView.setAllCaps(true);
        contentLayout.addView(titleView, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(row, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        valueEditText = new EditText(context);
        valueEditText.setTextColor(Theme.getColor("chats_name"));
        valueEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        valueEditText.setSingleLine();
        // Weight 1 gives the text field all the row width the search button doesn't use.
        valueEditText.setLayoutParams(new TableLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT, 1f));

        // skipInitialValue ignores the text present at subscription. RxJava's distinct() then
        // drops any value equal to one already emitted on that subscription, not just repeats in a
        // row.
        valueChanges = RxTextView.textChanges(valueEditText)
            .skipInitialValue()
            .distinct();

        // Only finger-up touches pass, and each is mapped to a plain Object, so callers receive
        // just the tap.
        valueClicks = RxView.touches(valueEditText, me -> me.getAction() == MotionEvent.ACTION_UP)
            .map(me -> new Object());

        row.addView(valueEditText);

        findButton = new ImageButton(context);
        findButton.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.search_web);
        // getDrawable may return null, and then the button has no image. MULTIPLY with gray_900
        // tints the icon toward that color.
        if (drawable != null) {
            drawable.setColorFilter(ContextCompat.getColor(context, R.color.gray_900), PorterDuff.Mode.MULTIPLY);
            findButton.setImageDrawable(drawable);
        }

        actionClicks = RxView.clicks(findButton)
            .map(unit -> new Object());

        row.addView(findButton, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        helpView = new TextView(context);
        helpView.setTextSize(12f);
        helpView.setVisibility(View.GONE);
        contentLayout.addView(helpView, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addressTextView = new TextView(context);
        addressTextView.setTextSize(11f);
        addressTextView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
        addressTextView.setVisibility(View.GONE);
        contentLayout.addView(addressTextView, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
        addView(divider, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 1));
    }

    private TextView titleView;
    private EditText valueEditText;
    private TextView addressTextView;
    private TextView helpView;
    private ImageButton findButton;

    private Observable<CharSequence> valueChanges;
    private Observable<Object> valueClicks;
    private Observable<Object> actionClicks;

    public void setHelp(String help) {
        if (help == null) {
            helpView.setVisibility(View.GONE);
        } else {
            helpView.setVisibility(View.VISIBLE);
            helpView.setText(help);
        }
    }

    public void setTitle(String title, boolean canBeEmpty) {
        titleView.setText(!canBeEmpty ? title + " *" : title);
    }

    public void setValue(String value) {
        valueEditText.setText(value);
    }

    public String getValue() {
        return valueEditText.getText().toString();
    }

    public Observable<CharSequence> getValueChanges() {
        return valueChanges;
    }

    public Observable<Object> getValueClicks() {
        return valueClicks;
    }

    public Observable<Object> getActionClicks() {
        return actionClicks;
    }

    public void setError(boolean errored) {
        if (errored) {
            valueEditText.setError(LocaleController.getString("WrongFieldFormat", R.string.WrongFieldFormat));
        } else {
            valueEditText.setError(null);
        }
    }

    @Override
    public void setCustomError(String errorMessage) {
        valueEditText.setError(errorMessage);
    }

    public void setMercuryMask() {
        // Sets an 8-4-4-4-12 pattern of letters and digits joined by hyphens, a regex that
        // requires exactly that shape, and a matching x placeholder.
        setMask("[________]-[____]-[____]-[____]-[____________]",
                "^[A-Za-z0-9]{8}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{12}$",
                "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx");
    }

    public void setMask(String pattern, String matches, String placeholder) {
        // Pattern length without brackets; for setMercuryMask's pattern that is 32 slots plus 4
        // hyphens, so 36.
        int maxLength = pattern.replace("[", "").replace("]", "").length();

        // Stored as given; isValidValue applies it with String.matches, which requires the whole
        // value to match.
        match = matches;

        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        valueEditText.setFilters(filters);

        com.redmadrobot.inputmask.MaskedTextChangedListener listener =
                com.redmadrobot.inputmask.MaskedTextChangedListener.Companion.installOn(valueEditText, pattern, null);

        // An explicit placeholder wins over the one the input-mask listener derives from the
        // pattern.
        valueEditText.setHint(placeholder == null ? listener.placeholder() : placeholder);
    }

    /**
     * This initializer runs before the constructor body, so match is "" from construction until
     * setMask is called.
     */
    private String match = "";

    public String getMatch() {
        return match;
    }

    /**
     * With no regex set, or with a null or empty value, the field counts as valid, so an empty
     * optional field passes. Otherwise the whole value must match; with setMercuryMask, "abc"
     * fails.
     */
    public boolean isValidValue(String value) {
        if (!match.isEmpty()) {
            if (value != null && !value.isEmpty()) {
                return value.matches(match);
            } else {
                return true;
            }
        }
        return true;
    }

    public void setAddress(String address) {
        // A null or empty address hides the line so it takes no space.
        if (address != null && !address.isEmpty()) {
            addressTextView.setText(address);
            addressTextView.setVisibility(View.VISIBLE);
        } else {
            addressTextView.setVisibility(View.GONE);
        }
    }
}
