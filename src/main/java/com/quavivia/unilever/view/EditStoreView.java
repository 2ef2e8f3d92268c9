/*
 * Shows one store as a row: its name on a single ellipsized line, optional amber notes beneath,
 * and an edit button on the right. setBlock turns a semicolon-separated string into one note per
 * line or hides the notes. actionClicks exposes edit-button taps as plain Objects.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding3.view.RxView;
import com.quavivia.automatica.R;
import com.quavivia.unilever.util.ViewUtils;

import io.reactivex.Observable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class EditStoreView extends LinearLayout {

    private TextView textView;
    private TextView blockView;
    private ImageButton actionButton;

    public EditStoreView(Context context) {
        super(context);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        int padding = AndroidUtilities.dp(4);
        setPadding(0, padding, 0, padding);

        // Weight 1 gives the text column all the width the button doesn't use, so a long name is
        // cut with an ellipsis instead of pushing the button off-screen.
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);

        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setLayoutParams(layoutParams);
        addView(wrapper);

        textView = new TextView(context);
        textView.setTextColor(ContextCompat.getColor(context, R.color.gray_900));
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        wrapper.addView(textView, layoutParams);

        blockView = new TextView(context);
        blockView.setTextColor(ContextCompat.getColor(context, R.color.amber_600));
        blockView.setSingleLine(false);
        wrapper.addView(blockView, layoutParams);

        actionButton = new ImageButton(context);
        actionButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.group_edit));
        ViewUtils.applyAutomaticaButtonStyle(actionButton);

        addView(actionButton, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setDisabled(boolean disabled) {
        if (disabled) {
            ViewUtils.applyAutomaticaGreyButtonStyle(actionButton);
        } else {
            ViewUtils.applyAutomaticaButtonStyle(actionButton);
        }
    }

    public void setBlock(String block) {
        // An empty string hides the notes completely; a null argument throws here.
        if (block.isEmpty()) {
            blockView.setVisibility(View.GONE);
        } else {
            blockView.setVisibility(View.VISIBLE);
            // Each semicolon-separated part goes on its own line, so "Closed;Moved" becomes
            // "Closed\nMoved\n". String.split drops trailing empty parts, so "A;B;" gives the same
            // two lines as "A;B".
            String[] rows = block.split(";");
            StringBuilder text = new StringBuilder();

            for (String row : rows) {
                text.append(row).append("\n");
            }

            blockView.setText(text);
        }
    }

    public Observable<Object> actionClicks() {
        // Maps the binding's Unit value to a new Object, so callers get an Observable<Object>.
        return RxView.clicks(actionButton).map(unit -> new Object());
    }
}
