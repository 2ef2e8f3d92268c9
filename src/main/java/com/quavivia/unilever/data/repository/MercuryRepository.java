/*
 * Sends authenticated requests to an HTTPS API whose host comes from MercurySettings.domain, each
 * wrapped in an RxJava Single that enqueues a typed Volley request on the shared
 * RequestsController queue when subscribed. Every call builds a fresh Basic Authorization header
 * from the settings' user id and password. findEntity looks up an entity by INN, and findOperation
 * POSTs a location-update operation for an entity. checkOperation then polls that operation by its
 * id, and getLocations lists an entity's locations. Except in findEntity, errors with a status
 * below 500 are turned into an IllegalStateException carrying the server's response body.
 */
package com.quavivia.unilever.data.repository;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavivia.RequestsController;
import com.quavivia.unilever.data.model.automatica.Settings;
import com.quavivia.unilever.data.model.mercury.MercuryCheckOperation;
import com.quavivia.unilever.data.model.mercury.MercuryEntity;
import com.quavivia.unilever.data.model.mercury.MercuryLocations;
import com.quavivia.unilever.data.model.mercury.MercuryOperation;
import com.quavivia.unilever.data.request.TypeRequest;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MercuryRepository {

    public static final String TAG = "MercuryRepository";

    /**
     * A new map is built on every call, so each request gets its own header map.
     */
    private static Map<String, String> getAuthHeaders(Settings.MercurySettings settings) {
        Map<String, String> headers = new HashMap<>();
        // NO_WRAP: a header value may not end in a newline. getBytes uses the platform
        // charset, UTF-8 on Android.
        headers.put("Authorization",
                "Basic " + Base64.encodeToString(
                        String.format("%s:%s", settings.userId, settings.password).getBytes(),
                        Base64.NO_WRAP));
        return headers;
    }

    /**
     * Найти информацию о клиенте в Меркурии по ИНН
     * @param settings Настройки доступа к API
     * @param inn ИНН клиента для поиска
     * @return Single
     */
    public static Single<MercuryEntity> findEntity(Context ctx, Settings.MercurySettings settings, String inn) {
        // The host is taken as-is from settings.domain, and the scheme is always https. The INN
        // goes into the query parameter clientQuery.inn.
        final String url = new Uri.Builder().scheme("https").authority(settings.domain)
                .appendPath("mercury")
                .appendPath("v1")
                .appendPath("entities")
                .appendQueryParameter("clientQuery.inn", inn)
                .build().toString();
        // Logs the full request URL, including the INN.
        Log.d(TAG, String.format(Locale.getDefault(), "Trying to find INN: %s", url));

        // The request is created and enqueued only on subscription, so each subscriber triggers
        // its own lookup.
        return Single.create(emitter -> {
            TypeRequest<MercuryEntity> request = new TypeRequest<>(MercuryEntity.class,
                    Request.Method.GET,
                    url,
                    getAuthHeaders(settings),
                    emitter::onSuccess,
                    error -> {
                        // After disposal, RxJava routes onError to the global error handler as
                        // undeliverable, so late errors are dropped here. A late onSuccess is
                        // ignored by the emitter, so the success path needs no such check.
                        if(emitter.isDisposed()) return;

                        // In this lookup the raw VolleyError reaches the subscriber unchanged,
                        // with no extraction of the response body.
                        emitter.onError(error);
                    });

            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 5, 1f));
            request.setShouldCache(false);

            // Access the RequestQueue through your singleton class.
            RequestsController.getInstance(ctx).addToRequestQueue(request);
        });
    }

    /**
     * Запросить операцию обновления локаций торговой точки
     * @param settings Настройки доступа к API
     * @param entityId Идентификатор торговой точки в системе Меркуриус
     * @return Single
     */
    public static Single<MercuryOperation> findOperation(Context ctx, Settings.MercurySettings settings,
                                                                   String entityId) {
        // POSTs to the operations collection; the entity id travels in the JSON body rather than
        // in the URL.
        final String url = new Uri.Builder().scheme("https").authority(settings.domain)
                .appendPath("mercury")
                .appendPath("v1")
                .appendPath("operations")
                .build().toString();
        // The entity id is logged separately because it does not appear in the URL.
        Log.d(TAG, String.format(Locale.getDefault(), "Trying to get operation info for `%s`: %s", entityId, url));

        return Single.create(emitter -> {
            // JSONObject.put throws a checked JSONException. Inside Single.create, any exception
            // thrown by the lambda fails the Single instead of escaping.
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("type", "enterprises:update-locations");
            JSONObject opts = new JSONObject();
            opts.put("entityId", entityId);
            // The body sent has the form
            // {"type":"enterprises:update-locations","options":{"entityId":...}}.
            jsonBody.put("options", opts);
            TypeRequest<MercuryOperation> request = new TypeRequest<>(MercuryOperation.class,
                    Request.Method.POST,
                    url,
                    getAuthHeaders(settings),
                    jsonBody.toString(),
                    emitter::onSuccess,
                    error -> {
                        if(emitter.isDisposed()) return;

                        // A network response exists only when the server answered. Timeouts and
                        // connection failures leave it null.
                        NetworkResponse response = error.networkResponse;
                        // Any answered status below 500 counts as a request problem whose body
                        // explains the cause. For example, a 404 with a JSON error text fails the
                        // Single with IllegalStateException holding that text.
                        if(response != null && response.statusCode < 500) {
                            try {
                                // The body is decoded with the charset named in the Content-Type
                                // header, or UTF-8 when none is given.
                                String responseBody = new String(response.data,
                                        HttpHeaderParser.parseCharset(response.headers,
                                                Xml.Encoding.UTF_8.name()));
                                emitter.onError(new IllegalStateException(responseBody));
                            } catch (Exception e) {
                                // If the named charset is unsupported, the decoding exception is
                                // reported in place of the server message.
                                emitter.onError(e);
                            }
                        } else {
                            // A 5xx status or a missing response passes the original VolleyError
                            // through, keeping its timeout or server-error type.
                            emitter.onError(error);
                        }
                    });

            // No retries: a POST resent after a timeout would create a second operation.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1f));
            // Caching is off, so every subscription sends a new POST.
            request.setShouldCache(false);

            // Access the RequestQueue through your singleton class.
            RequestsController.getInstance(ctx).addToRequestQueue(request);

        });
    }

    /**
     * Проверить текущее состояние операции по обновлению локаций торговой точки
     * @param settings Настройки доступа к API
     * @param operId Идентификатор операции
     * @return Single
     */
    public static Single<MercuryCheckOperation> checkOperation(Context ctx, Settings.MercurySettings settings,
                                                                           String operId) {
        // operId is appended as one encoded path segment, so slashes or spaces in it cannot change
        // the route.
        final String url = new Uri.Builder().scheme("https").authority(settings.domain)
                .appendPath("mercury")
                .appendPath("v1")
                .appendPath("operations")
                .appendPath(operId)
                .build().toString();
        Log.d(TAG, String.format(Locale.getDefault(), "Trying to check operation info: %s", url));

        return Single.create(emitter -> {
            // Create a new request.
            TypeRequest<MercuryCheckOperation> request = new TypeRequest<>(
                    MercuryCheckOperation.class,
                    Request.Method.GET,
                    url,
                    getAuthHeaders(settings),
                    emitter::onSuccess,
                    error -> {
                        // The error handling matches findOperation: bodies of statuses below 500
                        // become IllegalStateException, and everything else passes through.
                        if(emitter.isDisposed()) return;

                        NetworkResponse response = error.networkResponse;
                        if(response != null && response.statusCode < 500) {
                            try {
                                String responseBody = new String(response.data,
                                        HttpHeaderParser.parseCharset(response.headers,
                                                Xml.Encoding.UTF_8.name()));
                                emitter.onError(new IllegalStateException(responseBody));
                            } catch (Exception e) {
                                emitter.onError(e);
                            }
                        } else {
                            emitter.onError(error);
                        }
                    });

            // Retrying is allowed here because a GET only reads the operation state, unlike the
            // POST that creates it. The timeout grows 30, 60, 120 s and onward over up to 5
            // retries.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 5, 1f));
            request.setShouldCache(false);

            // Access the RequestQueue through your singleton class.
            RequestsController.getInstance(ctx).addToRequestQueue(request);

        });
    }

    /**
     * Получение списка всех локаций торговой точки
     * @param settings Настройки доступа к API
     * @param entityId Идентификатор торговой точки в системе Меркуриус
     * @return Single
     */
    public static Single<MercuryLocations> getLocations(Context ctx, Settings.MercurySettings settings,
                                                        String entityId) {
        // The entity id becomes a path segment between entities and locations, encoded as one
        // segment.
        final String url = new Uri.Builder().scheme("https").authority(settings.domain)
                .appendPath("mercury")
                .appendPath("v1")
                .appendPath("entities")
                .appendPath(entityId)
                .appendPath("locations")
                .build().toString();
        Log.d(TAG, String.format(Locale.getDefault(), "Trying to get locations: %s", url));

        return Single.create(emitter -> {
            // Create a new request.
            TypeRequest<MercuryLocations> request = new TypeRequest<>(
                    MercuryLocations.class,
                    Request.Method.GET,
                    url,
                    getAuthHeaders(settings),
                    emitter::onSuccess,
                    error -> {
                        // Late errors after disposal are dropped for the same reason as in the
                        // other requests.
                        if(emitter.isDisposed()) return;

                        NetworkResponse response = error.networkResponse;
                        // Statuses below 500 expose the server's body through
                        // IllegalStateException, while 5xx statuses and network failures keep the
                        // VolleyError.
                        if(response != null && response.statusCode < 500) {
                            try {
                                String responseBody = new String(response.data,
                                        HttpHeaderParser.parseCharset(response.headers,
                                                Xml.Encoding.UTF_8.name()));
                                emitter.onError(new IllegalStateException(responseBody));
                            } catch (Exception e) {
                                emitter.onError(e);
                            }
                        } else {
                            emitter.onError(error);
                        }
                    });

            // Same retry schedule as the other GET requests: a 30 s timeout that doubles on each
            // of up to 5 retries.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 5, 1f));
            request.setShouldCache(false);

            // Access the RequestQueue through your singleton class.
            RequestsController.getInstance(ctx).addToRequestQueue(request);

        });
    }
}
