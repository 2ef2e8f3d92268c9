/*
 * A checked exception carrying only a message.
 */
package com.quavivia.unilever.exception;

public class DictionaryItemNotFound extends Exception {
    public DictionaryItemNotFound(String message) {
        super(message);
    }
}
