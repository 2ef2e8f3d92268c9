/*
 * A Volley request that sends an optional string body as UTF-8 JSON and uses Gson to decode the
 * JSON response into an instance of the given class. The constructors store the target class,
 * headers, body and listener. On Volley's worker thread, parseNetworkResponse turns the bytes into
 * either a result or a ParseError. deliverResponse then passes a successful result to the
 * listener, and failures reach the error listener given to the superclass.
 */
package com.quavivia.unilever.data.request;

import android.util.Xml;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class TypeRequest<R> extends Request<R> {

    private final String requestBody;
    private final Map<String, String> headers;

    private Response.Listener<R> onSuccess;
    private final Object mLock = new Object();

    /**
     * The class Gson builds from the response, for example a model class whose fields match the
     * JSON keys.
     */
    private final Class<R> type;

    public TypeRequest(Class<R> type,
                       int method,
                       String url,
                       Map<String, String> headers,
                       String requestBody,
                       Response.Listener<R> onSuccess,
                       Response.ErrorListener onError) {
        super(method, url, onError);

        this.type = type;
        this.headers = headers;
        this.requestBody = requestBody;

        this.onSuccess = onSuccess;
    }

    public TypeRequest(Class<R> type,
                       int method,
                       String url,
                       Map<String, String> headers,
                       Response.Listener<R> onSuccess,
                       Response.ErrorListener onError) {
        // Sends no body, so getBody returns null and only the headers and URL shape the call.
        this(type,method, url, headers, null, onSuccess, onError);
    }

    public TypeRequest(Class<R> type,
                       int method,
                       String url,
                       Response.Listener<R> onSuccess,
                       Response.ErrorListener onError) {
        // With both headers and body null, the superclass's default headers are sent and there is
        // no body.
        this(type, method, url, null, null, onSuccess, onError);
    }

    @Override
    protected Response<R> parseNetworkResponse(NetworkResponse response) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(response.data);
        // No charset is given here, so the bytes are decoded with the platform default charset.
        Reader reader = new InputStreamReader(byteArrayInputStream);
        try {
            // Any exception during decoding, such as malformed JSON, becomes a ParseError, so the
            // error listener gets it and the worker thread does not throw.
            return Response.success(new Gson().fromJson(reader, type), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        } finally {
            try {
                // Runs in finally, so the reader is closed on both success and failure. A failure
                // to close is only printed and does not change the returned response.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void deliverResponse(R response) {
        Response.Listener<R> listener;
        // Same pattern as the other request: the listener is read under the lock and called
        // outside it.
        synchronized (mLock) {
            listener = onSuccess;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Supplied headers replace the defaults completely.
        return headers != null ? headers : super.getHeaders();
    }

    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", Xml.Encoding.UTF_8.name());
    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // A null body means nothing is written to the connection.
            return requestBody == null ? null : requestBody.getBytes(Xml.Encoding.UTF_8.name());
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody,
                    Xml.Encoding.UTF_8.name());
            return null;
        }
    }
}
