/*
 * Colours a view as a button. On API 21 and above it applies a tint list from one colour resource.
 * On older APIs it multiplies a darker colour into the background and makes button text all caps.
 * Buttons always get white text, and the three short overloads fix the colour pair for the main,
 * danger and disabled styles.
 */
package com.quavivia.unilever.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.quavivia.automatica.R;

public class ViewUtils {

    public static void applyAutomaticaButtonStyle(View view, int colorResId, int colorDarkResId) {
        Context context = view.getContext();

        // Background tint lists apply only from Lollipop on, so older versions filter the
        // background drawable directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setBackgroundTintList(view,
                    ContextCompat.getColorStateList(context, colorResId));
        } else {
            // Here the view needs a background drawable for the colour filter to act on.
            view
                    .getBackground()
                    .setColorFilter(ContextCompat.getColor(context, colorDarkResId),
                            PorterDuff.Mode.MULTIPLY);

            if (view instanceof Button) {
                ((Button) view).setAllCaps(true);
            }
        }

        // Applied on every API level, after the background colouring.
        if (view instanceof Button) {
            ((Button) view).setTextColor(Color.WHITE);
        }
    }

    public static void applyAutomaticaButtonStyle(View view) {
        // Main style: the button_main tint, with blue_500 on older APIs.
        applyAutomaticaButtonStyle(view, R.color.automatica_button_main, R.color.blue_500);
    }

    public static void applyAutomaticaRedButtonStyle(View view) {
        // Danger style: the button_danger tint, with red_500 on older APIs.
        applyAutomaticaButtonStyle(view, R.color.automatica_button_danger, R.color.red_500);
    }

    public static void applyAutomaticaGreyButtonStyle(View view) {
        // Disabled style: the button_disabled tint, with gray_500 on older APIs. This only changes
        // colours and does not disable the view.
        applyAutomaticaButtonStyle(view, R.color.automatica_button_disabled, R.color.gray_500);
    }
}
