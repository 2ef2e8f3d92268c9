/*
 * Wraps one Button in a vertical LinearLayout with 16dp side padding and 8dp top and bottom
 * padding. setValue sets the caption, and getClicks hands out the button's taps for the screen to
 * subscribe to.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jakewharton.rxbinding3.view.RxView;
import com.quavivia.unilever.util.ViewUtils;

import io.reactivex.Observable;

import kotlin.Unit;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A full-width form button in the app's main button style; taps come as an Observable.
 */
public class ButtonView extends LinearLayout {

    private Button button;

    public ButtonView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        int padding = AndroidUtilities.dp(16);
        // Half padding above and below keeps stacked buttons 16dp apart (8 + 8), the same as the
        // side margins.
        setPadding(padding, padding / 2, padding, padding / 2);

        button = new Button(context);
        ViewUtils.applyAutomaticaButtonStyle(button);
        addView(button, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setValue(String title) {
        button.setText(title);
    }

    public Observable<Unit> getClicks() {
        return RxView.clicks(button);
    }
}
