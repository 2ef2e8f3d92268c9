/*
 * Gson-mapped settings: keys and login data for outside services in nested groups, plus the zones
 * URL read from "zones_url".
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.gson.annotations.SerializedName;

public class Settings {

    public KonturSettings kontur;
    public MercurySettings mercury;
    public YandexSettings yandex;

    @SerializedName("zones_url")
    public String zonesUrl;

    public static class KonturSettings {
        public String key;
    }

    public static class MercurySettings {
        public String userId;
        public String password;
        public String domain;
    }

    public static class YandexSettings {
        public String key;
    }
}
