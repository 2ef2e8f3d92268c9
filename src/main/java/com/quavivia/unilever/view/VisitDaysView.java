/*
 * Keeps seven ToggleButtons in a row, one per weekday label, and converts their checked states to
 * a mask string and back. setValues writes a mask into the toggles with the updating flag raised,
 * so programmatic changes are not emitted. Each user toggle rebuilds the whole mask through
 * getValues and pushes it to valueChanges, which getValueChangesObservable exposes. The mask is
 * never stored; it is rebuilt from the toggles each time.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.quavivia.automatica.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Visit days field: seven toggles from Monday to Sunday. The value is a mask of seven '0'/'1'
 * characters, Monday first, e.g. "1010100" for Monday, Wednesday and Friday.
 */
public class VisitDaysView extends LinearLayout {

    private static final String[] DAYS = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};

    /**
     * Sized from DAYS, so the toggle count and the mask length both follow the label array.
     */
    private final ToggleButton[] toggles = new ToggleButton[DAYS.length];
    /**
     * A PublishSubject sends only later changes, so a new subscriber gets nothing until the next
     * user toggle.
     */
    private final PublishSubject<String> valueChanges = PublishSubject.create();
    private TextView titleView;
    /**
     * Set while setValues runs, so only the user's toggles are emitted.
     */
    private boolean updating;

    public VisitDaysView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

        LinearLayout contentLayout = new LinearLayout(context);
        int padding = AndroidUtilities.dp(16);
        contentLayout.setPadding(padding, padding, padding, padding);
        contentLayout.setOrientation(VERTICAL);
        addView(contentLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextSize(12f);
        titleView.setAllCaps(true);
        contentLayout.addView(titleView, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout daysLayout = new LinearLayout(context);
        daysLayout.setOrientation(HORIZONTAL);
        contentLayout.addView(daysLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < DAYS.length; i++) {
            ToggleButton toggle = new ToggleButton(context);
            toggle.setText(DAYS[i]);
            // Equal on and off texts keep the day label the same in both states; otherwise
            // ToggleButton would show its default on/off words.
            toggle.setTextOn(DAYS[i]);
            toggle.setTextOff(DAYS[i]);
            toggle.setOnCheckedChangeListener((button, checked) -> {
                if (!updating) {
                    // The whole mask is sent, not just the changed day; for example, turning on
                    // Tuesday with Monday already on emits "1100000".
                    valueChanges.onNext(getValues());
                }
            });
            toggles[i] = toggle;
            daysLayout.addView(toggle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
        addView(divider, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 1));
    }

    public void setTitle(String title, boolean canBeEmpty) {
        titleView.setText(!canBeEmpty ? title + " *" : title);
    }

    /**
     * Day i is on when the mask has '1' at i; a null or short mask leaves the missing days off.
     */
    public void setValues(String mask) {
        updating = true;
        for (int i = 0; i < toggles.length; i++) {
            // Any character other than '1' counts as off, so "1x1" turns on Monday and Wednesday
            // only.
            toggles[i].setChecked(mask != null && i < mask.length() && mask.charAt(i) == '1');
        }
        updating = false;
    }

    private String getValues() {
        StringBuilder mask = new StringBuilder();
        for (ToggleButton toggle : toggles) {
            mask.append(toggle.isChecked() ? '1' : '0');
        }
        return mask.toString();
    }

    public Observable<String> getValueChangesObservable() {
        return valueChanges;
    }
}
