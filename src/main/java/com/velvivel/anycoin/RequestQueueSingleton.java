package com.velvivel.anycoin;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the app, built on the application context and started at once.
 */
public class RequestQueueSingleton {

    private static RequestQueueSingleton ourInstance;
    private RequestQueue _requestQueue;

    public static synchronized RequestQueueSingleton getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new RequestQueueSingleton(context.getApplicationContext());
        }
        return ourInstance;
    }

    private RequestQueueSingleton(Context context) {
        _requestQueue = Volley.newRequestQueue(context);
    }

    public RequestQueue getRequestQueue() {
        return _requestQueue;
    }

}
