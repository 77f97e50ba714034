// Stand-in for Urban Airship's PushManager (obfuscated name com.urbanairship.push.k): alias and enabled flag kept in memory.
package com.urbanairship.push;

public class k {
    private volatile String alias;
    private volatile boolean pushEnabled;

    /** Sets the alias. */
    public void a(String alias) {
        this.alias = alias;
    }

    /** Enables or disables push. */
    public void a(boolean enabled) {
        this.pushEnabled = enabled;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }
}
