// Stand-in for Urban Airship's PushMessage (obfuscated members): a push payload held in a Bundle.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle != null ? pushBundle : new Bundle();
    }

    /** The alert text. */
    public String e() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    /** The push extras. */
    public Bundle h() {
        return new Bundle(pushBundle);
    }
}
