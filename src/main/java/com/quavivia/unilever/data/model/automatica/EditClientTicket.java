/*
 * Client ticket with action "update" that remembers the delay days it started with.
 * calculateOperator compares a newly chosen delay against that starting value. No increase gives
 * 1, and larger increases give lower values.
 */
package com.quavivia.unilever.data.model.automatica;

import java.util.Collection;
import java.util.Map;

public class EditClientTicket extends ClientTicket {

    /**
     * Null when the ticket is built from stored property values.
     */
    private final AutomaticaFullClient fullClient;
    /**
     * Captured in each constructor right after super loads the values and before any edit, so it
     * keeps the original delay.
     */
    private final String initialDelayDays;

    /**
     * Starts from the full client's fields with id 0, then adds its external id and kpp.
     */
    public EditClientTicket(AutomaticaFullClient fullClient) {
        super(0, "update", fullClient.fields);
        this.fullClient = fullClient;
        initialDelayDays = getDelayDays();

        setValue("external_id", fullClient.getExternalId());
        setValue("kpp", fullClient.getKpp());
    }

    public EditClientTicket(
        long id,
        Property[] properties,
        Collection<PropertyValue> propertyValues,
        Map<String, String> photos,
        String comment
    ) {
        super(id, "update", properties, propertyValues, photos, comment);
        fullClient = null;
        initialDelayDays = getDelayDays();
    }

    public AutomaticaFullClient getFullClient() {
        return fullClient;
    }

    @Override
    public String getFullName() {
        return getValue("full_name");
    }

    @Override
    public String getInn() {
        return getValue("inn");
    }

    @Override
    public String getTrustReport() {
        return getValue("trust_report");
    }

    @Override
    public String get1CName() {
        return getValue("name");
    }

    @Override
    public String getActivityType() {
        return getValue("activity_type");
    }

    @Override
    public String getSubjectCode() {
        return getValue("subject_code");
    }

    @Override
    public String getKpp() {
        return getValue("kpp");
    }

    public String getInitialDelayDays() {
        return initialDelayDays;
    }

    @Override
    public String codeName() {
        return "client";
    }

    @Override
    public AutomaticaSendJson asSendJson() {
        return new AutomaticaSendJson(this);
    }

    /**
     * Example: with an initial "10", a delay of 20 exceeds it and falls in 15..30, giving -1; 40
     * gives -2; 12 gives 0; 10 or less gives 1. An empty initial value counts as 0, and a
     * non-numeric one throws NumberFormatException.
     */
    @Override
    public int calculateOperator(long delayDays) {
        if (delayDays > (getInitialDelayDays().isEmpty() ? 0 : Long.parseLong(getInitialDelayDays()))) {
            if (delayDays <= 14) {
                return 0;
            } else if (delayDays <= 30) {
                return -1;
            } else {
                return -2;
            }
        } else {
            return 1;
        }
    }

}
