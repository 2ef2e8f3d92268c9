/*
 * Editable client model built from an AutomaticaClientJson. Most values live in AutomaticaItem's
 * property entries, read and written by passing AutomaticaClientJson keys to getValue and
 * setValue, while id, externalId, blockData and the processing flag are copied into fields. The
 * constructor wraps every store JSON as an AutomaticaFullStore with action "update" and sets its
 * own action to "update". The setters for full name, address, director, okpo, ogrn and kpp write
 * only a non-empty value that differs ignoring case. A write raises that field's updated flag,
 * which nothing here clears again.
 */
package com.quavivia.unilever.data.model.automatica;

import com.quavivia.unilever.view.ClientShortView;

import java.util.ArrayList;
import java.util.Collection;

public class AutomaticaFullClient extends AutomaticaItem implements ClientShortView.ClientViewInterface {

    /**
     * Set only in the constructor; no setter exists for these three.
     */
    private long id;
    private String externalId;
    private String action;

    private final boolean oneCInProcessing;

    private final String blockData;

    private Collection<AutomaticaFullStore> stores;

    /**
     * Each flag starts false and is raised only by its own setter, after a real change.
     */
    private boolean addressUpdated;

    private boolean headUpdated;

    private boolean okpoUpdated;

    private boolean ogrnUpdated;

    private boolean kppUpdated;

    private boolean fullNameUpdated;

    /**
     * Not read from JSON; stays false until setDissolved is called.
     */
    private boolean dissolved;

    @Override
    public String codeName() {
        return AutomaticaClientJson.CODE_NAME;
    }

    public AutomaticaFullClient(Property[] template, AutomaticaClientJson json) {
        // The template and the raw properties go to AutomaticaItem, which serves every getValue
        // and setValue below.
        super(AutomaticaClientJson.CODE_NAME, template, json.properties);
        this.id = json.id;
        this.externalId = json.externalId;
        this.action = "update";

        this.oneCInProcessing = json.oneCInProcessing;

        this.blockData = json.blockData;

        this.stores = new ArrayList<>();

        // json.stores must be non-null; every store is built from the same template as the client.
        for (AutomaticaStoreJson storeJson : json.stores) {
            this.stores.add(new AutomaticaFullStore(template, storeJson, "update"));
        }
    }

    public long getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

    public Collection<AutomaticaFullStore> getStores() {
        return stores;
    }

    public String getDirector() {
        return getValue(AutomaticaClientJson.keyDirector);
    }

    public String getOkpo() {
        return getValue(AutomaticaClientJson.keyOkpo);
    }

    public String getOgrn() {
        return getValue(AutomaticaClientJson.keyOgrn);
    }

    @Override
    public String getKpp() {
        return getValue(AutomaticaClientJson.keyKpp);
    }

    public String getAction() {
        return this.action;
    }

    public boolean isOneCInProcessing() {
        return oneCInProcessing;
    }

    public String getBlockData() {
        // Null becomes "", so callers can use string methods without a check.
        if (blockData == null) {
            return "";
        }

        return blockData;
    }

    @Override
    public String getFullName() {
        return getValue(AutomaticaClientJson.keyFullName);
    }

    public boolean isFullNameUpdated() {
        return fullNameUpdated;
    }

    public void setFullName(String fullName) {
        String oldValue = getValue(AutomaticaClientJson.keyFullName);

        // With "Acme" stored, "ACME" counts as equal and is ignored, so the flag stays false; null
        // or "" is ignored too, so this cannot clear the value; if nothing is stored yet, any
        // non-empty value is written.
        if (fullName != null && !fullName.isEmpty() && !fullName.equalsIgnoreCase(oldValue)) {
            fullNameUpdated = true;
            setValue(AutomaticaClientJson.keyFullName, fullName);
        }
    }

    @Override
    public String getInn() {
        return getValue(AutomaticaClientJson.keyInn);
    }

    @Override
    public String getTrustReport() {
        return getValue(AutomaticaClientJson.keyTrustReport);
    }

    @Override
    public String get1CName() {
        return getValue(AutomaticaClientJson.keyName1C);
    }

    public void set1CName(String value) {
        // Writes whatever it is given, including null, and tracks no change.
        setValue(AutomaticaClientJson.keyName1C, value);
    }

    @Override
    public String getActivityType() {
        return getValue(AutomaticaClientJson.keyActivityType);
    }

    @Override
    public String getSubjectCode() {
        return getValue(AutomaticaClientJson.keySubjectCode);
    }

    public String getBriefReport() {
        return getValue(AutomaticaClientJson.keyBriefReport);
    }

    /**
     * Same rule as setFullName, applied to the legal address entry.
     */
    public void setAddress(String address) {
        String oldValue = getValue(AutomaticaClientJson.keyLegalAddress);

        if (address != null && !address.isEmpty() && !address.equalsIgnoreCase(oldValue)) {
            addressUpdated = true;
            setValue(AutomaticaClientJson.keyLegalAddress, address);
        }
    }

    public String getAddress() {
        return getValue(AutomaticaClientJson.keyLegalAddress);
    }

    public boolean isAddressUpdated() {
        return addressUpdated;
    }


    /**
     * Same rule, applied to the director entry that getDirector also reads.
     */
    public void setHead(String head) {
        String oldValue = getValue(AutomaticaClientJson.keyDirector);

        if (head != null && !head.isEmpty() && !head.equalsIgnoreCase(oldValue)) {
            headUpdated = true;
            setValue(AutomaticaClientJson.keyDirector, head);
        }
    }

    /**
     * Reads the same entry as getDirector, so both always return the same value.
     */
    public String getHead() {

        return getValue(AutomaticaClientJson.keyDirector);
    }
    public boolean isHeadUpdated() {
        return headUpdated;
    }


    /**
     * Same rule as the other tracked setters, applied to the okpo entry.
     */
    public void setOkpo(String value) {
        String oldValue = getValue(AutomaticaClientJson.keyOkpo);

        if (value != null && !value.isEmpty() && !value.equalsIgnoreCase(oldValue)) {
            okpoUpdated = true;
            setValue(AutomaticaClientJson.keyOkpo, value);
        }
    }

    public boolean isOkpoUpdated() {
        return okpoUpdated;
    }

    /**
     * Same rule, applied to the ogrn entry.
     */
    public void setOgrn(String value) {
        String oldValue = getValue(AutomaticaClientJson.keyOgrn);

        if (value != null && !value.isEmpty() && !value.equalsIgnoreCase(oldValue)) {
            ogrnUpdated = true;
            setValue(AutomaticaClientJson.keyOgrn, value);
        }
    }

    public boolean isOgrnUpdated() {
        return ogrnUpdated;
    }

    /**
     * Same rule, applied to the kpp entry; getKpp reads it back.
     */
    public void setKpp(String value) {
        String oldValue = getValue(AutomaticaClientJson.keyKpp);

        if (value != null && !value.isEmpty() && !value.equalsIgnoreCase(oldValue)) {
            kppUpdated = true;
            setValue(AutomaticaClientJson.keyKpp, value);
        }
    }

    public boolean isKppUpdated() {
        return kppUpdated;
    }


    public boolean isDissolved() {
        return dissolved;
    }

    /**
     * A plain assignment with no change tracking and no property entry.
     */
    public void setDissolved(boolean dissolved) {
        this.dissolved = dissolved;
    }
}
