/*
 * Shows client search results in a RecyclerView: each holder wraps a new ClientView, each bind
 * passes the ClientRow at that position to it, and a tap pushes that same row into clickSubject.
 * The row list is the public items field, which callers fill directly; nothing here tells the
 * RecyclerView that it changed.
 */
package com.quavivia.unilever.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavivia.unilever.view.ClientView;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class SearchClientAdapter extends RecyclerView.Adapter<SearchClientAdapter.ViewHolder> {

    public final List<ClientRow> items = new ArrayList<>();
    /**
     * A PublishSubject delivers only to observers subscribed at the moment of the tap, so taps
     * made before anyone subscribes are dropped.
     */
    public final PublishSubject<ClientRow> clickSubject = PublishSubject.create();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ClientView clientView = new ClientView(parent.getContext());
        return new ViewHolder(clientView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Reads the row by position, so items must not shrink between the RecyclerView's count
        // query and this bind.
        ClientRow item = items.get(position);
        holder.bindData(item);
        // The listener is replaced on every bind and captures the row itself, so a recycled holder
        // emits the row it shows now, not one it showed earlier.
        holder.setOnClickListener((v) -> clickSubject.onNext(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ClientView clientView;

        public ViewHolder(@NonNull ClientView clientView) {
            super(clientView);
            this.clientView = clientView;
        }

        void bindData(ClientRow item) {
            clientView.setClient(item);
        }

        void setOnClickListener(View.OnClickListener onClickListener) {
            clientView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Read-only contract that ClientView.setClient receives and that clickSubject carries back to
     * subscribers.
     */
    public interface ClientRow {

        boolean isPartner();

        String getInn();

        String getFullName();

        String get1cName();

        String getAddress();

        String getTrustReport();

        Boolean isDissolved();

        boolean isOneCInProcessing();

        String getBlockData();

        String getCode1c();

        String getContractNumber();

        String getUpdatedDate();

    }
}
