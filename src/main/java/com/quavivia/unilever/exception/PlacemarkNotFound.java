/*
 * A checked exception carrying only a message.
 */
package com.quavivia.unilever.exception;

public class PlacemarkNotFound extends Exception {
    public PlacemarkNotFound(String message) {
        super(message);
    }
}
