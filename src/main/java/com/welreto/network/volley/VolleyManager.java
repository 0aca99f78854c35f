/*
 * Creates the shared request queue lazily on the first getInstance call. Every later call returns
 * that same queue.
 */
package com.welreto.network.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley request queue, built on the application context.
 */
public class VolleyManager {

    private static VolleyManager instance;
    private RequestQueue requestQueue;

    private VolleyManager(Context context) {
        // HurlStack is named so that Volley never reaches for the legacy Apache client.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack());
    }

    /**
     * Synchronized so two threads cannot build two queues; the context is used only on the first
     * call and ignored afterwards.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Volley runs the request on its own threads and delivers the response on the main thread.
        requestQueue.add(request);
    }
}
