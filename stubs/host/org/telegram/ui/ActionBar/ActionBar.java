// Stand-in for the host messenger app's ActionBar: only the members this plug-in calls.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The bar over a fragment: a back button, a title and a menu of items at its end.
 */
public class ActionBar extends FrameLayout {

    public static class ActionBarMenuOnItemClick {
        // id -1 is the back button.
        public void onItemClick(int id) {
        }
    }

    private static final int HEIGHT = 56;

    private final ImageView backButton;
    private final TextView titleTextView;
    private ActionBarMenu menu;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;
    private int itemsColor = Color.WHITE;
    private int itemsBackgroundColor;
    // The menu item whose search field is open, or null.
    private ActionBarMenuItem openSearchItem;

    public ActionBar(Context context) {
        super(context);
        backButton = new ImageView(context);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setVisibility(GONE);
        backButton.setOnClickListener(v -> onBackPressed());
        addView(backButton, LayoutHelper.createFrame(54, HEIGHT, Gravity.START | Gravity.TOP));

        titleTextView = new TextView(context);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleTextView.setTextColor(itemsColor);
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, HEIGHT, Gravity.START | Gravity.TOP, 72, 0, 16, 0));
    }

    /**
     * The host app's bar is 48 dp in phone landscape and 64 dp on tablets, plus the status bar
     * when it occupies it. Here it is always 56 dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar always has its own height, whatever layout params it was added with.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(HEIGHT), MeasureSpec.EXACTLY));
    }

    public void setTitle(CharSequence title) {
        titleTextView.setText(title);
    }

    public String getTitle() {
        CharSequence title = titleTextView.getText();
        return title != null ? title.toString() : null;
    }

    public void setBackButtonImage(int resource) {
        backButton.setImageResource(resource);
        backButton.setVisibility(VISIBLE);
    }

    /**
     * Tints the title, the back button and the menu icons.
     */
    public void setItemsColor(int color, boolean isActionMode) {
        // isActionMode is ignored here, so a call for the action mode bar recolours the main bar.
        // The host app keeps the two colours apart.
        itemsColor = color;
        titleTextView.setTextColor(color);
        backButton.setColorFilter(color);
        if (menu != null) {
            for (int i = 0; i < menu.getChildCount(); i++) {
                ((ActionBarMenuItem) menu.getChildAt(i)).setItemsColor(color);
            }
        }
    }

    /**
     * Sets the pressed-state colour of the back button and the menu items.
     */
    public void setItemsBackgroundColor(int color, boolean isActionMode) {
        // isActionMode is ignored here as well.
        itemsBackgroundColor = color;
        backButton.setBackground(createSelector(color));
        if (menu != null) {
            for (int i = 0; i < menu.getChildCount(); i++) {
                menu.getChildAt(i).setBackground(createSelector(color));
            }
        }
    }

    // The bar has one layout here: these change nothing.
    public void setAllowOverlayTitle(boolean value) {
    }

    public void setOccupyStatusBar(boolean value) {
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    public ActionBarMenu createMenu() {
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            addView(menu, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, HEIGHT, Gravity.END | Gravity.TOP));
        }
        return menu;
    }

    /**
     * The back action: closes an open search field, else passes id -1 to the listener.
     * Returns false when there is no listener to take it.
     */
    public boolean onBackPressed() {
        if (openSearchItem != null) {
            openSearchItem.closeSearch();
            return true;
        }
        if (actionBarMenuOnItemClick != null) {
            actionBarMenuOnItemClick.onItemClick(-1);
            return true;
        }
        return false;
    }

    int getItemsColor() {
        return itemsColor;
    }

    int getItemsBackgroundColor() {
        return itemsBackgroundColor;
    }

    /**
     * Places a search field over the title, clear of the menu items.
     */
    void addSearchField(EditText searchField) {
        int right = menu != null ? menu.getChildCount() * ActionBarMenu.ITEM_WIDTH : 0;
        addView(searchField, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, HEIGHT, Gravity.START | Gravity.TOP, 72, 0, right, 0));
    }

    /**
     * The title is hidden while a search field is open.
     */
    void onSearchToggled(ActionBarMenuItem item, boolean open) {
        openSearchItem = open ? item : null;
        titleTextView.setVisibility(open ? INVISIBLE : VISIBLE);
    }

    static Drawable createSelector(int color) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }
}
