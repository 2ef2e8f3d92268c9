// Stand-in for the host messenger app's action bar menu item: only the members this plug-in calls.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * An icon in the action bar menu; as a search field it opens an edit field in the bar.
 */
public class ActionBarMenuItem extends FrameLayout {

    /**
     * The host app's search listener also has onTextChanged and canCollapseSearch. This one has
     * neither, so typing in the field is not reported and no listener can keep the field from
     * closing.
     */
    public static class ActionBarMenuItemSearchListener {
        public void onSearchExpand() {
        }

        public void onSearchCollapse() {
        }

        public void onSearchPressed(EditText editText) {
        }
    }

    private final ActionBarMenu parentMenu;
    private final ImageView iconView;
    private EditText searchField;
    private ActionBarMenuItemSearchListener listener;
    private boolean searchOpen;

    ActionBarMenuItem(Context context, ActionBarMenu menu, int icon) {
        super(context);
        parentMenu = menu;
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setImageResource(icon);
        addView(iconView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    /**
     * Makes this item a search toggle: a click opens or closes a search field in the bar.
     */
    public ActionBarMenuItem setIsSearchField(boolean value) {
        if (value && searchField == null) {
            searchField = new EditText(getContext());
            searchField.setSingleLine(true);
            searchField.setBackground(null);
            searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchField.setVisibility(GONE);
            searchField.setOnEditorActionListener((v, actionId, event) -> {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    AndroidUtilities.hideKeyboard(searchField);
                    if (listener != null) {
                        listener.onSearchPressed(searchField);
                    }
                    return true;
                }
                return false;
            });
            setItemsColor(parentMenu.parentActionBar.getItemsColor());
            parentMenu.parentActionBar.addSearchField(searchField);
            setOnClickListener(v -> {
                if (searchOpen) {
                    closeSearch();
                } else {
                    openSearch(true);
                }
            });
        }
        return this;
    }

    public ActionBarMenuItem setActionBarMenuItemSearchListener(ActionBarMenuItemSearchListener listener) {
        this.listener = listener;
        return this;
    }

    public void setSearchFieldHint(CharSequence hint) {
        if (searchField != null) {
            searchField.setHint(hint);
        }
    }

    public EditText getSearchField() {
        return searchField;
    }

    /**
     * Shows the search field over the title and focuses it, with the keyboard if asked.
     */
    public void openSearch(boolean openKeyboard) {
        if (searchField == null || searchOpen) {
            return;
        }
        searchOpen = true;
        searchField.setVisibility(VISIBLE);
        parentMenu.parentActionBar.onSearchToggled(this, true);
        searchField.requestFocus();
        if (openKeyboard) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        if (listener != null) {
            listener.onSearchExpand();
        }
    }

    /**
     * Clears and hides the search field and shows the title again.
     */
    void closeSearch() {
        if (!searchOpen) {
            return;
        }
        searchOpen = false;
        searchField.setText("");
        searchField.setVisibility(GONE);
        AndroidUtilities.hideKeyboard(searchField);
        parentMenu.parentActionBar.onSearchToggled(this, false);
        if (listener != null) {
            listener.onSearchCollapse();
        }
    }

    void setItemsColor(int color) {
        iconView.setColorFilter(color);
        if (searchField != null) {
            searchField.setTextColor(color);
            // The hint is the same colour at half opacity.
            searchField.setHintTextColor((color & 0x00ffffff) | 0x88000000);
        }
    }
}
