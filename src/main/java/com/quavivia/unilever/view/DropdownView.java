/*
 * Shows a titled text field with a drop-down arrow that callers use to open a picker. The field
 * reports finger-up touches through getSpinnerClicks, and the caller writes the chosen value back
 * with setValue. When built disabled, the field is greyed and the click stream is empty, so
 * subscribers receive nothing. The arrow and the field's error icon share the end edge, so
 * setError and setCustomError hide the arrow while an error shows and restore it when the error is
 * cleared.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding3.view.RxView;
import com.quavivia.automatica.R;

import io.reactivex.Observable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class DropdownView extends LinearLayout
    implements ValidatedView {

  private TextView titleView;
  private ImageView dropDownMark;
  private EditText valueEditText;
  /**
   * Either a stream of finger-up touches on valueEditText or, when disabled, an empty Observable
   * that completes at once.
   */
  private Observable<MotionEvent> spinnerClicks;

  public DropdownView(Context context) {
    // Defaults to an enabled dropdown.
    this(context, true);
  }

  public DropdownView(Context context, boolean enabled) {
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

    FrameLayout editLayout = new FrameLayout(context);
    contentLayout.addView(editLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    valueEditText = new EditText(context);
    valueEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    valueEditText.setTextColor(Theme.getColor("chats_name"));
    valueEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    valueEditText.setSingleLine();

    valueEditText.setEnabled(enabled);

    if (enabled) {
      // The predicate passes only ACTION_UP, so one tap emits one event instead of one each for
      // down, move and up.
      spinnerClicks = RxView.touches(valueEditText, me -> me.getAction() == MotionEvent.ACTION_UP);
    } else {
      spinnerClicks = Observable.empty();

      valueEditText.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
    }

    editLayout.addView(valueEditText, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    dropDownMark = new ImageView(context);
    dropDownMark.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_down));
    dropDownMark.setColorFilter(ContextCompat.getColor(context, R.color.gray_500));
    editLayout.addView(dropDownMark, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, 0, 0));

    View divider = new View(context);
    divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
    addView(divider, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 1));
  }

  public void setTitle(String title, boolean canBeEmpty) {
    // A required field gets " *" appended; "Store" with canBeEmpty false shows "Store *".
    titleView.setText(!canBeEmpty ? title + " *" : title);
  }

  public void setValue(String value) {
    valueEditText.setText(value);
    // Setting a value also clears any error message on the field.
    valueEditText.setError(null);
  }

  public void setError(boolean errored) {
    if (errored) {
      dropDownMark.setVisibility(View.GONE);
      valueEditText.setError(LocaleController.getString("FieldRequired", R.string.FieldRequired));
    } else {
      dropDownMark.setVisibility(View.VISIBLE);
      valueEditText.setError(null);
    }
  }

  public Observable<MotionEvent> getSpinnerClicks() {
    return spinnerClicks;
  }

  @Override
  public void setCustomError(String errorMessage) {
    // Null clears the error and shows the arrow again; a non-null message hides the arrow while it
    // is displayed.
    dropDownMark.setVisibility(errorMessage == null ? View.VISIBLE : View.GONE);
    valueEditText.setError(errorMessage);
  }
}
