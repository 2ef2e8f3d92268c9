// Stand-in for the host messenger app's BaseLocationAdapter: only the members this plug-in uses.
package org.telegram.ui.Adapters;

import org.telegram.ui.Components.RecyclerListView;

public abstract class BaseLocationAdapter extends RecyclerListView.SelectionAdapter {

    /** True while a place search is running. */
    protected boolean searching;
}
