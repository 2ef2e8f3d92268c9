/*
 * Reference data decoded from JSON: dictionaries, property definitions, settings, the user's
 * office and the user id. It answers lookups of properties by entity and code name, and of
 * dictionary and region items. It also builds contract numbers and round-trips itself through
 * encode and decode.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;

public class Static {

    public static final String KEY_AUTOMATICA_CONTRACT_NUMBER = "automatica_contract_number";

    public String result;
    public Dictionary[] dictionaries;
    public Property[] properties;
    public Settings settings;
    public Office office;
    @SerializedName("user_id")
    public long userId;

    @Override
    public String toString() {
        return String.format(
            Locale.getDefault(),
            "Static{result=%s, dictionaries=%d, properties=%d}",
            result,
            dictionaries.length,
            properties.length
        );
    }

    /**
     * Matches entity and code name ignoring case and returns the first hit; when nothing matches,
     * blockingGet throws NoSuchElementException.
     */
    public Property getProperty(String entity, String codeName) {
        return Observable.fromArray(properties)
            .filter(p -> p.entity.equalsIgnoreCase(entity) && p.codeName.equalsIgnoreCase(codeName))
            .firstOrError().blockingGet();
    }

    public Property getClientProperty(String codeName) {
        return getProperty("client", codeName);
    }

    public Property getStoreProperty(String codeName) {
        return getProperty("store", codeName);
    }

    /**
     * Uses the first dictionary whose id equals the property's dictionary; when none matches, the
     * result is empty.
     */
    public Observable<Dictionary.Item> getDictionaryObservable(Property property) {
        return Observable.fromArray(dictionaries)
            .filter(d -> d.id == property.dictionary)
            .firstElement()
            .flatMapObservable(d -> Observable.fromArray(d.items));
    }

    public List<Dictionary.Item> getDictionaryItems(Property property) {
        // Delay days get a built-in list instead: ids and labels 0 through 40, which is 41 items.
        if (property.codeName.equals("delay_days")) {
            return Observable.rangeLong(0, 41)
                .map(i -> Dictionary.Item.create(i, i.toString()))
                .toList().blockingGet();
        } else {
            return getDictionaryObservable(property).toList().blockingGet();
        }
    }

    public Observable<Dictionary.Item> getRegionsObservable() {
        return Observable.fromArray(office.regions)
            .map(r -> Dictionary.Item.create(r.id, r.name));
    }

    public List<Dictionary.Item> getRegions() {
        return getRegionsObservable().toList().blockingGet();
    }

    /**
     * Builds "code-day-userId-n", where day is today's yyMMdd. If the last saved number contains
     * today's day, n continues from its last dash-separated part, so a saved number ending in "-3"
     * gives one ending in "-4"; otherwise n is 1. The method only reads the saved number, so two
     * calls without saving the result give the same value.
     */
    public String generateContractNumber() {
        String dayStr = new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(Calendar.getInstance().getTime());

        String prevContractNumber = MessagesController.getMainSettings(UserConfig.selectedAccount).getString(KEY_AUTOMATICA_CONTRACT_NUMBER, "");
        int n = 0;
        if (prevContractNumber.contains(dayStr)) {
            String[] parts = prevContractNumber.split("-");
            n = Integer.parseInt(parts[parts.length - 1]);
        }
        return String.format(Locale.getDefault(), "%s-%s-%d-%d", office.code, dayStr, userId, n + 1);
    }

    /**
     * Returns null for null input.
     */
    public static Static decode(String json) {
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, Static.class);
    }

    public String encode() {
        return new Gson().toJson(this);
    }
}
