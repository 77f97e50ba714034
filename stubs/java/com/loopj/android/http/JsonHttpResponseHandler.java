// Stand-in for loopj android-async-http 1.4.9 JsonHttpResponseHandler (RFC 5179 mode): parses the body as JSON
// and calls the overload matching what it found.
package com.loopj.android.http;

import android.util.Log;

import cz.msebera.a.a.e_2;
import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {
    private static final String TAG = "JsonHttpRH";

    public JsonHttpResponseHandler() {
        super();
    }

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.w(TAG, "onSuccess(int, Header[], JSONObject) was not overriden, but callback was received");
    }

    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Log.w(TAG, "onSuccess(int, Header[], JSONArray) was not overriden, but callback was received");
    }

    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Log.w(TAG, "onSuccess(int, Header[], String) was not overriden, but callback was received");
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.w(TAG, "onFailure(int, Header[], Throwable, JSONObject) was not overriden, but callback was received", throwable);
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        Log.w(TAG, "onFailure(int, Header[], Throwable, JSONArray) was not overriden, but callback was received", throwable);
    }

    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.w(TAG, "onFailure(int, Header[], String, Throwable) was not overriden, but callback was received", throwable);
    }

    @Override
    final void deliverSuccess(int statusCode, e_2[] headers, byte[] body) {
        if (statusCode == 204) {
            onSuccess(statusCode, headers, new JSONObject());
            return;
        }
        Object json;
        try {
            // Parsing runs on the callback thread, in both delivery paths, whereas loopj 1.4.9
            // parses on a new background thread unless in synchronous or pool-thread mode, then
            // posts the result.
            json = parseResponse(body);
        } catch (JSONException ex) {
            onFailure(statusCode, headers, ex, (JSONObject) null);
            return;
        }
        if (json == null) onSuccess(statusCode, headers, (JSONObject) null);
        else if (json instanceof JSONObject) onSuccess(statusCode, headers, (JSONObject) json);
        else if (json instanceof JSONArray) onSuccess(statusCode, headers, (JSONArray) json);
        else if (json instanceof String) onFailure(statusCode, headers, (String) json, new JSONException("Response cannot be parsed as JSON data"));
        else onFailure(statusCode, headers, new JSONException("Unexpected response type " + json.getClass().getName()), (JSONObject) null);
    }

    @Override
    final void deliverFailure(int statusCode, e_2[] headers, byte[] body, Throwable error) {
        Object json;
        try {
            json = parseResponse(body);
        } catch (JSONException ex) {
            onFailure(statusCode, headers, ex, (JSONObject) null);
            return;
        }
        if (json instanceof JSONObject) onFailure(statusCode, headers, error, (JSONObject) json);
        else if (json instanceof JSONArray) onFailure(statusCode, headers, error, (JSONArray) json);
        else if (json instanceof String) onFailure(statusCode, headers, (String) json, error);
        else onFailure(statusCode, headers, error, (JSONObject) null);
    }

    /** UTF-8 text without BOM, trimmed: an object or array if it starts like one, null if empty or "null", else the string. */
    protected Object parseResponse(byte[] body) throws JSONException {
        if (body == null) return null;
        String s = new String(body, StandardCharsets.UTF_8);
        if (s.startsWith("\uFEFF")) s = s.substring(1);
        s = s.trim();
        if (s.startsWith("{") || s.startsWith("[")) return new JSONTokener(s).nextValue();
        if (s.isEmpty() || s.equals("null")) return null;
        return s;
    }
}
