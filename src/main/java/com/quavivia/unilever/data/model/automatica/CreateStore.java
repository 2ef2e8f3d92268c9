/*
 * Store entry with action "create" that is made together with a new client ticket.
 */
package com.quavivia.unilever.data.model.automatica;

import java.util.Collection;

public class CreateStore extends FormEntity {

    /**
     * Gives a fresh store a negative id from the current time, which keeps it apart from id 0 and
     * from positive ids; two stores made in the same millisecond share an id.
     */
    public CreateStore(Property[] properties) {
        super(-System.currentTimeMillis(), "create", "store", properties);
    }

    public CreateStore(Property[] properties, Collection<PropertyValue> propertyValues) {
        super(0, "create", "store", properties, propertyValues);
    }

    public CreateStore(long id, Property[] properties, Collection<PropertyValue> propertyValues) {
        super(id, "create", "store", properties, propertyValues);
    }

}
