/*
 * Pairs a property id with its raw string value.
 */
package com.quavivia.unilever.data.model.automatica;

public class PropertyValue {

    public long id;
    public String value;

    public PropertyValue(long id, String value) {
        this.id = id;
        this.value = value;
    }

}
