/*
 * Gson-mapped discussion entry; the JSON key "created_at" fills createdAt.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.gson.annotations.SerializedName;

public class Discussion {

    @SerializedName("created_at")
    public String createdAt;
    public String name;
    public String text;
}
