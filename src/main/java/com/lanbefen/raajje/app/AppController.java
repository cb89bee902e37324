/*
 * Application subclass that starts Intercom at process start and offers one shared Volley request
 * queue through a static instance, tagging each request and optionally redirecting its URL to a
 * server stored in preferences.
 */
package com.lanbefen.raajje.app;

import android.app.Application;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import io.intercom.android.sdk.Intercom;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    private RequestQueue requestQueue;
    private static AppController instance;


    /**
     * Returns the instance stored at the end of onCreate, so it is null before the application has
     * been created.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * Every request gets the same tag, so all of them can be cancelled together with the queue's
     * cancelAll for that tag.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        // The queue is created once, on first use, from the application context. Each request's
        // scheme and host are replaced by the "server" setting, when one is set.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String url) {
                    String server = getSharedPreferences("RECHARGE", MODE_PRIVATE).getString("server", "");
                    return server.isEmpty() ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
                }
            }));
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try{
            Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
        }catch (Exception ee){
            Log.e(TAG, "Intercom could not start", ee);
        }

        // The instance is set only after Intercom setup, whose failure is logged and does not stop
        // startup.
        instance = this;
    }
}
