/*
 * Shows a list of tickets as TicketView rows taken from the public items list, and emits the bound
 * TicketRow on clickSubject when a row is tapped. TicketRow is the shared ticket contract here:
 * AutomaticaDraft implements it, and TicketEntitiesAdapter's header row uses it too.
 */
package com.quavivia.unilever.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavivia.unilever.view.TicketView;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.ViewHolder> {

    public final List<TicketRow> items = new ArrayList<>();
    /**
     * Observers see only taps made after they subscribe.
     */
    public final PublishSubject<TicketRow> clickSubject = PublishSubject.create();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TicketView ticketView = new TicketView(parent.getContext());
        return new ViewHolder(ticketView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TicketRow item = items.get(position);
        holder.bindData(item);

        // Replaced on every bind and capturing the row itself, so a recycled holder emits its
        // current row.
        holder.setOnClickListener((v) -> clickSubject.onNext(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TicketView ticketView;

        public ViewHolder(@NonNull TicketView ticketView) {
            super(ticketView);
            this.ticketView = ticketView;
        }

        void bindData(TicketRow item) {
            ticketView.setTicket(item);
        }

        void setOnClickListener(View.OnClickListener onClickListener) {
            ticketView.setOnClickListener(onClickListener);
        }
    }

    /**
     * The fields TicketView.setTicket receives; AutomaticaDraft returns fixed values for id,
     * status and updated time.
     */
    public interface TicketRow {

        long getId();

        String getInn();

        String getStatus();

        String getFullName();

        String getUpdatedAt();

        Collection<String> getTypes();
    }
}
