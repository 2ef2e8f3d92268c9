/*
 * ObjectBox entity for a locally saved ticket draft that also appears as a TicketRow in ticket
 * lists. ObjectBox assigns its id on put, through AutomaticaDraftCursor. The types collection is
 * stored as one string joined with ';' by TypeCollectionConverter, as AutomaticaDraft_ declares.
 * The json field is kept as an opaque string.
 */
package com.quavivia.unilever.data.model.automatica;

import com.quavivia.unilever.adapter.TicketsAdapter;

import io.objectbox.annotation.Entity;
import io.objectbox.converter.PropertyConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

@Entity
public class AutomaticaDraft implements TicketsAdapter.TicketRow {

    /**
     * Zero means not yet stored; AutomaticaDraftCursor.put writes the assigned id back here.
     */
    public long id;

    public String inn;

    public String fullName;

    /**
     * Persisted as one string column through TypeCollectionConverter.
     */
    public Collection<String> types;

    public String json;

    @Override
    public String getInn() {
        return inn;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public Collection<String> getTypes() {
        return types;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public String getStatus() {
        // Every draft reports the status "draft", whatever its content.
        return "draft";
    }

    @Override
    public String getUpdatedAt() {
        return "";
    }

    /**
     * Converts between the types collection and its single stored column.
     */
    public static class TypeCollectionConverter implements PropertyConverter<Collection<String>, String> {

        @Override
        public Collection<String> convertToEntityProperty(String databaseValue) {
            // A null or empty column reads back as an empty, mutable list.
            if (databaseValue == null || databaseValue.isEmpty()) {
                return new ArrayList<>();
            }

            // Items containing ';' will not round-trip.
            String[] types = databaseValue.split(";");

            // Copied into an ArrayList because Arrays.asList is fixed-size; split also drops
            // trailing empty parts, so "a;b;;" reads back as [a, b].
            return new ArrayList<>(Arrays.asList(types));
        }

        @Override
        public String convertToDatabaseValue(Collection<String> list) {
            StringBuilder builder = new StringBuilder();
            for (String item : list) {
                // A separator goes only between items, so [a, b] becomes "a;b" and an empty list
                // becomes "", which reads back as an empty list.
                if (builder.length() > 0) {
                    builder.append(";");
                }
                builder.append(item);
            }
            return builder.toString();
        }
    }
}
