package com.quavivia.unilever.data.model.mercury;

/**
 * Reply of POST mercury/v1/operations (type "enterprises:update-locations"): the started
 * operation, {"id": "..."}.
 */
public class MercuryOperation {

    /**
     * Id of the started operation; Gson leaves it null when the reply has no "id" field.
     */
    public String id;
}
