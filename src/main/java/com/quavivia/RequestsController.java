package com.quavivia;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the one Volley request queue of the app.
 */
public class RequestsController {

    /**
     * Created on the first getInstance call; the context passed in later calls is ignored.
     */
    private static RequestsController instance;

    private final Context context;
    private RequestQueue requestQueue;

    private RequestsController(Context context) {
        // The application context keeps the queue from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized RequestsController getInstance(Context context) {
        if (instance == null) {
            instance = new RequestsController(context);
        }
        return instance;
    }

    private synchronized RequestQueue getRequestQueue() {
        // The queue is created and started on first use.
        if (requestQueue == null) {
            // Requests that turn caching off, as the version check does, skip this disk cache.
            requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            // start() launches Volley's dispatcher threads; requests added to a queue that was
            // never started never run.
            requestQueue.start();
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
