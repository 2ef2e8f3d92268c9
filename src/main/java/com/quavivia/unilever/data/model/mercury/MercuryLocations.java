package com.quavivia.unilever.data.model.mercury;

/**
 * Reply of GET mercury/v1/entities/{entityId}/locations: the supervised objects of the entity,
 * {"items": [{"name": "...", "enterpriseId": "...", "addressView": "..."}]}.
 */
public class MercuryLocations {

    /**
     * Null when the reply lacks "items".
     */
    public Location[] items;

    public static class Location {
        public String name;
        /**
         * Kept as a string, as sent.
         */
        public String enterpriseId;
        public String addressView;
    }
}
