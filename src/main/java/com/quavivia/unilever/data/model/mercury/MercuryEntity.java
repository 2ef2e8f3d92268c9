package com.quavivia.unilever.data.model.mercury;

/**
 * Reply of GET mercury/v1/entities?clientQuery.inn=...: the business entities registered for the
 * INN, {"items": [{"id": "...", "name": "...", "active": true}]}.
 */
public class MercuryEntity {

    /**
     * Null when the reply lacks "items", and empty when the array is empty.
     */
    public Item[] items;

    public static class Item {
        public String id;
        public String name;
        /**
         * A missing key leaves false.
         */
        public boolean active;
    }
}
