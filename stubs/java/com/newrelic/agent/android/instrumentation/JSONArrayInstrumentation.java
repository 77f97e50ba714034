// Stand-in for the New Relic Android agent's instrumentation hooks: passes straight through to the platform call.
package com.newrelic.agent.android.instrumentation;

import org.json.JSONArray;
import org.json.JSONException;

public final class JSONArrayInstrumentation {
    private JSONArrayInstrumentation() { }

    public static JSONArray init(String json) throws JSONException {
        if (json == null) throw new JSONException("Failed to initialize JSONArray: json string is null.");
        return new JSONArray(json);
    }

    public static String toString(JSONArray jsonArray) {
        return jsonArray.toString();
    }
}
