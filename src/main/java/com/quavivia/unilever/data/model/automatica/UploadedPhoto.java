/*
 * Photo upload result holding a result string, the URL and a reason; the constructor leaves reason
 * null.
 */
package com.quavivia.unilever.data.model.automatica;

public class UploadedPhoto {

    public String result;
    public String url;
    public String reason;

    public UploadedPhoto(String result, String url) {
        this.result = result;
        this.url = url;
    }

    @Override
    public String toString() {
        return "UploadedPhoto{" +
            "result='" + result + '\'' +
            ", url='" + url + '\'' +
            ", reason='" + reason + '\'' +
            '}';
    }
}
