// Stand-in for the host messenger app's RecyclerListView: only the nested types this plug-in uses.
package org.telegram.ui.Components;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Not a view here, unlike the host's class, which extends RecyclerView.
 */
public class RecyclerListView {

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    /** An adapter that tells which rows take clicks. */
    public abstract static class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public abstract boolean isEnabled(RecyclerView.ViewHolder holder);
    }
}
