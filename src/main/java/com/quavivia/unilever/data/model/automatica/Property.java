/*
 * Gson-mapped definition of a form property. A type of "dictionary" means values are item ids in
 * the dictionary whose id equals the dictionary field. info marks properties that are sent even
 * when empty and that are copied from client to store tickets.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.gson.annotations.SerializedName;

public class Property {

    public long id;

    @SerializedName("code_name")
    public String codeName;
    public String name;
    public String type;
    public boolean info;
    public String hint;
    public long dictionary;

    @SerializedName("can_be_empty")
    public boolean canBeEmpty;

    @SerializedName("user_can_edit")
    public boolean userCanEdit;

    public String entity;
}
