/*
 * Wraps an inflated row of a title text and a delete icon button, exposing taps on the whole row
 * and on the button as separate streams. setAllowRemove toggles whether the delete button is
 * shown.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding3.view.RxView;
import com.quavivia.automatica.R;

import io.reactivex.Observable;

public class RemovableTextView extends LinearLayout {

    private TextView nameView;
    private ImageButton button;

    public RemovableTextView(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's views become children of this view and the lookups
        // below find them.
        inflater.inflate(R.layout.layout_removable_view, this, true);
        setClickable(true);
        nameView = findViewById(R.id.text);
        button = findViewById(R.id.button);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_ab_delete);
        if (drawable != null) {
            drawable.setColorFilter(ContextCompat.getColor(context, R.color.gray_900),
                    PorterDuff.Mode.MULTIPLY);
            button.setImageDrawable(drawable);
        }
    }

    public void setTitle(String title) {
        nameView.setText(title);
    }

    public Observable<Object> clicks() {
        // Each Unit is mapped to a fresh Object so both streams share the Observable<Object> type.
        return RxView.clicks(this).map(unit -> new Object());
    }

    public Observable<Object> removeClicks() {
        return RxView.clicks(button).map(unit -> new Object());
    }

    public void setAllowRemove(boolean allowRemove) {
        if (allowRemove) {
            button.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the button's space, so the title width stays the same whether
            // removal is allowed or not.
            button.setVisibility(INVISIBLE);
        }
    }
}
