/*
 * Builds a white form cell for a location value, stacked vertically. A padded block holds an
 * all-caps title, a row with the value text and a location icon button, a hidden subtitle and
 * subvalue pair, and a hidden help line, with a divider under the block. Callers fill it through
 * the setters and listen to clicks(), which merges finger lifts on the value text with presses of
 * the button, so either gesture reaches one subscriber. Required-field feedback uses the value
 * text's built-in error indicator, set by setError or, through ValidatedView, by setCustomError.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding3.view.RxView;
import com.quavivia.automatica.R;

import io.reactivex.Observable;

import kotlin.Unit;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class GeoEditTextView extends LinearLayout implements ValidatedView {

    private TextView titleView;
    private TextView valueView;
    private TextView subtitleView;
    private TextView subvalueView;
    private TextView helpView;

    /**
     * Both streams are built once in the constructor; RxBinding attaches the touch or click
     * listener only when the merged stream from clicks() is subscribed.
     */
    private Observable<MotionEvent> valueClicksObservable;
    private Observable<Unit> buttonClicksObservable;



    public GeoEditTextView(Context context) {
        super(context);

        // Converted from density-independent units to pixels, so the inner padding keeps the same
        // physical size across screen densities.
        int cellPadding = AndroidUtilities.dp(16);

        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

        LinearLayout mainContainer = new LinearLayout(context);
        mainContainer.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mainContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextSize(12);
        titleView.setAllCaps(true);
        mainContainer.addView(titleView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));


        LinearLayout valueRow = new LinearLayout(context);
        valueRow.setOrientation(HORIZONTAL);
        valueRow.setGravity(Gravity.CENTER_VERTICAL);
        mainContainer.addView(valueRow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        valueView = new TextView(context);
        valueView.setMaxLines(5);
        valueView.setSingleLine(false);
        valueView.setClickable(true);
        valueView.setTextSize(16);
        valueView.setTextColor(Theme.getColor("chats_name"));
        valueView.setHint(R.string.AutomaticaGeoHelp);
        valueView.setGravity(Gravity.CENTER_VERTICAL);
        // TableLayout.LayoutParams extends the LinearLayout params, so the weight of 1 applies
        // inside the horizontal value row and gives the text the width left beside the location
        // button.
        valueView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        // The predicate passes only ACTION_UP events, so a tap emits one event when the finger
        // lifts instead of one per down and move event.
        valueClicksObservable = RxView.touches(valueView, e -> e.getAction() == MotionEvent.ACTION_UP);
        valueRow.addView(valueView);

        ImageButton locationButton = new ImageButton(context);
        locationButton.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        Drawable locationDrawable = ContextCompat.getDrawable(context, R.drawable.bot_location);
        // getDrawable may return null; the button is then added with no image but still emits
        // clicks.
        if (locationDrawable != null) {
            locationDrawable.setColorFilter(ContextCompat.getColor(context, R.color.gray_900), PorterDuff.Mode.MULTIPLY);
            locationButton.setImageDrawable(locationDrawable);
        }
        valueRow.addView(locationButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        buttonClicksObservable = RxView.clicks(locationButton);

        subtitleView = new TextView(context);
        subtitleView.setVisibility(View.GONE);
        subtitleView.setTextSize(12);
        subtitleView.setAllCaps(true);
        mainContainer.addView(subtitleView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        subvalueView = new TextView(context);
        subvalueView.setVisibility(View.GONE);
        subvalueView.setTextSize(16);
        subvalueView.setTextColor(Theme.getColor("chats_name"));
        subvalueView.setGravity(Gravity.CENTER_VERTICAL);
        mainContainer.addView(subvalueView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        helpView = new TextView(context);
        helpView.setTextSize(12);
        helpView.setVisibility(View.GONE);
        mainContainer.addView(helpView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
        addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1.0f));
    }

    /**
     * A null text hides the help line; any other text, including an empty string, makes it
     * visible.
     */
    public void setHelp(final String text) {
        if (text == null) {
            helpView.setVisibility(GONE);
            return;
        }
        helpView.setVisibility(VISIBLE);
        helpView.setText(text);
    }

    /**
     * The asterisk is appended when canBeEmpty is false.
     */
    public void setTitle(String title, boolean canBeEmpty) {
        String newTitle = title;
        if (!canBeEmpty) {
            // String concatenation turns a null title into the text "null *" here.
            newTitle = title + " *";
        }
        titleView.setText(newTitle);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    /**
     * true shows the localized FieldRequired message on the value text; false passes null, which
     * removes the error icon and message.
     */
    public void setError(boolean show) {
        if (show) {
            valueView.setError(LocaleController.getString("FieldRequired", R.string.FieldRequired));
        } else {
            valueView.setError(null);
        }
    }

    public void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    /**
     * Visibility is only switched on here: a non-empty text shows both the subtitle and subvalue
     * rows, while a later null or empty text leaves them visible and just blanks the subvalue.
     */
    public void setSubvalue(String text) {
        if (((text != null) && !text.isEmpty())) {
            subtitleView.setVisibility(VISIBLE);
            subvalueView.setVisibility(VISIBLE);
        }
        subvalueView.setText(text);
    }

    /**
     * false restores the theme's chats_name color, the same one the constructor gives the
     * subvalue.
     */
    public void setSubvalueError(boolean isError) {
        @ColorInt int color;
        if (isError) {
            color = ContextCompat.getColor(getContext(), R.color.red_500);
        } else {
            color = Theme.getColor("chats_name");
        }
        subvalueView.setTextColor(color);
    }

    /**
     * The merged element type is Object because one source emits MotionEvent and the other Unit; a
     * subscriber that needs to know which gesture fired must check the type.
     */
    public Observable<Object> clicks() {
        return Observable.merge(valueClicksObservable, buttonClicksObservable);
    }

    /**
     * Unlike setError, shows the caller's message as given; null clears the indicator.
     */
    @Override
    public void setCustomError(final String error) {
        valueView.setError(error);
    }
}
