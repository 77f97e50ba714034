// Stand-in for the New Relic Android agent's instrumentation hooks: passes straight through to the platform call.
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public final class HttpInstrumentation {
    private HttpInstrumentation() { }

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
