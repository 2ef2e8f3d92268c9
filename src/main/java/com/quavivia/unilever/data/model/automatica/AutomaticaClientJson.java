/*
 * Gson mapping of one client record, plus the string keys for values stored inside its properties
 * collection. Only a few values are real fields (ids, block data, the processing flag, update
 * date, properties and stores); names, tax numbers, addresses and the rest arrive as PropertyValue
 * entries. AutomaticaFullClient passes properties to its superclass and reads and writes these
 * entries by passing the key constants to getValue and setValue.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class AutomaticaClientJson {

    /**
     * AutomaticaFullClient passes this to its superclass constructor and returns it from
     * codeName().
     */
    public static final String CODE_NAME = "client";
    public static final String keyFullName = "full_name";
    /**
     * key1cCode and keyName1C are different entries: "1c_code" and "name".
     */
    public static final String key1cCode = "1c_code";
    public static final String keyName1C = "name";
    public static final String keyInn = "inn";
    public static final String keyLegalType = "opf";
    public static final String keySubjectCode = "subject_code";
    public static final String keyActivityType = "activity_type";
    public static final String keyContractNumber = "contract_number";

    /**
     * The keys that follow are not read by AutomaticaFullClient; it uses keyBriefReport,
     * keyLegalAddress, keyKpp, keyOgrn, keyOkpo, keyDirector and keyTrustReport.
     */
    public static final String keyBriefReport = "brief_report";
    public static final String keyLegalAddress = "legal_address";
    public static final String keyStreet = "street";
    public static final String keyExternalId = "external_id";
    public static final String keyKpp = "kpp";
    public static final String keyOgrn = "ogrn";
    public static final String keyOkpo = "okpo";
    public static final String keySalesChannelType = "sales_channel_type";
    public static final String keyPaymentCategory = "payment_category";
    public static final String keyPaymentType = "payment_type";
    public static final String keyDelayDays = "delay_days";
    public static final String keyAccountNumber = "account_number";
    public static final String keyBik = "bik";
    public static final String keyMatrix = "client_matrix";
    public static final String keyOldClient = "old_client";

    public static final String keyDirector = "director";
    public static final String keyContractBegin = "contract_begin";
    public static final String keyContractEnd = "contract_end";
    public static final String keyExcerpt = "excerpt";
    public static final String keyTrustReport = "trust_report";

    /**
     * JSON names are snake_case, so fields whose names differ carry SerializedName; id, properties
     * and stores are matched by their Java names.
     */
    @SerializedName("external_id")
    public String externalId;

    @SerializedName("block_data")
    public String blockData;

    public long id;

    /**
     * Handed unchanged to AutomaticaItem by AutomaticaFullClient's constructor, together with a
     * template.
     */
    public Collection<PropertyValue> properties;

    /**
     * AutomaticaFullClient iterates this without a null check, so the JSON must include stores,
     * even as an empty array.
     */
    public Collection<AutomaticaStoreJson> stores;

    /**
     * A primitive, so it stays false when the key is absent from the JSON.
     */
    @SerializedName("one_c_in_processing")
    public boolean oneCInProcessing;
    @SerializedName("updated_date")
    public String updatedDate;

}
