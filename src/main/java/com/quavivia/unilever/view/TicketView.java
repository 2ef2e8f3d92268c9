/*
 * Builds a tappable ticket row: a padded vertical column with a bold name, an INN line, a types
 * line and a status row, followed by a full-width divider. setTicket copies a
 * TicketsAdapter.TicketRow into those views. It replaces empty name and INN with "-", and null
 * status and update time with empty text. The status row splits its width: the status takes all
 * free space, and the update time keeps its natural width at the end.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavivia.automatica.R;
import com.quavivia.unilever.adapter.TicketsAdapter;

import java.util.Collection;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Tickets list row: client name and INN, the ticket types, and the status with the update time.
 */
public class TicketView extends LinearLayout {

    private TextView fullNameView;
    private TextView innView;
    private TextView typesView;
    private TextView statusView;
    private TextView updatedView;

    public TicketView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout contentLayout = new LinearLayout(context);
        int padding = AndroidUtilities.dp(16);
        contentLayout.setPadding(padding, padding / 2, padding, padding / 2);
        contentLayout.setOrientation(VERTICAL);
        TypedValue outValue = new TypedValue();
        // The platform's pressed-state background marks the row as tappable.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        // The pressed background goes on the content column rather than on this view, so the
        // divider below is not highlighted on touch.
        contentLayout.setBackgroundResource(outValue.resourceId);
        addView(contentLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        fullNameView = new TextView(context);
        fullNameView.setTextSize(16);
        fullNameView.setTypeface(Typeface.DEFAULT_BOLD);
        fullNameView.setTextColor(Theme.getColor("chats_name"));
        contentLayout.addView(fullNameView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        innView = new TextView(context);
        innView.setTextColor(ContextCompat.getColor(context, R.color.gray_700));
        contentLayout.addView(innView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        typesView = new TextView(context);
        typesView.setTextColor(ContextCompat.getColor(context, R.color.gray_900));
        contentLayout.addView(typesView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout statusRow = new LinearLayout(context);
        statusRow.setOrientation(HORIZONTAL);
        contentLayout.addView(statusRow, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        statusView = new TextView(context);
        statusView.setTextSize(12);
        statusView.setAllCaps(true);
        statusView.setTypeface(Typeface.DEFAULT_BOLD);
        statusView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
        // Zero width with weight 1 lets a long status wrap instead of pushing the update time off
        // the row.
        statusRow.addView(statusView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        updatedView = new TextView(context);
        updatedView.setTextSize(12);
        updatedView.setGravity(Gravity.END);
        updatedView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
        statusRow.addView(updatedView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
        addView(divider, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 1));
    }

    public void setTicket(TicketsAdapter.TicketRow row) {
        fullNameView.setText(TextUtils.isEmpty(row.getFullName()) ? "-" : row.getFullName());
        // An empty or null INN shows as "-" after the localized label, as in the other client
        // views.
        innView.setText(String.format("%s: %s", LocaleController.getString("Inn", R.string.Inn), TextUtils.isEmpty(row.getInn()) ? "-" : row.getInn()));

        // Type codes such as "client_create" and "store_create" have no titles, so they are joined
        // as they are.
        Collection<String> types = row.getTypes();
        // For example, types ["client_create", "store_create"] show as "client_create,
        // store_create"; a null collection gives empty text.
        typesView.setText(types == null ? "" : TextUtils.join(", ", types));
        // A null or empty collection removes the line from layout, so a row with no types has no
        // blank gap.
        typesView.setVisibility(types == null || types.isEmpty() ? View.GONE : View.VISIBLE);

        // Status and update time are shown as given, with no formatting; null becomes empty text
        // so a reused row does not keep its previous ticket's values.
        statusView.setText(row.getStatus() == null ? "" : row.getStatus());

        updatedView.setText(row.getUpdatedAt() == null ? "" : row.getUpdatedAt());
    }
}
