/*
 * Abstract base for store tickets that fixes the entity to "store". Subclasses call
 * initClientInfoFields to fill store fields from a client's info fields.
 */
package com.quavivia.unilever.data.model.automatica;

import java.util.Collection;

public abstract class StoreTicket extends Ticket implements SendJson {

    StoreTicket(long id, String action, Property[] storeProperties) {
        super(id, action, "store", storeProperties);

    }

    StoreTicket(long id, String action, Collection<Field> fields) {
        super(id, action, "store", fields);
    }

    public StoreTicket(
        long id,
        String action,
        Property[] storeProperties,
        Collection<PropertyValue> propertyValues
    ) {
        super(id, action, "store", storeProperties, propertyValues);
    }

    /**
     * For each client field that is an info property, copies its value into every store field with
     * the same property id; other fields keep their values. Values are set directly, so isUpdated
     * stays unchanged.
     */
    protected void initClientInfoFields(Collection<Field> clientInfoFields) {
        for (Field field : clientInfoFields) {
            if (field.property.entity.equalsIgnoreCase("client") && field.property.info) {
                for (Field storeField : getFields()) {
                    if (field.property.id == storeField.property.id) {
                        storeField.value = field.value;
                    }
                }
            }
        }
    }
}
