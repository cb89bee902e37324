package com.lanbefen.raajje.app;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

/**
 * A JSON array request that posts its form fields (passwords and PINs) in the body, so that they
 * stay out of the URL and so out of server and proxy logs.
 */
public class FormRequest extends JsonArrayRequest {

    public FormRequest(String url, String form, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, form, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + PROTOCOL_CHARSET;
    }
}
