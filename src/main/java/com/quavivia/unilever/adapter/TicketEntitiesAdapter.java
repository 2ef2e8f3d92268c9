/*
 * Renders one ticket's detail screen as a single mixed list: a header, a discussion block, ticket
 * items, photos and section titles. getItemViewType maps each Row class to a code from 0 to 4 by
 * instanceof, onCreateViewHolder builds the view and holder for that code, and onBindViewHolder
 * casts both holder and row back by the same code. These three mappings must stay in step, or a
 * cast fails at bind time. Only photo rows report taps, and they report them as adapter positions
 * on clickSubject.
 */
package com.quavivia.unilever.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavivia.unilever.data.model.automatica.Discussion;
import com.quavivia.unilever.data.model.automatica.Photo;
import com.quavivia.unilever.data.model.automatica.TicketItem;
import com.quavivia.unilever.view.DiscussionView;
import com.quavivia.unilever.view.RemovableTextView;
import com.quavivia.unilever.view.SectionView;
import com.quavivia.unilever.view.TicketItemView;
import com.quavivia.unilever.view.TicketView;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class TicketEntitiesAdapter extends RecyclerView.Adapter<TicketEntitiesAdapter.ViewHolder> {

    /**
     * Callers add Row objects here directly; a Row that is not one of the five nested classes
     * makes getItemViewType throw.
     */
    public final List<Row> items = new ArrayList<>();
    /**
     * Emits the adapter position of a tapped photo row rather than the Photo, so subscribers map
     * it back through items; the value can be RecyclerView.NO_POSITION (-1) while a layout is
     * pending.
     */
    public final Subject<Integer> clickSubject = PublishSubject.create();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // Codes must match getItemViewType; for example a PhotoRow yields 3, which builds a
        // RemovableTextView inside a PhotoViewHolder.
        switch (viewType) {
            case 0: {
                TicketView view = new TicketView(context);
                return new TicketViewHolder(view);
            }
            case 1: {
                DiscussionView view = new DiscussionView(context);
                return new DiscussionViewHolder(view);
            }
            case 2: {
                TicketItemView view = new TicketItemView(context);
                return new TicketItemViewHolder(view);
            }
            case 3: {
                RemovableTextView view = new RemovableTextView(context);
                return new PhotoViewHolder(view);
            }
            case 4: {
                SectionView view = new SectionView(context);
                return new SectionViewHolder(view);
            }
            default:
                // Reached only if getItemViewType returns a code with no case here.
                throw new IllegalStateException("Unknown viewType: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The code is derived again from the row, so each cast below matches the holder that
        // onCreateViewHolder built for the same code.
        int viewType = getItemViewType(position);
        Row row = items.get(position);

        if (viewType == 0) {
            ((TicketViewHolder) holder).bindData(((TicketHeaderRow) row).ticketRow);
        } else if (viewType == 1) {
            ((DiscussionViewHolder) holder).bindData(((DiscussionRow) row).discussions);
        } else if (viewType == 2) {
            ((TicketItemViewHolder) holder).bindData(((TicketItemRow) row).ticketItem);
        } else if (viewType == 3) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
            photoViewHolder.bindData(((PhotoRow) row).photo);
            photoViewHolder.setClickSubject(clickSubject);
        } else if (viewType == 4) {
            ((SectionViewHolder) holder).bindData(((SectionRow) row).title);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // None of the five row classes extends another, so the order of these checks does not
        // change the result.
        Row row = items.get(position);

        if (row instanceof TicketHeaderRow) {
           return 0;
        } else if (row instanceof DiscussionRow) {
           return 1;
        } else if (row instanceof TicketItemRow) {
            return 2;
        } else if (row instanceof PhotoRow) {
            return 3;
        } else if (row instanceof SectionRow) {
            return 4;
        }

        // A null entry also ends here, because instanceof is false for null.
        throw new IllegalArgumentException("Unknown item type:" + row);
    }

    /**
     * Holder for code 4; shows a SectionRow's title.
     */
    private static class SectionViewHolder extends ViewHolder {

        SectionView sectionView;

        public SectionViewHolder(@NonNull SectionView itemView) {
            super(itemView);
            sectionView = itemView;
        }

        void bindData(String title) {
            sectionView.setTitle(title);
        }

    }

    /**
     * Holder for code 3; shows a photo as a numbered, non-removable label.
     */
    private static class PhotoViewHolder extends ViewHolder {

        RemovableTextView removableTextView;

        public PhotoViewHolder(@NonNull RemovableTextView itemView) {
            super(itemView);
            removableTextView = itemView;
        }

        void bindData(Photo photo) {
            // Formats the photo id with the device locale; for example id 7 gives "Фото #7".
            removableTextView.setTitle(String.format(Locale.getDefault(), "Фото #%d", photo.id));
            // Removal is turned off, so the label can be tapped but not removed in this list.
            removableTextView.setAllowRemove(false);
        }

        void setClickSubject(Subject<Integer> subject) {
            // The position is read when the click happens, not at bind time, so it reflects where
            // the holder sits at that moment.
            removableTextView.clicks().map(e -> getAdapterPosition()).subscribe(subject);
        }
    }

    private static class TicketItemViewHolder extends ViewHolder {

        TicketItemView ticketItemView;

        public TicketItemViewHolder(@NonNull TicketItemView itemView) {
            super(itemView);
            ticketItemView = itemView;
        }

        void bindData(TicketItem ticketItem) {
            ticketItemView.setItem(ticketItem);
        }
    }


    private static class DiscussionViewHolder extends ViewHolder {

        DiscussionView discussionView;

        public DiscussionViewHolder(@NonNull DiscussionView itemView) {
            super(itemView);
            discussionView = itemView;
        }

        void bindData(Collection<Discussion> discussions) {
            discussionView.setDiscussions(discussions);
        }

    }

    /**
     * Holder for code 0; it uses the same TicketView and TicketRow type as TicketsAdapter.
     */
    private static class TicketViewHolder extends ViewHolder {

        TicketView ticketView;

        TicketViewHolder(@NonNull TicketView itemView) {
            super(itemView);
            ticketView = itemView;
        }

        void bindData(TicketsAdapter.TicketRow item) {
            ticketView.setTicket(item);
        }

    }

    /**
     * Common base class, so the adapter can be typed on one holder class while onCreateViewHolder
     * returns the five subclasses.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    /**
     * Marker with no methods; a row's kind is decided only by its class through instanceof.
     */
    public interface Row {}

    /**
     * Code 0; wraps the ticket shown at the top.
     */
    public static class TicketHeaderRow implements Row
    {
        final TicketsAdapter.TicketRow ticketRow;

        public TicketHeaderRow(TicketsAdapter.TicketRow ticketRow) {
            this.ticketRow = ticketRow;
        }
    }

    /**
     * Code 1; one row carries the whole discussion collection, and one DiscussionView shows all of
     * it.
     */
    public static class DiscussionRow implements Row
    {
        final Collection<Discussion> discussions;

        public DiscussionRow(Collection<Discussion> discussions) {
            this.discussions = discussions;
        }

    }

    /**
     * Code 2; one row per ticket item.
     */
    public static class TicketItemRow implements Row
    {
        final TicketItem ticketItem;

        public TicketItemRow(TicketItem ticketItem) {
            this.ticketItem = ticketItem;
        }
    }

    /**
     * Code 3; getPhoto gives callers outside the package access to the photo, for example after
     * mapping a clicked position back through items.
     */
    public static class PhotoRow implements Row
    {
        final Photo photo;

        public PhotoRow(Photo photo) {
            this.photo = photo;
        }

        public Photo getPhoto() {
            return photo;
        }
    }

    /**
     * Code 4; a plain heading between groups of rows.
     */
    public static class SectionRow implements Row
    {
        final String title;

        public SectionRow(String title) {
            this.title = title;
        }
    }
}
