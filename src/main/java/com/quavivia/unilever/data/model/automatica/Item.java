/*
 * Gson-mapped item with id, type and action; the JSON key "properties" fills propertyValues.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class Item {

    public long id;
    public String type;
    public String action;

    @SerializedName("properties")
    public Collection<PropertyValue> propertyValues;
}
