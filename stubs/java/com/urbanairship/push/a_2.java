// Stand-in for Urban Airship's BaseIntentReceiver (obfuscated name com.urbanairship.push.a_2): a BroadcastReceiver that
// turns the SDK's broadcasts into registration / push-received / background-push callbacks.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class a_2 extends BroadcastReceiver {
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String EXTRA_PUSH_MESSAGE_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

    public a_2() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case ACTION_CHANNEL_UPDATED:
                a();
                break;
            case ACTION_PUSH_RECEIVED:
                Bundle bundle = intent.getBundleExtra(EXTRA_PUSH_MESSAGE_BUNDLE);
                PushMessage message = new PushMessage(bundle);
                if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) a(message, intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1));
                else a(message);
                break;
            default:
                break;
        }
    }

    /** Channel registration finished. */
    protected abstract void a();

    /** A push was received and a notification was posted. */
    protected abstract void a(PushMessage message, int notificationId);

    /** A push was received without a notification. */
    protected abstract void a(PushMessage message);
}
