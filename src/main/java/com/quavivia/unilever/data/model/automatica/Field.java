/*
 * One property with its raw value, a readable form and a local title, plus its JSON form for
 * sending.
 */
package com.quavivia.unilever.data.model.automatica;

import org.json.JSONException;
import org.json.JSONObject;

public class Field {

    public Property property;
    public String value;
    public String localTitle;
    public String readableValue;

    public Field(Property property, String value, String readableValue) {
        this.property = property;
        this.value = value;
        // The title is looked up once, from the property's code name.
        this.localTitle = AutomaticaStrings.getTitle(property.codeName);
        this.readableValue = readableValue;
    }

    /**
     * Uses the raw value as the readable value too.
     */
    public Field(Property property, String value) {
        this(property, value, value);
    }

    /**
     * Returns null for an empty or null value of a non-info property, so the caller can leave it
     * out; info properties send "" instead. Dictionary values go out as numbers, so "7" becomes 7,
     * and a non-numeric one throws NumberFormatException.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject element = new JSONObject();
        element.put("id", property.id);

        if (value == null || value.isEmpty()) {
            if (property.info) {
                element.put("value", "");
            } else {
                return null;
            }
        } else {
            if (property.type.equalsIgnoreCase("dictionary")) {
                element.put("value", Long.parseLong(value));
            } else {
                element.put("value", value);
            }
        }

        return element;
    }

}
