package com.quavivia.unilever.view;

/**
 * A form field that can show a validation message; a null message clears it.
 */
public interface ValidatedView {

    /**
     * BooleanView forwards the message to its check box; other fields decide where to show it.
     */
    void setCustomError(String errorMessage);
}
