package com.quavivia.unilever.data.model.automatica;

import java.util.Collection;

/**
 * Form entity sent as a ticket: it carries the user's comment and the ticket status ("draft" for
 * a ticket restored from a draft, null for a new one).
 */
public abstract class Ticket extends FormEntity {

    /**
     * Package-private, so subclasses in this package may set it directly; it is null until set.
     */
    String comment;
    /**
     * No constructor sets it, so it stays null, meaning a new ticket, until setStatus is called.
     */
    private String status;

    Ticket(long id, String action, String entity, Property[] properties) {
        super(id, action, entity, properties);
    }

    Ticket(long id, String action, String entity, Collection<Field> fields) {
        super(id, action, entity, fields);
    }

    Ticket(long id, String action, String entity, Property[] properties, Collection<PropertyValue> propertyValues) {
        super(id, action, entity, properties, propertyValues);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
