/*
 * Base for entities edited through forms. It adds an id, an action such as "create" or "update",
 * and a flag that records whether a user edit happened. updateValue is the edit path that sets the
 * flag, while setValue from the superclass changes a value without touching it.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.android.exoplayer2.util.Log;

import java.util.Collection;

public abstract class FormEntity extends AutomaticaItem {

    public static final String ACTION_CREATE = "create";
    public static final String ACTION_UPDATE = "update";

    public static final String TAG = "FormEntity";

    private long id;
    private String action;
    private boolean isUpdated;

    FormEntity(long id, String action, String entity, Property[] properties) {
        super(entity, properties);
        this.id = id;
        this.action = action;
    }

    FormEntity(long id, String action, String entity, Collection<Field> fields) {
        super(entity, fields);
        this.id = id;
        this.action = action;
    }

    FormEntity(long id, String action, String entity, Property[] properties, Collection<PropertyValue> propertyValues) {
        super(entity, properties, propertyValues);
        this.id = id;
        this.action = action;
    }

    public long getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    /**
     * Logs the change, stores it, then marks the entity as updated; the flag stays set until
     * setIsUpdated(false) is called.
     */
    public void updateValue(Property property, String value) {
        Log.d(TAG, String.format("Update property: `%s`=`%s`", property.codeName, value));
        setValue(property, value);
        isUpdated = true;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setIsUpdated(boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

}
