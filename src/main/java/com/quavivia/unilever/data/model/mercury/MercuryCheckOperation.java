package com.quavivia.unilever.data.model.mercury;

/**
 * Reply of GET mercury/v1/operations/{id}: the operation state, {"status": "..."}; "done" when the
 * locations have been updated.
 */
public class MercuryCheckOperation {

    /**
     * Null when the reply has no status field.
     */
    public String status;
}
