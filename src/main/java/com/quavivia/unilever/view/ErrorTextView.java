/*
 * Shows a centered white-on-red banner whose text defaults to the unknown-error string; callers
 * can replace that text with setText, since this is a plain TextView.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavivia.automatica.R;

import org.telegram.messenger.AndroidUtilities;

public class ErrorTextView
  extends TextView {

  public ErrorTextView(Context context) {
    super(context);

    setGravity(Gravity.CENTER);
    setText(R.string.AutomaticaUnknownError);
    setBackgroundColor(ContextCompat.getColor(context, R.color.red_500));
    setTextColor(ContextCompat.getColor(context, R.color.white));
    int padding = AndroidUtilities.dp(8);
    setPaddingRelative(padding, padding, padding, padding);
  }
}
