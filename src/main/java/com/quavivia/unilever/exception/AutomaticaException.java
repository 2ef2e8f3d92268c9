/*
 * A checked exception carrying only a message.
 */
package com.quavivia.unilever.exception;

public class AutomaticaException extends Exception {
    public AutomaticaException(String message) {
        super(message);
    }
}
