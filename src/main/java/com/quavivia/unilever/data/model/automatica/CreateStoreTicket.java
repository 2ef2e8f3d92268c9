/*
 * Store ticket with action "create". It is built either for an existing client or from stored
 * values with a given id and infoId.
 */
package com.quavivia.unilever.data.model.automatica;

import java.util.Collection;

public class CreateStoreTicket extends StoreTicket {

    private final long infoId;

    /**
     * Copies the client's info values into matching store fields, then records the client's
     * external id under the "client" entity; infoId is 0.
     */
    public CreateStoreTicket(AutomaticaFullClient client, Property[] storeProperties) {
        super(0, "create", storeProperties);
        infoId = 0;
        initClientInfoFields(client.getFields());
        setValue("client", "external_id", client.getExternalId());
    }

    public CreateStoreTicket(
        long id,
        long infoId,
        Property[] storeProperties,
        Collection<PropertyValue> propertyValues
    ) {
        super(id, "create", storeProperties, propertyValues);
        this.infoId = infoId;
    }

    public long getInfoId() {
        return infoId;
    }

    @Override
    public String codeName() {
        return "store";
    }

    @Override
    public AutomaticaSendJson asSendJson() {
        return new AutomaticaSendJson(this);
    }

}
