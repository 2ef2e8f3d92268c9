/*
 * Wraps a remote ticket service and a local draft store behind RxJava Singles that do nothing
 * until subscribed. Network methods build URLs under a partner path keyed by a client user id and
 * a service name. They enqueue Volley requests on the shared RequestsController queue, or make a
 * blocking OkHttp call for photo uploads. They turn the JSON "result" field, and HTTP 400 bodies,
 * into success or error emissions. Drafts are ObjectBox AutomaticaDraft rows keyed by inn that
 * hold serialized send JSON, which loadDraft turns back into a Ticket.
 */
package com.quavivia.unilever.data.repository;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.rollbar.android.Rollbar;
import com.quavivia.RequestsController;
import com.quavivia.unilever.ObjectBox;
import com.quavivia.unilever.data.model.automatica.AutomaticaClientJson;
import com.quavivia.unilever.data.model.automatica.AutomaticaDraft;
import com.quavivia.unilever.data.model.automatica.AutomaticaDraft_;
import com.quavivia.unilever.data.model.automatica.AutomaticaFullClient;
import com.quavivia.unilever.data.model.automatica.AutomaticaListClient;
import com.quavivia.unilever.data.model.automatica.AutomaticaListTicket;
import com.quavivia.unilever.data.model.automatica.AutomaticaSendJson;
import com.quavivia.unilever.data.model.automatica.AutomaticaTicketJson;
import com.quavivia.unilever.data.model.automatica.CreateClientTicket;
import com.quavivia.unilever.data.model.automatica.Placemark;
import com.quavivia.unilever.data.model.automatica.Property;
import com.quavivia.unilever.data.model.automatica.SendJson;
import com.quavivia.unilever.data.model.automatica.Static;
import com.quavivia.unilever.data.model.automatica.Ticket;
import com.quavivia.unilever.data.model.automatica.UploadedPhoto;
import com.quavivia.unilever.data.request.InputStreamRequest;
import com.quavivia.unilever.data.request.TypeRequest;
import com.quavivia.unilever.exception.AutomaticaException;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.reactivex.Single;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

/**
 * Stateless holder of static methods; every call gets its own request or box lookup, and the only
 * shared state is the account selection in UserConfig and the ObjectBox store.
 */
public class AutomaticaRepository {
    public static final String TAG = "AutomaticaRepository";
    /**
     * Base URL every request is built from; buildUrl parses it once per call, so it must be an
     * absolute URL that Uri can extend.
     */
    private static final String AUTOMATICA_HOST = BuildVars.AUTOMATICA_HOST;
    /**
     * The five field names joined with commas give
     * "inn,full_name,legal_address,1c_code,contract_number", which findClient sends as the fields
     * query parameter.
     */
    private static final String AUTOMATICA_SEARCH_FIELDS = String.format("%s,%s,%s,%s,%s",
            "inn", "full_name", "legal_address", "1c_code", "contract_number");

    /**
     * Returns a builder, not a string, so callers can append more path segments before build();
     * because Uri.Builder keeps the query apart from the path, appended segments land before the
     * query. For clientUserId 42 and service "repair", then appendPath("static"), the result is
     * <host>/partner/42/repair/static?client_version=55.
     */
    private static Uri.Builder buildUrl(int clientUserId, String service) {
        return Uri.parse(AUTOMATICA_HOST).buildUpon()
                .appendPath("partner")
                .appendPath(String.valueOf(clientUserId))
                .appendPath(service)
                .appendQueryParameter("client_version",
                        String.valueOf(55));
    }

    /**
     * Fetches the service's static data for the currently selected account. The URL is fixed when
     * this method is called, but the request is only enqueued when the Single is subscribed, and
     * again on each new subscription.
     */
    public static Single<Static> getStatic(Context context, String serviceName) {
        final String url = buildUrl(
                UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId(),
                serviceName)
                .appendPath("static")
                .build()
                .toString();
        Log.d(TAG, String.format("Trying to get static data: %s", url));
        return Single.create(emitter -> {
            Request<Static> request = new TypeRequest<>(Static.class, Request.Method.GET,
                    url, staticData -> {
                // A disposed emitter means the subscriber has gone, so the result is dropped
                // instead of being delivered.
                if (emitter.isDisposed()) {
                    return;
                }
                emitter.onSuccess(staticData);
            }, volleyError -> {
                // Volley leaves networkResponse null when no HTTP response arrived, as on a
                // timeout or a lost connection; only then is the raw volleyError the sole error.
                NetworkResponse response = volleyError.networkResponse;
                if (response != null) {
                    try {
                        String json = new String(response.data,
                                Xml.Encoding.UTF_8.name());
                        // A body that is not a JSON object makes getAsJsonObject or parseString
                        // throw, which the catch below only logs, so the generic Volley error is
                        // emitted instead.
                        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                        // A body such as {"result":"error","reason":"..."} becomes an
                        // AutomaticaException carrying the server's reason text. Any other body,
                        // including one without "result", falls through to the plain Volley error.
                        if (obj.has("result") && obj.get("result").getAsString()
                                .equalsIgnoreCase("error")) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(new AutomaticaException(obj.get("reason")
                                        .getAsString()));
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                // After onError the emitter reports itself disposed, so when the
                // AutomaticaException above was emitted this returns and the raw Volley error is
                // not delivered a second time.
                if (emitter.isDisposed()) {
                    return;
                }
                emitter.onError(volleyError);
            });
            // 30-second timeout and zero retries, so a slow or failed request errors once and is
            // never resent; with no retries the backoff multiplier of 1 has no effect.
            request.setRetryPolicy(new DefaultRetryPolicy(30_000,
                    0, 1));
            // Caching is turned off so each subscription goes to the server rather than getting a
            // stored copy.
            request.setShouldCache(false);
            RequestsController.getInstance(context).addToRequestQueue(request);
        });
    }

    /**
     * Shared POST path for createTicket and fixTicket. It succeeds with true only when the
     * response JSON has result "ok". Any other result, an unparsable body or an error response
     * becomes an onError.
     */
    private static Single<Boolean> sendTicket(Context context, String url,
                                              SendJson dto) {
        Log.d(TAG, String.format("Trying to send new ticket: %s", url));
        return Single.create(emitter -> {
            // Serialization happens inside create, so the JSON reflects the dto's state at
            // subscription time, not at the time sendTicket was called.
            final String json = dto.asSendJson().toJson();
            Log.d(TAG, String.format("Json to send: %s", json));
            Request<byte[]> request = new InputStreamRequest(Request.Method.POST, url, json,
                response -> {
                    if (emitter.isDisposed()) {
                        return;
                    }
                    InputStreamReader reader = null;
                    try {
                        // InputStreamReader without an explicit charset decodes with the platform
                        // default, which is UTF-8 on Android.
                        reader = new InputStreamReader(new ByteArrayInputStream(response));
                        JsonObject obj = new Gson().fromJson(reader, JsonObject.class);
                        // If "result" is absent, obj.get returns null and getAsString throws a
                        // NullPointerException, which the catch turns into onError. The same
                        // happens if the body is not JSON at all.
                        final String result = obj.get("result").getAsString();
                        if (result.equalsIgnoreCase("ok")) {
                            emitter.onSuccess(true);
                        } else {
                            // A body like {"result":"fail"} yields IllegalStateException("Wrong
                            // response: fail").
                            emitter.onError(new IllegalStateException("Wrong response: " +
                                    result));
                        }
                    } catch (Exception e) {
                        if (emitter.isDisposed()) {
                            return;
                        }
                        emitter.onError(e);
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, volleyError -> {
                    if (emitter.isDisposed()) {
                        return;
                    }
                    // ClientError is Volley's error for 4xx responses, so networkResponse is
                    // expected to be present here.
                    if (volleyError instanceof ClientError) {
                        final NetworkResponse response = volleyError.networkResponse;
                        // For a 400 the server's body text becomes the error message, decoded with
                        // the charset from the response headers or the given default, so callers
                        // can show why the server rejected the ticket.
                        if (response.statusCode == 400) {
                            try {
                                String body =
                                        new String(response.data,
                                                HttpHeaderParser.parseCharset(
                                                response.headers,
                                                        Xml.Encoding.UTF_8.name()));
                                emitter.onError(new IllegalStateException(body));
                            } catch (Exception e) {
                                emitter.onError(e);
                            }
                        } else {
                            // Other 4xx codes, such as 404, and all non-client errors are passed
                            // on unchanged.
                            emitter.onError(volleyError);
                        }
                    } else {
                        emitter.onError(volleyError);
                    }

                });
            request.setRetryPolicy(new DefaultRetryPolicy(30_000, 0,
                    1));
            request.setShouldCache(false);
            RequestsController.getInstance(context).addToRequestQueue(request);
        });
    }

    /**
     * Posts a new ticket. appendEncodedPath keeps the trailing slash, giving
     * .../ticket/?client_version=55; appendPath would have encoded the "/" instead.
     */
    public static Single<Boolean>  createTicket(Context context, String serviceName,
                                                SendJson ticket) {
        final String url = buildUrl(
                UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId(),
                serviceName)
                .appendEncodedPath("ticket/")
                .build()
                .toString();
        return sendTicket(context, url, ticket);
    }

    /**
     * Resubmits an existing ticket to .../ticket/{ticketId}. The call and response handling are
     * the same as createTicket, only the URL differs.
     */
    public static Single<Boolean> fixTicket(Context context, String serviceName, long ticketId,
                                            SendJson ticket) {
        final String url = buildUrl(
                UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId(),
                serviceName)
                .appendPath("ticket")
                .appendPath(String.valueOf(ticketId))
                .build()
                .toString();
        return sendTicket(context, url, ticket);
    }

    /**
     * Cancels a ticket with a POST to .../ticket/{ticketId}/cancel/, with no request body.
     */
    public static Single<Boolean> removeTicket(Context context, String serviceName, long ticketId) {
        final String url = buildUrl(
                UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId(),
                serviceName)
                .appendPath("ticket")
                .appendPath(String.valueOf(ticketId))
                .appendEncodedPath("cancel/")
                .build()
                .toString();
        Log.d(TAG, String.format("Trying to delete ticket: %s", url));
        return Single.create(emitter -> {
            // Any successful response counts as done; the response text is not inspected, so true
            // means only that the server answered without an error status.
            Request<String> request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (emitter.isDisposed()) {
                            return;
                        }
                        emitter.onSuccess(true);
                    }, volleyError -> {
                        if (emitter.isDisposed()) {
                            return;
                        }
                        // 400 responses become IllegalStateException with the decoded body,
                        // matching sendTicket; everything else is passed on unchanged.
                        if (volleyError instanceof ClientError) {
                            final NetworkResponse response = volleyError.networkResponse;
                            if (response.statusCode == 400) {
                                try {
                                    String body = new String(response.data,
                                            HttpHeaderParser.parseCharset(response.headers,
                                                    Xml.Encoding.UTF_8.name()));
                                    emitter.onError(new IllegalStateException(body));
                                } catch (Exception e) {
                                    emitter.onError(e);
                                }
                            } else {
                                emitter.onError(volleyError);
                            }
                        } else {
                            emitter.onError(volleyError);
                        }
                    });
            request.setRetryPolicy(new DefaultRetryPolicy(30_000, 0,
                    1));
            request.setShouldCache(false);
            RequestsController.getInstance(context).addToRequestQueue(request);
        });
    }

    /**
     * Downloads zone placemarks from a caller-given URL. Unlike the other requests, no partner
     * path or client_version parameter is added.
     */
    public static Single<List<Placemark>> getZones(Context context, String url) {
        Log.d(TAG, String.format("Trying to get zones: %s", url));
        return Single.create(emitter -> {
            Request<byte[]> request = new InputStreamRequest(Request.Method.GET, url,
                response -> {
                    if (emitter.isDisposed()) {
                        return;
                    }
                    InputStreamReader reader = null;
                    try {
                        reader = new InputStreamReader(new ByteArrayInputStream(response));
                        // Parsing is left to Placemark.fromReader; any exception it throws reaches
                        // the subscriber through the catch below.
                        final List<Placemark> zones = Placemark.fromReader(reader);
                        if (emitter.isDisposed()) {
                            return;
                        }
                        emitter.onSuccess(zones);
                    } catch (Exception e) {
                        if (emitter.isDisposed()) {
                            return;
                        }
                        emitter.onError(e);
                    } finally {
                        if (reader != null) {
                            try {
                            reader.close();
                            } catch (IOException e) {
                            e.printStackTrace();
                            }
                        }
                    }
                }, volleyError -> {
                    if (emitter.isDisposed()) {
                        return;
                    }
                    if (volleyError instanceof ClientError) {
                        final NetworkResponse response = volleyError.networkResponse;
                        if (response.statusCode == 400) {
                            try {
                                String body = new String(response.data,
                                        HttpHeaderParser.parseCharset(
                                                response.headers,
                                                Xml.Encoding.UTF_8.name()));
                                emitter.onError(new IllegalStateException(body));
                            } catch (Exception e) {
                                emitter.onError(e);
                            }
                        } else {
                            emitter.onError(volleyError);
                        }
                    } else {
                        emitter.onError(volleyError);
                    }

                });
            request.setRetryPolicy(new DefaultRetryPolicy(30_000, 0,
                    1));
            request.setShouldCache(false);
            RequestsController.getInstance(context).addToRequestQueue(request);
        });
    }

    /**
     * Shrinks a photo before upload, returning either a new scaled file or the source itself. It
     * never throws: files under the size limit and any failure while scaling both give back the
     * original file.
     */
    private static File scaleAndSaveImage(File source) {
        Bitmap bitmap = null;
        try {
            // File length in bytes; the long is narrowed to int before the comparison.
            final int size = (int) source.length();
            // The limit is decimal bytes. A 600,000-byte file is returned untouched, while a
            // 2,500,000-byte file is decoded and rescaled; the logs divide by 1000, so the latter
            // prints as 2500.000 Kb.
            if (size < 1000000) { // Less then 1 Mb
                Log.d(TAG, String.format("Skip resizing, file size is too small: %.3f " +
                        "Kb", size / 1000f));
                return source;
            }
            Log.d(TAG, String.format("Initial file size: %.3f Kb", size / 1000f));
            // Decodes the file bounded by the app's photo size on both sides, so the bitmap held
            // in memory is kept within that box.
            bitmap = ImageLoader.loadBitmap(source.getPath(), null,
                    AndroidUtilities.getPhotoSize(), AndroidUtilities.getPhotoSize(), false);
            // The helper returns both the size record and the written file; the width and height
            // come from the PhotoSize, the byte count from the File.
            final Pair<TLRPC.PhotoSize, File> pair = ImageLoader
                    .scaleAndSaveImageAutomatica(bitmap, AndroidUtilities
                            .getPhotoSize(), AndroidUtilities.getPhotoSize(), 89, false);
            final TLRPC.PhotoSize photo = pair.first;
            final File scaledFile = pair.second;
            Log.d(TAG, String.format("Scaled image resolution: %dx%d", photo.w, photo.h));
            Log.d(TAG, String.format("Scaled file size: %.3f Kb", scaledFile.length() / 1000f));
            return scaledFile;
        } catch (Exception e) {
            Log.e(TAG, "An error occurred while resizing photo file:", e);
            Rollbar.instance().error(e, "Ошибка сжатия фотографии.");
            return source;
        }  finally {
            Log.d(TAG, "Recycle bitmap");
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Uploads one photo as multipart form data and maps the JSON reply to UploadedPhoto. It takes
     * clientUserId as an argument instead of reading the selected account.
     */
    public static Single<UploadedPhoto> uploadPhoto(int clientUserId, String serviceName,
                                                       String path) {
        final String url = buildUrl(clientUserId, serviceName)
                .appendPath("ticket")
                .appendEncodedPath("photo/")
                .build()
                .toString();
        Log.d(TAG, String.format("Trying to upload photo file: %s", path));
        // fromCallable runs the scaling and the synchronous HTTP call on the subscribing thread,
        // so the Single must be subscribed on a background scheduler.
        return Single.fromCallable(() -> {
            // Scaling happens at subscription time, so a large photo is decoded and rewritten
            // again on each subscription.
            final File photo = scaleAndSaveImage(new File(path));
            // A fresh client per upload, with no disk cache and 30-second read and write timeouts;
            // the connect timeout keeps OkHttp's default.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.cache(null);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
            bodyBuilder.setType(MultipartBody.FORM);
            // The server receives the image in the form field "file", under the name of the file
            // actually sent, which is the scaled file's name when scaling happened.
            bodyBuilder.addFormDataPart("file",
                    photo.getName(),
                    RequestBody.create(MediaType.parse("image/jpg"), photo));
            MultipartBody multipartBody = bodyBuilder.build();
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(multipartBody);
            okhttp3.Request request = requestBuilder.build();
            // execute blocks until the response headers arrive; network failures throw
            // IOException, which the Single emits as its error.
            final Response response = client.newCall(request).execute();
            InputStreamReader reader = null;
            try {
                // The body is mapped to UploadedPhoto without checking the HTTP status, so an
                // error reply is parsed the same way as a success.
                reader = new InputStreamReader(response.body().byteStream());
                return new Gson().fromJson(reader, UploadedPhoto.class);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Searches the service's clients with the term in query. Each match is wrapped together with
     * searchBy.
     */
    public static Single<List<AutomaticaListClient>> findClient(Context context, String serviceName,
                                                                Property[] searchBy,
                                                                String query) {
        final int clientUserId =
                UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        // A query that parses as a long searches by inn, anything else by full_name. For example,
        // "7701234567" gives inn=7701234567, "Acme" gives full_name=Acme, and a number too long
        // for a long also falls back to full_name.
        String searchParam = "full_name";
        try {
            Long.parseLong(query);
            searchParam = "inn";
        } catch (NumberFormatException e) {
            // skip
        }
        // The result has the form
        // .../client/search?client_version=55&exact=0&fields=inn,full_name,...&inn=7701234567,
        // with Uri encoding the commas and the query value.
        final String url = buildUrl(clientUserId, serviceName)
                .appendPath("client")
                .appendPath("search")
                .appendQueryParameter("exact", "0")
                .appendQueryParameter("fields", AUTOMATICA_SEARCH_FIELDS)
                .appendQueryParameter(searchParam, query)
                .build()
                .toString();
        Log.d(TAG, String.format("Trying to find automatica client: %s", url));
        return Single.create(emitter -> {
            Request<byte[]> request = new InputStreamRequest(Request.Method.GET, url,
                    response -> {
                        if (emitter.isDisposed()) {
                            return;
                        }
                        InputStreamReader reader = null;
                        try {
                            reader = new InputStreamReader(new ByteArrayInputStream(response));
                            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                            // Only result "ok" yields clients; any other result string itself
                            // becomes the AutomaticaException message, unlike getStatic, which
                            // uses "reason".
                            if (object.get("result").getAsString().equalsIgnoreCase("ok")) {
                                final List<AutomaticaListClient> objects = new ArrayList<>();
                                // Each element of the "clients" array is mapped on its own; an
                                // empty array gives an empty list as a success, and a missing
                                // array makes the loop throw into the catch.
                                for (JsonElement element : object.getAsJsonArray("clients")) {
                                    AutomaticaClientJson clientJson = new Gson().fromJson(element,
                                            AutomaticaClientJson.class);
                                    objects.add(new AutomaticaListClient(searchBy, clientJson));
                                }
                                if (emitter.isDisposed()) {
                                    return;
                                }
                                emitter.onSuccess(objects);
                            } else {
                                if (emitter.isDisposed()) {
                                    return;
                                }
                                emitter.onError(new AutomaticaException(
                                        object.get("result").getAsString()));
                            }
                        } catch (Exception e) {
                            // Parse failures, including a missing "result", end here as the
                            // Single's error.
                            emitter.onError(e);
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, volleyError -> {
                                    if (emitter.isDisposed()) {
                                        return;
                                    }
                                    emitter.onError(volleyError);
                    });
            request.setRetryPolicy(new DefaultRetryPolicy(30_000, 0,
                    1));
            request.setShouldCache(false);
            RequestsController.getInstance(context).addToRequestQueue(request);
        });
    }

    /**
     * Loads one client by id and combines it with the given properties into an
     * AutomaticaFullClient. Only a response whose result is "ok" succeeds.
     */
    public static Single<AutomaticaFullClient> getClient(Context context, String serviceName,
                                                         Property[] properties, long clientId) {
        final String url = buildUrl(
                UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId(),
                serviceName)
                .appendPath("client")
                .appendPath(String.valueOf(clientId))
                .build()
                .toString();
        Log.d(TAG, String.format("Trying to get automatica client: %s", url));
        return Single.create(emitter -> {
            Request<byte[]> request = new InputStreamRequest(Request.Method.GET, url,
                    response -> {
                        if (emitter.isDisposed()) {
                            return;
                        }
                        InputStreamReader reader = null;
                        try {
                            reader = new InputStreamReader(new ByteArrayInputStream(response));
                            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                            if (object.get("result").getAsString()
                                    .equalsIgnoreCase("ok")) {
                                // The client record sits under the "client" key; if the key is
                                // missing, Gson gets null and returns null, and the
                                // AutomaticaFullClient constructor then receives that null.
                                final JsonObject clientJson = object.getAsJsonObject("client");
                                AutomaticaClientJson client = new Gson().fromJson(clientJson,
                                        AutomaticaClientJson.class);
                                final AutomaticaFullClient output =
                                        new AutomaticaFullClient(properties, client);
                                if (emitter.isDisposed()) {
                                    return;
                                }
                                emitter.onSuccess(output);
                            } else {
                                if (emitter.isDisposed()) {
                                    return;
                                }
                                emitter.onError(new AutomaticaException(object.get("result")
                                        .getAsString()));
                            }
                        } catch (Exception e) {
                            emitter.onError(e);
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, volleyError -> {
                        if (emitter.isDisposed()) {
                            return;
                        }
                        emitter.onError(volleyError);
                    });
            request.setRetryPolicy(new DefaultRetryPolicy(30_000, 0,
                    1));
            request.setShouldCache(false);
            RequestsController.getInstance(context).addToRequestQueue(request);
        });
    }

    /**
     * Lists every ticket for the selected account and service, mapping each one together with
     * properties.
     */
    public static Single<List<AutomaticaListTicket>> getTickets(Context context, String serviceName,
                                                                Property[] properties) {
        final String url = buildUrl(
                UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId(),
                serviceName)
                .appendPath("tickets")
                .build()
                .toString();
        Log.d(TAG, String.format("Trying to get all tickets: %s", url));
        return Single.create(emitter -> {
            Request<byte[]> request = new InputStreamRequest(Request.Method.GET, url,
                    response -> {
                        if (emitter.isDisposed()) {
                            return;
                        }
                        InputStreamReader reader = null;
                        try {
                            reader = new InputStreamReader(new ByteArrayInputStream(response));
                            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                            if (object.get("result").getAsString().equalsIgnoreCase("ok")) {
                                JsonArray array = object.getAsJsonArray("tickets");
                                List<AutomaticaListTicket> tickets = new ArrayList<>();
                                // Each array element is converted by
                                // AutomaticaListTicket.fromJson, so one bad element fails the
                                // whole list through the catch.
                                for (JsonElement element : array) {
                                    tickets.add(AutomaticaListTicket.fromJson(element, properties));
                                }
                                if (emitter.isDisposed()) {
                                    return;
                                }
                                emitter.onSuccess(tickets);
                            } else {
                                if (emitter.isDisposed()) {
                                    return;
                                }
                                emitter.onError(new AutomaticaException(object.get("result")
                                        .getAsString()));
                            }
                        } catch (Exception e) {
                            emitter.onError(e);
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, volleyError -> {
                        if (emitter.isDisposed()) {
                            return;
                        }
                        emitter.onError(volleyError);
                    });
            request.setRetryPolicy(new DefaultRetryPolicy(30_000, 0,
                    1));
            request.setShouldCache(false);
            RequestsController.getInstance(context).addToRequestQueue(request);
        });
    }

    /**
     * Fetches one ticket by id and returns the raw AutomaticaTicketJson mapped by Gson from the
     * "ticket" object.
     */
    public static Single<AutomaticaTicketJson> getTicket(Context context, String serviceName,
                                                         long ticketId,
                                                         Property[] properties) {
        final String url = buildUrl(UserConfig.getInstance(UserConfig.selectedAccount)
                .getClientUserId(), serviceName)
                .appendPath("ticket")
                .appendPath(String.valueOf(ticketId))
                .build()
                .toString();
        Log.d(TAG, String.format("Trying to get ticket: %s", url));
        return Single.create(emitter -> {
            Request<byte[]> request = new InputStreamRequest(Request.Method.GET, url,
                    response -> {
                        if (emitter.isDisposed()) {
                            return;
                        }
                        InputStreamReader reader = null;
                        try {
                            reader = new InputStreamReader(new ByteArrayInputStream(response));
                            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                            if (obj.get("result").getAsString().equalsIgnoreCase("ok")) {
                                // The ticket record sits under the "ticket" key of a result-"ok"
                                // envelope, like the "client" key in getClient.
                                final JsonObject ticketJson = obj.getAsJsonObject("ticket");
                                AutomaticaTicketJson ticket = new Gson().fromJson(ticketJson,
                                        AutomaticaTicketJson.class);
                                if (emitter.isDisposed()) {
                                    return;
                                }
                                emitter.onSuccess(ticket);
                            } else {
                                if (emitter.isDisposed()) {
                                    return;
                                }
                                emitter.onError(new AutomaticaException(obj.get("result")
                                        .getAsString()));
                            }
                        } catch (Exception e) {
                            emitter.onError(e);
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, volleyError -> {
                        if (emitter.isDisposed()) {
                            return;
                        }
                        emitter.onError(volleyError);
                    });
            request.setRetryPolicy(new DefaultRetryPolicy(30_000, 0,
                    1));
            request.setShouldCache(false);
            RequestsController.getInstance(context).addToRequestQueue(request);
        });
    }

    /**
     * Convenience overload that takes inn, full name and types from a CreateClientTicket, which
     * also serves as the JSON source.
     */
    public static Single<Boolean> saveDraft(CreateClientTicket ticket) {
        return saveDraft(
                ticket.getInn(),
                ticket.getFullName(),
                ticket.getTypes(),
                ticket);
    }

    /**
     * Stores a draft for an inn, replacing any draft already saved under the same inn. Runs in
     * fromCallable, so the ObjectBox work happens on the subscribing thread.
     */
    public static Single<Boolean> saveDraft(String inn,
                                                         String fullName,
                                                         Collection<String> types,
                                                         SendJson ticket) {
        Log.d(TAG, String.format("Trying to save draft ticket: inn=`%s`", inn));
        return Single.fromCallable(() -> {
            Box<AutomaticaDraft> box = ObjectBox.get().boxFor(AutomaticaDraft.class);
            // Drafts are matched on the exact inn value; a null inn would match through the
            // query's equal condition as ObjectBox handles it.
            Query<AutomaticaDraft> query = box.query()
                    .equal(AutomaticaDraft_.inn, inn)
                    .build();
            // Removing all earlier drafts with this inn before inserting keeps one draft per inn,
            // which loadDraft's findUnique depends on.
            if (query.count() > 0) {
                query.remove();
            }
            final String json = ticket.asSendJson().toJson();
            Log.d(TAG, String.format("Json to save: %s", json));
            final AutomaticaDraft draft = new AutomaticaDraft();
            draft.inn = inn;
            draft.fullName = fullName;
            draft.types = types;
            draft.json = json;
            // put on a new entity with no id assigns a fresh id, so the draft is always inserted,
            // never merged.
            box.put(draft);
            return true;
        });
    }

    /**
     * Convenience overload for updating an existing draft from a CreateClientTicket.
     */
    public static Single<Boolean> updateDraft(AutomaticaDraft existing, CreateClientTicket ticket) {
        return updateDraft(existing,
                ticket.getInn(),
                ticket.getFullName(),
                ticket.getTypes(),
                ticket);
    }

    /**
     * Overwrites the stored draft with existing.id in place, keeping its id. Unlike saveDraft, it
     * does not remove other drafts that share the new inn.
     */
    public static Single<Boolean> updateDraft(AutomaticaDraft existing,
                                                           String inn,
                                                           String fullName,
                                                           Collection<String> types,
                                                           SendJson ticket) {
        Log.d(TAG, String.format("Trying to update draft ticket: id=`%d`, inn=`%s`",
                existing.id, inn));
        return Single.fromCallable(() -> {
            Box<AutomaticaDraft> box = ObjectBox.get().boxFor(AutomaticaDraft.class);
            final String json = ticket.asSendJson().toJson();
            Log.d(TAG, String.format("Json to save: %s", json));
            // Reloads the row by id instead of writing the passed object, so only the four fields
            // set below change; other stored fields keep their values from the box.
            final AutomaticaDraft draft = box.get(existing.id);
            draft.inn = inn;
            draft.fullName = fullName;
            draft.types = types;
            draft.json = json;
            // put with an existing id updates that row instead of adding a new one.
            box.put(draft);
            return true;
        });
    }

    /**
     * Returns every stored draft, in the order the query yields them, with no filter or sorting;
     * an empty store gives an empty list.
     */
    public static Single<List<AutomaticaDraft>> getDrafts() {
        Log.d(TAG, "Trying to load all drafts");
        return Single.fromCallable(() -> {
            Box<AutomaticaDraft> box = ObjectBox.get().boxFor(AutomaticaDraft.class);
            return box.query().build().find();
        });
    }

    /**
     * Emits true when at least one draft with exactly this inn is stored.
     */
    public static Single<Boolean> draftExists (final String inn) {
        Log.d(TAG, String.format("Trying to check if draft is exist: inn=`%s`", inn));
        return Single.fromCallable(() -> {
            Box<AutomaticaDraft> box = ObjectBox.get().boxFor(AutomaticaDraft.class);
            Query<AutomaticaDraft> query = box.query()
                    .equal(AutomaticaDraft_.inn, inn)
                    .build();
            return query.count() > 0;
        });
    }

    /**
     * Rebuilds a Ticket from the draft stored under inn and marks it with status "draft". With no
     * draft, or when findUnique fails, the Single ends in error.
     */
    public static Single<Ticket> loadDraft(final Property[] properties,
                                                        final String inn) {
        Log.d(TAG, String.format("Trying to load ticket from draft: inn=`%s`", inn));
        return Single.fromCallable(() -> {
            Box<AutomaticaDraft> box = ObjectBox.get().boxFor(AutomaticaDraft.class);
            Query<AutomaticaDraft> query = box.query()
                    .equal(AutomaticaDraft_.inn, inn)
                    .build();
            // findUnique returns null when nothing matches, and ObjectBox throws when more than
            // one row matches; saveDraft keeps at most one row per inn.
            AutomaticaDraft draft = query.findUnique();
            // The stored JSON is read back as AutomaticaSendJson, the form written by asSendJson
            // in saveDraft, and fromDraftJson rebuilds the Ticket using the given properties.
            Ticket out = new Gson().fromJson(draft.json, AutomaticaSendJson.class)
                    .fromDraftJson(properties);
            // fromDraftJson may return null; the Single then carries that null, and RxJava turns a
            // null from fromCallable into an error.
            if (out != null) {
                out.setStatus("draft");
            }
            return out;
        });
    }

    /**
     * Emits whether a row with this id was removed, so an unknown id gives false rather than an
     * error.
     */
    public static Single<Boolean> removeDraft(long id) {
        Log.d(TAG, String.format("Trying to remove draft: id=`%d`", id));
        return Single.fromCallable(() -> ObjectBox.get().boxFor(AutomaticaDraft.class).remove(id));
    }
}
