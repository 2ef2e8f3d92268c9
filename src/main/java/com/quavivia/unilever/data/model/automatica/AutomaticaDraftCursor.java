/*
 * ObjectBox cursor that writes AutomaticaDraft objects to their table. put reads each field, gives
 * any null field property id 0 so that it is skipped, converts types to its string form, and
 * passes everything to one native collect call. It then copies the returned id back into the
 * entity. Factory creates instances and is exposed by AutomaticaDraft_. The property ids are
 * copied from AutomaticaDraft_ when the class loads.
 */
package com.quavivia.unilever.data.model.automatica;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Collection;

/**
 * Cursor for DB entity "AutomaticaDraft".
 */
public final class AutomaticaDraftCursor extends Cursor<AutomaticaDraft> {

    private static final AutomaticaDraft_.AutomaticaDraftIdGetter ID_GETTER = AutomaticaDraft_.__ID_GETTER;

    /**
     * Property ids taken from AutomaticaDraft_: inn 2, fullName 5, types 6, json 4.
     */
    private static final int __ID_inn = AutomaticaDraft_.inn.id;
    private static final int __ID_fullName = AutomaticaDraft_.fullName.id;
    private static final int __ID_types = AutomaticaDraft_.types.id;
    private static final int __ID_json = AutomaticaDraft_.json.id;

    /**
     * One converter per cursor; it is used only when types is non-null.
     */
    private final AutomaticaDraft.TypeCollectionConverter typesConverter = new AutomaticaDraft.TypeCollectionConverter();

    public AutomaticaDraftCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AutomaticaDraft_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(AutomaticaDraft entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its database table and fills its id property with the ID value.
     *
     * @return The ID of the object within its database table.
     */
    @Override
    public final long put(AutomaticaDraft entity) {
        String inn = entity.inn;
        // An id of 0 marks the slot as unused, so a null field is not written and reads back as
        // null.
        int __id1 = inn != null ? __ID_inn : 0;
        String fullName = entity.fullName;
        int __id2 = fullName != null ? __ID_fullName : 0;
        Collection<String> types = entity.types;
        int __id3 = types != null ? __ID_types : 0;
        String json = entity.json;
        int __id4 = json != null ? __ID_json : 0;

        // entity.id is passed through, so 0 gets a new id and a nonzero id overwrites the object
        // stored under that id; the four string slots carry inn, fullName, joined types and json.
        long __assignedId = collect400000(cursor, entity.id, 3,
                __id1, inn,
                __id2, fullName,
                __id3, __id3 != 0 ? typesConverter.convertToDatabaseValue(types) : null,
                __id4, json);
        // Writing the id back means a later put of the same object updates it instead of inserting
        // a copy.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * Returned by AutomaticaDraft_.getCursorFactory, so each transaction gets its own cursor.
     */
    @Internal
    static final class Factory implements CursorFactory<AutomaticaDraft> {
        @Override
        public Cursor<AutomaticaDraft> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new AutomaticaDraftCursor(tx, cursor, boxStore);
        }
    }
}
