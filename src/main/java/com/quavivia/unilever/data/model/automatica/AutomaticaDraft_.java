/*
 * ObjectBox metadata for AutomaticaDraft: entity name and id, one Property per stored field, the
 * id getter and the cursor factory. AutomaticaDraftCursor reads property ids from here, and the
 * store builds cursors through getCursorFactory. Static fields initialise in textual order, so
 * __INSTANCE is created before the Property fields that take it as their owner.
 */
package com.quavivia.unilever.data.model.automatica;

import io.objectbox.EntityInfo;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Collection;

public final class AutomaticaDraft_ implements EntityInfo<AutomaticaDraft> {

    public static final String __DB_NAME = "AutomaticaDraft";

    /**
     * Entity id 1 identifies this type inside the store model.
     */
    public static final int __ENTITY_ID = 1;

    public static final String __ENTITY_NAME = "AutomaticaDraft";

    public static final Class<AutomaticaDraft> __ENTITY_CLASS = AutomaticaDraft.class;

    public static final CursorFactory<AutomaticaDraft> __CURSOR_FACTORY = new AutomaticaDraftCursor.Factory();

    @Internal
    static final AutomaticaDraftIdGetter __ID_GETTER = new AutomaticaDraftIdGetter();

    /**
     * Must stay above the Property fields; moving it below would hand them a null owner.
     */
    public final static AutomaticaDraft_ __INSTANCE = new AutomaticaDraft_();

    /**
     * Ordinal 0, property id 1; the true flag marks it as the id property.
     */
    public final static io.objectbox.Property<AutomaticaDraft> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * The second argument is the ordinal, which matches the position in __ALL_PROPERTIES, and the
     * third is the property id; for this entity the ids run 1, 2, 5, 6, 4.
     */
    public final static io.objectbox.Property<AutomaticaDraft> inn = new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "inn");

    public final static io.objectbox.Property<AutomaticaDraft> fullName = new io.objectbox.Property<>(__INSTANCE, 2, 5, String.class, "fullName");

    /**
     * Stored as a String column, with TypeCollectionConverter mapping it to and from the
     * Collection field type.
     */
    public final static io.objectbox.Property<AutomaticaDraft> types = new io.objectbox.Property<>(__INSTANCE, 3, 6, String.class, "types", false, "types", AutomaticaDraft.TypeCollectionConverter.class, Collection.class);

    public final static io.objectbox.Property<AutomaticaDraft> json = new io.objectbox.Property<>(__INSTANCE, 4, 4, String.class, "json");

    @SuppressWarnings("unchecked")
    public final static io.objectbox.Property<AutomaticaDraft>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            inn,
            fullName,
            types,
            json
    };

    public final static io.objectbox.Property<AutomaticaDraft> __ID_PROPERTY = id;

    @Override
    public Class<AutomaticaDraft> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public io.objectbox.Property<AutomaticaDraft>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public io.objectbox.Property<AutomaticaDraft> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<AutomaticaDraft> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<AutomaticaDraft> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Internal
    static final class AutomaticaDraftIdGetter implements IdGetter<AutomaticaDraft> {
        @Override
        public long getId(AutomaticaDraft object) {
            return object.id;
        }
    }
}
