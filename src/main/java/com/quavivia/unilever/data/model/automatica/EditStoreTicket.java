/*
 * Store ticket with action "update" that keeps the setup type it started with. Callers can then
 * compare it with the current "ttu" value from getSetupType.
 */
package com.quavivia.unilever.data.model.automatica;

import java.util.Collection;

public class EditStoreTicket extends StoreTicket {

    private final String initialSetupType;
    private final long infoId;

    /**
     * Copies client info values into store fields, then sets both the client's and the store's
     * external ids; infoId is 0.
     */
    public EditStoreTicket(AutomaticaFullClient fullClient, AutomaticaFullStore fullStore) {
        super(0, "update", fullStore.fields);
        initialSetupType = fullStore.getSetupType();
        infoId = 0;
        initClientInfoFields(fullClient.getFields());
        setValue("client", "external_id", fullClient.getExternalId());
        setValue("external_id", fullStore.getExternalId());
    }

    /**
     * The caller supplies the starting setup type; infoId is 0.
     */
    public EditStoreTicket(Property[] properties, Collection<PropertyValue> propertyValues, String initialSetupType) {
        super(0, "update", properties, propertyValues);
        this.initialSetupType = initialSetupType;
        infoId = 0;
    }

    /**
     * The starting setup type is empty here.
     */
    public EditStoreTicket(
        long id,
        long infoId,
        Property[] properties,
        Collection<PropertyValue> propertyValues
    ) {
        super(id, "update", properties, propertyValues);
        initialSetupType = "";
        this.infoId = infoId;
    }

    public long getInfoId() {
        return infoId;
    }

    @Override
    public String codeName() {
        return "store";
    }

    public String getInitialSetupType() {
        return initialSetupType;
    }

    @Override
    public AutomaticaSendJson asSendJson() {
        return new AutomaticaSendJson(this);
    }

    /**
     * Current value, which may differ from getInitialSetupType after edits.
     */
    public String getSetupType() {
        return getValue("ttu");
    }

}
