/*
 * Provides a titled text input with an optional help line, used as a form field that reports
 * touches and text changes as Rx streams. Setters adjust the keyboard (numeric, allowed
 * characters, capitalization, email) and can install a mask. A mask also fixes the lengths that
 * isValueValid accepts. pristine starts true and turns false when valueChanges sees a change after
 * the initial value, which happens only while something is subscribed.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class EditTextView
  extends LinearLayout
  implements ValidatedView {

  private TextView titleView;
  private EditText valueEditText;
  private Observable<MotionEvent> valueClicks;
  private Observable<CharSequence> valueChanges;
  private TextView helpView;

  /**
   * Cleared only inside valueChanges, so it stays true if that stream is never subscribed.
   */
  private boolean pristine = true;

  /**
   * -1 means no limit. The value is only stored and returned here for callers to apply.
   */
  private int maxLength = -1;
  /**
   * Both lengths stay null until setMask runs; isValueValid reads them only when hasMask is true.
   */
  private Integer maxValidLength;
  private Integer minValidLength;
  private boolean hasMask;

  public EditTextView(Context context) {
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

    valueEditText = new EditText(context);
    valueEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    valueEditText.setTextColor(Theme.getColor("chats_name"));
    valueEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    valueEditText.setSingleLine();

    valueClicks = RxView.touches(valueEditText, me -> me.getAction() == MotionEvent.ACTION_UP);

    valueChanges = RxTextView.textChanges(valueEditText)
      .skipInitialValue()
      .doOnNext(val -> pristine = false);

    contentLayout.addView(valueEditText, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    helpView = new TextView(context);
    helpView.setTextSize(12f);
    helpView.setVisibility(View.GONE);
    contentLayout.addView(helpView, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    View divider = new View(context);
    divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
    addView(divider, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 1));
  }

  public void setNumeric(boolean numeric) {
    // Replaces the whole input type, so flags set earlier by setCapitalize or setInputTypeEmail
    // are lost; call those afterwards.
    valueEditText.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
  }

  public void setNumeric(boolean numeric, String allowableChars) {
    setNumeric(numeric);
    if(numeric) {
      // allowableChars limits which characters can be typed. When numeric is false, any text
      // can be typed.
      valueEditText.setKeyListener(DigitsKeyListener.getInstance(allowableChars));
    } else {
      valueEditText.setKeyListener(TextKeyListener.getInstance());
    }
  }

  public void setCapitalize(boolean capitalize) {
    if(capitalize) {
      // OR and AND-NOT change only the sentence-caps bit and keep the other input-type bits.
      valueEditText.setInputType(valueEditText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    } else {
      valueEditText.setInputType(valueEditText.getInputType() & ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }
  }

  public void setHelp(String help) {
    // null hides the help line; any other string, even an empty one, shows it.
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

  public void setError(boolean errored) {
    if (errored) {
      valueEditText.setError(LocaleController.getString("FieldRequired", R.string.FieldRequired));
    } else {
      valueEditText.setError(null);
    }
  }

  public Observable<MotionEvent> getValueClicks() {
    return valueClicks;
  }

  public Observable<CharSequence> getValueChanges() {
    return valueChanges;
  }

  @Override
  public void setCustomError(String errorMessage) {
    valueEditText.setError(errorMessage);
  }

  public void setMask(String mask, String placeholder) {
    hasMask = true;

    // Stripping brackets gives the full formatted length; mask "([000]) [000]" becomes "(000)
    // 000", so maxValidLength is 9.
    String clearMask = mask.replace("[", "").replace("]", "");

    maxValidLength = clearMask.length();
    // Dropping spaces and parentheses gives the bare length; "(000) 000" becomes "000000", so
    // minValidLength is 6.
    String minimumMask = clearMask.replace(" ", "").replace("(", "").replace(")", "");
    minValidLength = minimumMask.length();

    InputFilter[] filters = new InputFilter[1];
    // Caps typed text at the formatted length so input can't run past the mask.
    filters[0] = new InputFilter.LengthFilter(maxValidLength);
    valueEditText.setFilters(filters);

    com.redmadrobot.inputmask.MaskedTextChangedListener listener =
      com.redmadrobot.inputmask.MaskedTextChangedListener.Companion.installOn(valueEditText, mask, null);

    // An explicit placeholder wins over the one the input-mask listener derives from the mask.
    valueEditText.setHint(placeholder == null ? listener.placeholder() : placeholder);
  }

  public Integer getMaxValidLength() {
    return maxValidLength;
  }

  public boolean isValueValid(String value) {
    if(!hasMask) {
      return true;
    }

    // A value made only of digits is checked against the short length and anything else against
    // the full one. With the mask above, "123456" and "(123) 456" pass and "12345" fails. An empty
    // value isn't all digits, so it must equal the full length.
    boolean isDigit = value.length() > 0 && value.matches("[0-9]+");

    if(!isDigit) {
      return value.length() == maxValidLength;
    }else {
      return value.length() == minValidLength;
    }
  }

  public void setLines(int lines) {
    // Turns off the single-line mode set in the constructor, then limits the field to the given
    // number of lines.
    valueEditText.setSingleLine(false);
    valueEditText.setMaxLines(lines);
  }

  public boolean isPristine() {
    return pristine;
  }

  public void setMaxLength(int length) {
    maxLength = length;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public void setInputTypeEmail() {
    // Replaces the input type as setNumeric does, which drops numeric and capitalization flags.
    valueEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
  }
}
