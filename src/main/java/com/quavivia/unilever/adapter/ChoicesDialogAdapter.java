/*
 * Shows a list of choices, each a triple of title, subtitle and additional text, using the
 * layout_choices_dialog row layout. A tap on a row calls the shared DialogInterface listener with
 * a null dialog and the row's position. Empty or null subtitle and additional text hide their
 * views, and the title padding is adjusted to match.
 */
package com.quavivia.unilever.adapter;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavivia.automatica.R;
import com.quavivia.unilever.util.Triple;

import java.util.List;

import org.telegram.messenger.AndroidUtilities;

public class ChoicesDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held as passed, not copied. Changes made to it by the caller show up after a
     * notify call.
     */
    public final List<Triple<String, String, String>> items;
    /**
     * Must be set before any row is tapped, because the click handler calls it without a null
     * check.
     */
    public DialogInterface.OnClickListener listener;

    public ChoicesDialogAdapter(List<Triple<String, String, String>> items) {
        this.items = items;
    }

    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_choices_dialog, parent, false);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Triple<String, String, String> item = items.get(position);
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.bindData(item);
        holder.itemView.setOnClickListener(v -> {
            // The position is the one captured at bind time, and the dialog argument is always
            // null.
            listener.onClick(null, position);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleTextView;
        private final TextView subtitleTextView;
        private final TextView additionalTextView;

        public ViewHolder(ViewGroup root) {
            super(root);
            // The three TextViews are found by child index, so the layout's first three children
            // must be the title, subtitle and additional text, in that order.
            titleTextView = (TextView) root.getChildAt(0);
            subtitleTextView = (TextView) root.getChildAt(1);
            additionalTextView = (TextView) root.getChildAt(2);
        }

        void bindData(Triple<String, String, String> item) {
            titleTextView.setText(item.first);
            // Title padding is cleared only when both the subtitle and the additional text are
            // non-empty; otherwise the layout's 8dp above and below is set again for a recycled row.
            if (item.second != null && !item.second.isEmpty() && item.third != null && !item.third.isEmpty()) {
                titleTextView.setPadding(0, 0, 0, 0);
            } else {
                titleTextView.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
            }

            // A null or empty subtitle hides the view, but setText still runs so that a recycled
            // row never keeps stale text.
            subtitleTextView.setVisibility(
                    item.second == null || item.second.isEmpty() ? View.GONE : View.VISIBLE
            );
            subtitleTextView.setText(item.second);

            additionalTextView.setVisibility(
                    item.third == null || item.third.isEmpty() ? View.GONE : View.VISIBLE
            );
            additionalTextView.setText(item.third);
        }

    }

}
