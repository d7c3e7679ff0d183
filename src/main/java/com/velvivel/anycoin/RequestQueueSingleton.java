package com.velvivel.anycoin;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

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
        _requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                                         new BasicNetwork(new HurlStack()));
        _requestQueue.start();
    }

    public RequestQueue getRequestQueue() {
        return _requestQueue;
    }

}
