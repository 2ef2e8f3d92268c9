/*
 * Builds GET requests to a company-lookup API keyed by tax identifiers. Each request is wrapped in
 * an RxJava Single that enqueues a Volley request on the shared RequestsController queue only when
 * subscribed. getReq and egrDetails first check that the identifiers parse as long numbers, then
 * build the URL with Uri.Builder, decode the raw bytes as a JSON array of KonturClient with Gson,
 * and report 4xx client errors as an empty list rather than a failure. The two link methods only
 * format PDF download URLs and send nothing. KonturError carries a readable message for
 * authentication failures.
 */
package com.quavivia.unilever.data.repository;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.util.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavivia.RequestsController;
import com.quavivia.unilever.data.model.kontur.KonturClient;
import com.quavivia.unilever.data.request.InputStreamRequest;

import io.reactivex.Single;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Репозиторий с методами для создания запросов к API Контур.Фокус
 */
public class KonturRepository {

    public static final String TAG = "KonturRepository";

    /**
     * Получение информации об интересующей организации
     * @param ctx контекст
     * @param key ключ для интеграции
     * @param inn ИНН искомой организации
     * @return Single
     */
    public static Single<List<KonturClient>> getReq(Context ctx, String key, String inn) {
        // Passing null for ogrn makes the main overload skip both the ogrn check and the ogrn
        // query parameter.
        return getReq(ctx, key, inn, null);
    }

    /**
     * Получение информации об интересующей организации
     * @param ctx контекст
     * @param key ключ для интеграции
     * @param inn ИНН искомой организации
     * @param ogrn ОГРН искомой организации
     * @return Single
     */
    public static Single<List<KonturClient>> getReq(Context ctx, String key, String inn, String ogrn) {

        // The parse results are discarded; parsing only rejects input that is not a signed decimal
        // long before any network call. "12345" passes, while "12a45", an empty string, null or a
        // number longer than 19 digits throws NumberFormatException.
        try {
            Long.parseLong(inn);
            if(ogrn != null) {
                Long.parseLong(ogrn);
            }
        } catch (NumberFormatException e) {
            // Invalid identifiers yield an already-completed empty list, so callers cannot tell
            // them apart from a search with no match.
            return Single.just(new ArrayList<>());
        }

        // Uri.Builder percent-encodes each query value, so the key and identifiers can hold any
        // characters without breaking the URL.
        Uri.Builder uriBuilder = Uri.parse("https://focus-api.kontur.ru/api3").buildUpon()
                .appendPath("req")
                .appendQueryParameter("key", key)
                .appendQueryParameter("inn", inn);
        if(ogrn != null) {
            uriBuilder.appendQueryParameter("ogrn", ogrn);
        }

        final String url = uriBuilder
                .build()
                .toString();
        Log.d(TAG, String.format("Trying to find Kontur client: inn=%s, ogrn=%s", inn, ogrn));

        // Each subscription builds and enqueues a fresh request. Disposing does not cancel the
        // Volley request, so the callbacks check isDisposed themselves.
        return Single.create(emitter -> {
            // Create a new request.
            InputStreamRequest request = new InputStreamRequest(
                    Request.Method.GET,
                    url,
                    response -> {

                        // A response that arrives after disposal is dropped without being parsed.
                        if(emitter.isDisposed()) return;

                        Reader responseBodyReader = null;
                        try {
                            // InputStreamReader without a charset uses the platform default, which
                            // is UTF-8 on Android.
                            responseBodyReader = new InputStreamReader(new ByteArrayInputStream(response));
                            // An anonymous TypeToken subclass keeps the generic element type, so
                            // Gson builds KonturClient objects rather than maps.
                            Type listType = new TypeToken<ArrayList<KonturClient>>(){}.getType();
                            // An empty body makes Gson return null, and RxJava's emitter turns a
                            // null success into a NullPointerException error.
                            emitter.onSuccess(new Gson().fromJson(responseBodyReader, listType));
                        } catch (Exception e) {
                            // Malformed JSON fails the Single with Gson's exception instead of
                            // crashing the Volley callback thread.
                            emitter.onError(e);
                        } finally {
                            if(responseBodyReader != null) {
                                try {
                                    responseBodyReader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    error -> {
                        // Volley reports 401 and 403 as AuthFailureError and other 4xx statuses as
                        // ClientError. Any other 4xx therefore lands here and becomes an empty
                        // result, logged as a warning.
                        if (error instanceof ClientError && error.networkResponse != null &&
                                (error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode < 500)) {
                            Log.w(TAG, String.format(Locale.getDefault(), "Wrong response: %d", error.networkResponse.statusCode), error);
                            if(!emitter.isDisposed()) {
                                emitter.onSuccess(new ArrayList<>());
                            }
                            return;
                        }
                        if (error instanceof AuthFailureError) {
                            // The auth failure is replaced by a KonturError whose message joins
                            // the original text, or a default, with the status code and the full
                            // request URL.
                            error = new KonturError(String.format(Locale.getDefault(), "%s %d %s", error.getMessage() == null ? "Auth failure." : error.getMessage(), error.networkResponse.statusCode, url));
                        }
                        if(!emitter.isDisposed()) {
                            emitter.onError(error);
                        }
                    });

            // Starts with a 30 s timeout and allows 5 retries. With a backoff multiplier of 1,
            // Volley doubles the timeout on each retry: 30, 60, 120, 240, 480 and 960 s across the
            // six attempts.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 5, 1f));
            // Caching is off, so every subscription reaches the server.
            request.setShouldCache(false);

            // Access the RequestQueue through your singleton class.
            RequestsController.getInstance(ctx).addToRequestQueue(request);
        });
    }

    /**
     * Получение расширенных сведений об организации из ЕГР
     * @param ctx контекст
     * @param key ключ для интеграции
     * @param inn ИНН искомой организации
     * @param ogrn ОГРН искомой организации
     * @return Single
     */
    public static Single<List<KonturClient>> egrDetails(Context ctx, String key, String inn, String ogrn) {

        // Unlike getReq, both identifiers are required here. A null ogrn makes parseLong throw,
        // and the method returns an empty list.
        try {
            Long.parseLong(inn);
            Long.parseLong(ogrn);
        } catch (NumberFormatException e) {
            return Single.just(new ArrayList<>());
        }

        // The ogrn is always sent because the check above guarantees it is present.
        final String url = Uri.parse("https://focus-api.kontur.ru/api3").buildUpon()
                .appendPath("egrDetails")
                .appendQueryParameter("key", key)
                .appendQueryParameter("inn", inn)
                .appendQueryParameter("ogrn", ogrn)
                .build()
                .toString();
        Log.d(TAG, String.format("Trying to find Kontur client details: inn=%s, ogrn=%s", inn, ogrn));

        return Single.create(emitter -> {
            // Create a new request.
            InputStreamRequest request = new InputStreamRequest(
                    Request.Method.GET,
                    url,
                    response -> {

                        if(emitter.isDisposed()) return;

                        Reader responseBodyReader = null;
                        try {
                            responseBodyReader = new InputStreamReader(new ByteArrayInputStream(response));
                            Type listType = new TypeToken<ArrayList<KonturClient>>(){}.getType();
                            emitter.onSuccess(new Gson().fromJson(responseBodyReader, listType));
                        } catch (Exception e) {
                            emitter.onError(e);
                        } finally {
                            if(responseBodyReader != null) {
                                try {
                                    responseBodyReader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    error -> {
                        // 4xx client errors become an empty result, as in getReq. Auth failures
                        // are not rewrapped here and reach the subscriber as Volley's own error.
                        if (error instanceof ClientError && error.networkResponse != null &&
                                (error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode < 500)) {
                            Log.w(TAG, String.format(Locale.getDefault(), "Wrong response: %d", error.networkResponse.statusCode), error);
                            if(!emitter.isDisposed()) {
                                emitter.onSuccess(new ArrayList<>());
                            }
                            return;
                        }
                        if(!emitter.isDisposed()) {
                            emitter.onError(error);
                        }
                    });

            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 5, 1f));
            request.setShouldCache(false);

            // Access the RequestQueue through your singleton class.
            RequestsController.getInstance(ctx).addToRequestQueue(request);
        });
    }

    /**
     * Генерация ссылки на получение brief report и его скачивания
     */
    public static String generateBriefReportPdfLink(String key, String inn, String ogrn) {
        // Values are inserted verbatim by String.format, without the percent-encoding that
        // Uri.Builder applies in the request methods. The result is a link for the caller to open
        // and is never sent from here.
        return String.format(Locale.getDefault(), "%s/briefReport?key=%s&inn=%s&ogrn=%s&pdf=True",
                "https://focus-api.kontur.ru/api3",
                key,
                inn,
                ogrn);
    }

    /**
     * Builds an excerpt PDF link with the same verbatim formatting as the brief report link.
     */
    public static String generateExcerptPdfLink(String key, String inn, String ogrn) {
        return String.format(Locale.getDefault(), "%s/excerpt?key=%s&inn=%s&ogrn=%s&pdf=True",
                "https://focus-api.kontur.ru/api3",
                key,
                inn,
                ogrn);
    }

    /**
     * Subclasses VolleyError so that the rewritten auth failure still reaches subscribers as a
     * VolleyError.
     */
    public static class KonturError extends VolleyError {
        public KonturError(String message) {
            super(message);
        }
    }
}
