// Stand-in for the New Relic Android agent's instrumentation hooks: passes straight through to the platform call.
package com.newrelic.agent.android.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONObjectInstrumentation {
    private JSONObjectInstrumentation() { }

    public static JSONObject init(String json) throws JSONException {
        if (json == null) throw new JSONException("Failed to initialize JSONObject: json string is null.");
        return new JSONObject(json);
    }

    public static String toString(JSONObject jsonObject) {
        return jsonObject.toString();
    }
}
