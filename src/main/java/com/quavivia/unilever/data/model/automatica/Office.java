/*
 * Gson-mapped office with an id, name, code and its regions.
 */
package com.quavivia.unilever.data.model.automatica;

public class Office {

    public long id;
    public String name;
    public String code;
    public Region[] regions;
}
