package com.quavivia.unilever.data.model.automatica;

import java.util.Locale;

/**
 * Dictionary of choices for a dictionary property, as received in Static.
 */
public class Dictionary {

    public long id;
    public Item[] items;

    /**
     * One choice: its id is the value stored in the field, its name is shown.
     */
    public static class Item {

        public long id;
        public String name;

        /**
         * Builds an item in code, outside of deserialisation.
         */
        public static Item create(long id, String name) {
            Item item = new Item();
            item.id = id;
            item.name = name;
            return item;
        }

        @Override
        public String toString() {
            // Formatting follows the default locale, which can change how the digits of id are
            // written.
            return String.format(Locale.getDefault(), "Item{id=%d, name=%s}", id, name);
        }
    }
}
