/*
 * Form item built by passing the reference data and a received Item to AutomaticaItem.
 */
package com.quavivia.unilever.data.model.automatica;

public class TicketItem extends AutomaticaItem {

    public TicketItem(Static aStatic, Item item) {
        super(aStatic, item);
    }

}
