/*
 * A Volley request that sends an optional string body as UTF-8 JSON and passes the raw response
 * bytes, unparsed, to a success listener. The constructors store the body, headers and listener.
 * Volley then calls getHeaders, getBodyContentType and getBody to build the call, runs
 * parseNetworkResponse on its worker thread, and calls deliverResponse to hand the bytes to the
 * listener.
 */
package com.quavivia.unilever.data.request;

import android.util.Xml;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class InputStreamRequest extends Request<byte[]> {

    /**
     * Null when the request has no body, and getBody then returns null.
     */
    private final String requestBody;
    /**
     * When null, getHeaders falls back to the superclass's default headers.
     */
    private final Map<String, String> headers;

    private Response.Listener<byte[]> onSuccess;
    /**
     * Guards reads of onSuccess so deliverResponse takes one consistent listener reference.
     */
    private final Object mLock = new Object();

    public InputStreamRequest(int method,
                              String url,
                              Map<String, String> headers,
                              String requestBody,
                              Response.Listener<byte[]> onSuccess,
                              Response.ErrorListener onError) {
        super(method, url, onError);

        this.headers = headers;
        this.requestBody = requestBody;

        this.onSuccess = onSuccess;
    }

    public InputStreamRequest(int method,
                              String url,
                              String requestBody,
                              Response.Listener<byte[]> onSuccess,
                              Response.ErrorListener onError) {
        // Passes null headers, so the superclass's default headers are sent.
        this(method, url, null, requestBody, onSuccess, onError);
    }

    public InputStreamRequest(int method,
                              String url,
                              Response.Listener<byte[]> onSuccess,
                              Response.ErrorListener onError) {
        this(method, url, null, null, onSuccess, onError);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body bytes are wrapped unchanged. The cache entry comes from the response's HTTP
        // cache headers, so Volley may answer later calls from its cache.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // The listener is copied under the lock and called outside it, so the callback never runs
        // while mLock is held.
        Response.Listener<byte[]> listener;
        synchronized (mLock) {
            listener = onSuccess;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Custom headers replace the default set completely and are not merged with it.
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
            // If UTF-8 is reported as unsupported, the error is logged and the request goes out
            // with no body.
            return requestBody == null ? null : requestBody.getBytes(Xml.Encoding.UTF_8.name());
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody,
                    Xml.Encoding.UTF_8.name());
            return null;
        }
    }
}
