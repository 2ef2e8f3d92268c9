/*
 * Shows a three-state check box: -1 indeterminate, 0 unchecked and 1 checked, each drawn with its
 * own button drawable.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.widget.CheckBox;

import com.quavivia.automatica.R;

public class NullableCheckBox extends CheckBox {


    public NullableCheckBox(Context context) {
        super(context);
        init();
    }

    private void init() {
        state = -1;
        updateBtn();
        // Each checked change, by tap or setChecked, moves -1 or 0 to 1 and 1 to 0, so taps never
        // return to -1; only setState can.
        setOnCheckedChangeListener((compoundButton, b) -> {
            switch (state) {
                case -1:
                case 0: state = 1; break;
                case 1: state = 0; break;
                default: break;
            }
            updateBtn();
        });
    }

    private int state;

    private void updateBtn() {
        int resource;
        switch (state) {
            case -1: resource = R.drawable.nullable_checkbox_indeterminate; break;
            case 0: resource = R.drawable.nullable_checkbox_unchecked; break;
            case 1: resource = R.drawable.nullable_checkbox_checked; break;
            default: resource = R.drawable.nullable_checkbox_indeterminate; break;
        }
        setButtonDrawable(resource);
    }

    public int getState() {
        return state;
    }

    /**
     * Sets the drawn state without touching isChecked; values other than -1, 0 or 1 are kept but
     * drawn as indeterminate and left unchanged by taps.
     */
    public void setState(int state) {
        this.state = state;
        updateBtn();
    }
}
