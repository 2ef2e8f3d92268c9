package com.quavivia.unilever.data.model.yandex;

import android.util.Pair;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the Yandex geocoder (1.x, format=json); only the fields read here are kept:
 * <pre>
 * {"response": {"GeoObjectCollection": {"featureMember": [{"GeoObject": {
 *     "name": "улица Ленина, 1", "description": "Москва, Россия",
 *     "metaDataProperty": {"GeocoderMetaData": {"text": "Россия, Москва, улица Ленина, 1"}},
 *     "Point": {"pos": "37.617635 55.755814"}}}]}}}
 * </pre>
 * "pos" is the longitude and the latitude separated by a space.
 */
public class Yandex {

    public Response response;

    /**
     * Found addresses as (full address text, "lon lat") pairs, in the geocoder's order.
     */
    public List<Pair<String, String>> getAddresses() {
        List<Pair<String, String>> addresses = new ArrayList<>();
        // A reply without a collection, such as an error body, gives an empty list instead of
        // throwing.
        if (response == null || response.collection == null || response.collection.featureMember == null) {
            return addresses;
        }
        for (FeatureMember member : response.collection.featureMember) {
            GeoObject object = member.geoObject;
            // Members without a point are skipped because a pair needs coordinates, so the list
            // can be shorter than featureMember.
            if (object == null || object.point == null) continue;
            // The full geocoder text is preferred and the short name is used only when the
            // metadata is missing; the chosen text can still be null.
            String text = object.metaDataProperty != null && object.metaDataProperty.geocoderMetaData != null
                    ? object.metaDataProperty.geocoderMetaData.text
                    : object.name;
            // pos is kept as the raw "lon lat" string and is not split here, so a reader must take
            // longitude first: "37.617635 55.755814" is lon 37.617635, lat 55.755814.
            addresses.add(Pair.create(text, object.point.pos));
        }
        return addresses;
    }

    public static class Response {
        @SerializedName("GeoObjectCollection")
        public GeoObjectCollection collection;
    }

    public static class GeoObjectCollection {
        /**
         * Can be empty or absent; getAddresses returns an empty list in both cases.
         */
        public FeatureMember[] featureMember;
    }

    public static class FeatureMember {
        @SerializedName("GeoObject")
        public GeoObject geoObject;
    }

    public static class GeoObject {
        public String name;
        public String description;
        public MetaDataProperty metaDataProperty;
        @SerializedName("Point")
        public Point point;
    }

    public static class MetaDataProperty {
        @SerializedName("GeocoderMetaData")
        public GeocoderMetaData geocoderMetaData;
    }

    public static class GeocoderMetaData {
        public String text;
    }

    public static class Point {
        public String pos;
    }
}
