// Replaces the input-mask library (com.redmadrobot:input-mask-android), which is not served:
// only the members this plug-in calls, written from the callers (EditTextView, FindEditTextView).
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats an EditText's text to a mask as it is typed.
 * <p>
 * Mask syntax: each character inside square brackets is one slot for a typed character,
 * {@code 0} a digit and any other one (e.g. {@code _}) a letter or digit; everything outside the
 * brackets is a literal, inserted by the listener. E.g. with {@code "[0] ([000]) [000]"} typing
 * "7900123" gives "7 (900) 123".
 * <p>
 * The text is matched against the mask from the start: a character equal to the next literal is
 * taken as that literal, a character fitting the next slot fills it (missing literals before it
 * are inserted), any other character is dropped. Literals after the last typed character are not
 * added, so deleting a character never leaves the text stuck on a literal.
 */
public class MaskedTextChangedListener implements TextWatcher {

    public static final Companion Companion = new Companion();

    /** Receives the formatted text's typed characters after each change. */
    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue);
    }

    public static final class Companion {

        private Companion() {
        }

        /** Sets a new listener for the mask as the TextWatcher of editText and returns it. */
        public MaskedTextChangedListener installOn(EditText editText, String mask, ValueListener valueListener) {
            MaskedTextChangedListener listener = new MaskedTextChangedListener(mask, valueListener);
            editText.addTextChangedListener(listener);
            // Text already there is formatted as well.
            listener.afterTextChanged(editText.getText());
            return listener;
        }
    }

    private static final char DIGIT = '0';

    // One entry per mask position; slots[i] tells whether chars[i] is a slot or a literal.
    private final char[] chars;
    private final boolean[] slots;
    private final ValueListener valueListener;
    private boolean formatting;

    public MaskedTextChangedListener(String mask, ValueListener valueListener) {
        this.valueListener = valueListener;
        StringBuilder symbols = new StringBuilder();
        StringBuilder kinds = new StringBuilder();
        boolean inBrackets = false;
        for (char c : mask.toCharArray()) {
            if (c == '[') {
                inBrackets = true;
            } else if (c == ']') {
                inBrackets = false;
            } else {
                symbols.append(c);
                kinds.append(inBrackets ? 's' : 'l');
            }
        }
        chars = symbols.toString().toCharArray();
        slots = new boolean[chars.length];
        for (int i = 0; i < chars.length; i++) {
            slots[i] = kinds.charAt(i) == 's';
        }
    }

    /**
     * The mask's blank form: every slot shown as "_", the literals as they are
     * ("[0] ([000]) [000] [00] [00]" gives "_ (___) ___ __ __").
     */
    public String placeholder() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            sb.append(slots[i] ? '_' : chars[i]);
        }
        return sb.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Replacing the text calls this watcher again; that nested call does nothing.
        if (formatting) return;
        String text = editable.toString();
        StringBuilder value = new StringBuilder();
        String formatted = format(text, value);
        if (!formatted.equals(text)) {
            // The cursor keeps its place among the typed characters: it goes to the end of the
            // formatted text before it.
            int cursor = Selection.getSelectionEnd(editable);
            int newCursor = cursor < 0 || cursor >= text.length() ? formatted.length()
                    : format(text.substring(0, cursor), new StringBuilder()).length();
            formatting = true;
            try {
                editable.replace(0, editable.length(), formatted);
            } finally {
                formatting = false;
            }
            Selection.setSelection(editable, Math.min(newCursor, editable.length()));
        }
        if (valueListener != null) {
            valueListener.onTextChanged(editable.length() == chars.length, value.toString());
        }
    }

    /** Formats text to the mask (see the class comment); the slot characters go to value. */
    private String format(String text, StringBuilder value) {
        StringBuilder out = new StringBuilder();
        int m = 0;
        for (int t = 0; t < text.length() && m < chars.length; t++) {
            char c = text.charAt(t);
            int k = m;
            // Literals up to the next slot: a typed character equal to one of them is that literal.
            while (k < chars.length && !slots[k] && chars[k] != c) k++;
            if (k < chars.length && !slots[k]) {
                for (int i = m; i <= k; i++) out.append(chars[i]);
                m = k + 1;
                continue;
            }
            if (k < chars.length && fits(chars[k], c)) {
                // The literals before the slot are inserted.
                for (int i = m; i < k; i++) out.append(chars[i]);
                out.append(c);
                value.append(c);
                m = k + 1;
            }
            // Any other character is dropped.
        }
        // Literals after the last typed character are never appended here; the library's
        // autocomplete, on by default, appends them.
        return out.toString();
    }

    private static boolean fits(char slot, char c) {
        // Every slot but 0 takes a letter or digit here; the library reads A as a letter only and
        // 9, a and - as optional slots.
        return slot == DIGIT ? Character.isDigit(c) : Character.isLetterOrDigit(c);
    }
}
