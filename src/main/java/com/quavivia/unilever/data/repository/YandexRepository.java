package com.quavivia.unilever.data.repository;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.quavivia.RequestsController;
import com.quavivia.unilever.data.model.yandex.Yandex;
import com.quavivia.unilever.data.request.TypeRequest;

import io.reactivex.Single;

import java.util.Locale;

public class YandexRepository {

    public static final String TAG = "YandexRepository";

    /**
     * Функция для геокодирования по имеющимся координатам
     * @param lat Широта
     * @param lng Долгота
     * @return Single
     */
    public static Single<Yandex> geocodeByLocation(Context ctx, String apiKey, Double lat, Double lng) {
        // The geocoder takes longitude first, then latitude, with a dot as the decimal separator
        // in any locale, for example 37.617600,55.755800.
        String locationStr = String.format(Locale.US, "%f,%f", lng, lat);
        return geocode(ctx, apiKey, locationStr);
    }

    /**
     * Функция для геокодирования по имеющемуся адресу
     * @param addressStr Адрес
     * @return Single
     */
    public static Single<Yandex> geocodeByAddress(Context ctx, String apiKey, String addressStr) {
        // The address is passed through unchanged; encoding happens when the query parameter is
        // appended.
        return geocode(ctx, apiKey, addressStr);
    }

    /**
     * Функция для геокодирования
     * @param location Адрес или координаты местоположения
     * @return Single
     */
    public static Single<Yandex> geocode(Context ctx, String apiKey, String location) {
        // The format=json parameter is required so the reply can be parsed into the Yandex model.
        final String url = Uri.parse("https://geocode-maps.yandex.ru").buildUpon()
                .appendPath("1.x")
                .appendQueryParameter("apikey", apiKey)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("geocode", location)
                .build()
                .toString();
        Log.d(TAG, String.format(Locale.getDefault(), "Trying to geocode address: %s", location));

        return Single.create(emitter -> {
            // Create a new request.
            TypeRequest<Yandex> request = new TypeRequest<>(Yandex.class,
                    Request.Method.GET,
                    url,
                    emitter::onSuccess,
                    error -> {
                        // After disposal the error is dropped, since the emitter would not deliver
                        // it.
                        if(emitter.isDisposed()) return;

                        emitter.onError(error);
                    });

            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 5, 1f));
            request.setShouldCache(false);

            // Access the RequestQueue through your singleton class.
            RequestsController.getInstance(ctx).addToRequestQueue(request);
        });
    }
}
