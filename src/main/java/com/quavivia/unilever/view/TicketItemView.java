/*
 * Renders one ticket item as a white card: a SectionView header named after the item's kind and a
 * list of TicketFieldView rows below it. setItem sets the header, then rebuilds the rows, adding
 * only fields whose property code name is in a fixed whitelist, so the same view can be filled
 * again with another item.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.quavivia.automatica.R;
import com.quavivia.unilever.data.model.automatica.Field;
import com.quavivia.unilever.data.model.automatica.TicketItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class TicketItemView extends LinearLayout {

    /**
     * Whitelist of property code names that get a row; matching is exact and case-sensitive, and
     * the repeated "name" add keeps a single entry in the set.
     */
    private static final Set<String> VISIBLE_FIELDS = new HashSet<>();
    static {
        VISIBLE_FIELDS.add("name");
        VISIBLE_FIELDS.add("activity_type");
        VISIBLE_FIELDS.add("opf");
        VISIBLE_FIELDS.add("payment_type");
        VISIBLE_FIELDS.add("bik");
        VISIBLE_FIELDS.add("account_number");
        VISIBLE_FIELDS.add("delay_days");
        VISIBLE_FIELDS.add("contract_begin");
        VISIBLE_FIELDS.add("contract_end");
        VISIBLE_FIELDS.add("contract_number");
        VISIBLE_FIELDS.add("old_client");
        VISIBLE_FIELDS.add("subject_code");
        VISIBLE_FIELDS.add("client_matrix");
        VISIBLE_FIELDS.add("name");
        VISIBLE_FIELDS.add("business_type");
        VISIBLE_FIELDS.add("ttu");
        VISIBLE_FIELDS.add("tt_region");
        VISIBLE_FIELDS.add("tt_address");
        VISIBLE_FIELDS.add("service_zone");
        VISIBLE_FIELDS.add("tt_kpp");
        VISIBLE_FIELDS.add("work_hours");
        VISIBLE_FIELDS.add("acceptance_hours");
        VISIBLE_FIELDS.add("lunch_hours");
        VISIBLE_FIELDS.add("contact_person");
        VISIBLE_FIELDS.add("contact_phone");
        VISIBLE_FIELDS.add("tt_specialty");
        VISIBLE_FIELDS.add("supervised_object_code");
    }

    private SectionView sectionView;
    private LinearLayout container;

    public TicketItemView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        setPadding(0, 0, 0, AndroidUtilities.dp(8));

        sectionView = new SectionView(context);
        addView(sectionView);

        container = new LinearLayout(context);
        container.setOrientation(VERTICAL);
        addView(container, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void initViews(Collection<Field> fieldsList) {
        // Clearing first keeps rows from a previously shown item from piling up when setItem is
        // called again.
        container.removeAllViews();
        // Rows follow the iteration order of the given collection; a field whose code name is not
        // listed is skipped.
        for (Field field : fieldsList) {
            if (VISIBLE_FIELDS.contains(field.property.codeName)) {
                TicketFieldView fieldView = new TicketFieldView(getContext());
                fieldView.setField(field);
                container.addView(fieldView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            }
        }
    }

    private void setSectionTitle(TicketItem ticketItem) {
        // 0 serves as the no-match marker, since valid resource ids are nonzero.
        int stringId = 0;
        if (ticketItem.codeName().equalsIgnoreCase("client")) {
            stringId = R.string.AutomaticaClient;
        } else if (ticketItem.codeName().equalsIgnoreCase("store")) {
            stringId = R.string.AutomaticaStore;
        }
        // For a code name other than client or store the header keeps its previous text, which on
        // a reused view is the last matched item's title.
        if (stringId != 0) {
            sectionView.setTitle(getContext().getString(stringId));
        }
    }

    public void setItem(TicketItem ticketItem) {
        setSectionTitle(ticketItem);
        initViews(ticketItem.getFields());
    }
}
