/*
 * Photo reference with an id and its URL.
 */
package com.quavivia.unilever.data.model.automatica;

public class Photo {

    public long id;
    public String url;

}
