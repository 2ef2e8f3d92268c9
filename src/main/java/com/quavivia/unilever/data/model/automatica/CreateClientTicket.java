/*
 * Client ticket with action "create", filled either from stored property values or from a
 * KonturClient lookup. It holds an isIp flag fixed at construction and a list of CreateStore
 * entries made alongside the client, which getTypes turns into type strings. calculateOperator
 * maps the chosen delay to 1 or 0 from the trust report.
 */
package com.quavivia.unilever.data.model.automatica;

import com.quavivia.unilever.data.model.kontur.KonturClient;
import com.quavivia.unilever.data.repository.KonturRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CreateClientTicket extends ClientTicket {

    /**
     * Set once per constructor, so later edits to "inn" do not change it, unlike the base isIp,
     * which rereads the INN.
     */
    private final boolean isIp;
    private final List<CreateStore> stores = new ArrayList<>();

    public CreateClientTicket(
        long id,
        Property[] properties,
        Collection<PropertyValue> propertyValues,
        Map<String, String> photos,
        String comment
    ) {
        super(id, "create", properties, propertyValues, photos, comment);
        // Runs after super has loaded the values, so the INN read here is the stored one; a
        // 12-character INN gives true.
        isIp = getInn() != null && getInn().length() == 12;
    }

    /**
     * Uses id 0 and copies each looked-up attribute into the field with the matching code name;
     * the 1C name goes into "name".
     */
    public CreateClientTicket(Property[] properties, KonturClient konturClient) {
        super(0, "create", properties);
        isIp = konturClient.isIp();
        setValue("inn", konturClient.getInn());
        setValue("okpo", konturClient.getOkpo());
        setValue("ogrn", konturClient.getOgrn());
        setValue("full_name", konturClient.getFullName());
        setValue("legal_address", konturClient.getAddress());
        setValue("director", konturClient.getDirector());
        setValue("trust_report", konturClient.getTrustReport());
        setValue("name", konturClient.get1CName());
        setValue("kpp", konturClient.getKpp());
    }

    /**
     * Takes isIp from the caller instead of deriving it from the INN.
     */
    public CreateClientTicket(
        Property[] properties,
        Collection<PropertyValue> propertyValues,
        Map<String, String> photos,
        String comment,
        boolean isIp
    ) {
        super(0, "create", properties, propertyValues, photos, comment);
        this.isIp = isIp;
    }

    @Override
    public AutomaticaSendJson asSendJson() {
        return new AutomaticaSendJson(this);
    }

    @Override
    public String codeName() {
        return "client";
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

    @Override
    public boolean isIp() {
        return isIp;
    }

    /**
     * The live list is returned, so callers add stores to it directly.
     */
    public List<CreateStore> getStores() {
        return stores;
    }

    /**
     * Passes the current "inn" and "ogrn" values.
     */
    public String generateBriefReportPdfLink(String apiKey) {
        return KonturRepository.generateBriefReportPdfLink(apiKey, getInn(), getValue("ogrn"));
    }

    /**
     * Lists the client's type first, then one per store in list order. With two stores the list
     * holds "client_create" followed by two entries ending in "_create", since each CreateStore
     * constructor sets action "create".
     */
    public Collection<String> getTypes() {
        List<String> items = new ArrayList<>();
        items.add(String.format("%s_%s", codeName(), getAction()));
        for (CreateStore store : getStores()) {
            items.add(String.format("%s_%s", store.codeName(), store.getAction()));
        }
        return items;
    }

    /**
     * A "green" trust report returns 1 while the delay is below 14 days. Otherwise it returns 1
     * only at exactly 0. A null trust report throws.
     */
    @Override
    public int calculateOperator(long delayDays) {
        if (getTrustReport().equalsIgnoreCase("green")) {
            if (delayDays < 14) {
                return 1;
            } else {
                return 0;
            }
        }
        if (delayDays == 0) {
            return 1;
        }
        return 0;
    }
}
