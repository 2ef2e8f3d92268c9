/*
 * Gson-mapped region with an id and a name.
 */
package com.quavivia.unilever.data.model.automatica;

public class Region {

    public long id;
    public String name;
}
