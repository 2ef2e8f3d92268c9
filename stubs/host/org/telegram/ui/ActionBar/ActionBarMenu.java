// Stand-in for the host messenger app's action bar menu: only the members this plug-in calls.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

/**
 * A row of icon items at the end of the action bar.
 */
public class ActionBarMenu extends LinearLayout {

    static final int ITEM_WIDTH = 48;

    final ActionBar parentActionBar;

    ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        parentActionBar = actionBar;
        setOrientation(HORIZONTAL);
    }

    /**
     * Adds an item showing the icon, tinted as the bar's items; the id is kept as the item's tag.
     */
    public ActionBarMenuItem addItem(int id, int icon) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, icon);
        item.setTag(id);
        item.setItemsColor(parentActionBar.getItemsColor());
        item.setBackground(ActionBar.createSelector(parentActionBar.getItemsBackgroundColor()));
        addView(item, new LinearLayout.LayoutParams(AndroidUtilities.dp(ITEM_WIDTH), LayoutParams.MATCH_PARENT));
        return item;
    }
}
