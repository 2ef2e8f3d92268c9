/*
 * Shows search results as a flat list with one AddressCell per pair, numbered from 1, and every
 * row can be tapped. Callers fill the public addresses list and notify the adapter. Only each
 * pair's first string is displayed.
 */
package com.quavivia.unilever.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quavivia.unilever.view.AddressCell;

import java.util.ArrayList;
import java.util.List;

import org.telegram.ui.Adapters.BaseLocationAdapter;
import org.telegram.ui.Components.RecyclerListView;

public class AddressActivitySearchAdapter extends BaseLocationAdapter {

    private Context mContext;

    public final List<Pair<String, String>> addresses = new ArrayList<>();

    public AddressActivitySearchAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddressCell view = new AddressCell(mContext);
        return new RecyclerListView.Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AddressCell cell = (AddressCell) holder.itemView;
        // The third argument is false only for the last row. With 3 results, rows 1 and 2 pass
        // true and row 3 passes false.
        cell.setAddress(position + 1, addresses.get(position).first, position != addresses.size() - 1);
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        return true;
    }

}
