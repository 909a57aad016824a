/*
 * Holds one lazily created Volley request queue, built from the first caller's application
 * context. Score posts share this queue, while other requests build their own.
 */
package com.opera.ognsdk.request;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class QueueManager {

    private static QueueManager instance = null;
    private static Context appContext;
    private RequestQueue queue;

    private QueueManager(Context context) {
        appContext = context;
        queue = getQueue();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Contexts passed on
     * later calls are ignored.
     */
    public synchronized static QueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new QueueManager(context);
        }
        return instance;
    }

    public RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return queue;
    }
}
