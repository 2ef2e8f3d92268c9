/*
 * Abstract base for client tickets. It fixes the entity to "client", keeps a map of photos, and
 * reads delay days and the INN-based flag from the ticket's values. Subclasses supply the operator
 * calculation for a given delay.
 */
package com.quavivia.unilever.data.model.automatica;

import com.quavivia.unilever.view.ClientShortView;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ClientTicket extends Ticket implements ClientShortView.ClientViewInterface, SendJson {

    /**
     * Insertion-ordered when built here; the full constructor stores the caller's map itself, not
     * a copy.
     */
    public final Map<String, String> photos;

    ClientTicket(long id, String action, Property[] properties) {
        super(id, action, "client", properties);
        photos = new LinkedHashMap<>();
    }

    ClientTicket(long id, String action, Collection<Field> fields) {
        super(id, action, "client", fields);
        photos = new LinkedHashMap<>();
    }

    public ClientTicket(long id, String action, Property[] properties, Collection<PropertyValue> propertyValues, Map<String, String> photos, String comment) {
        super(id, action, "client", properties, propertyValues);
        this.photos = photos;
        this.comment = comment;
    }

    public String getDelayDays() {
        return getValue("delay_days");
    }

    /**
     * True only for a non-null INN of exactly 12 characters, and it is re-evaluated on each call.
     */
    public boolean isIp() {
        return getInn() != null && getInn().length() == 12;
    }

    public abstract int calculateOperator(long delayDays);

    /**
     * Empty by default; subclasses may return their own block data.
     */
    public String getBlockData() {
        return "";
    }
}
