/*
 * Turns Urban Airship callbacks into local broadcasts sent through r.h(). The no-argument override
 * broadcasts an action built from r.b() plus actionSuffix. The one-argument override forwards to
 * the two-argument one, which logs the push when debugMode is on, reads its "message" extra and
 * broadcasts that text under an academy or folder action built the same way.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.urbanairship.push.PushMessage;
import com.urbanairship.r;

import java.util.Arrays;

public class IntentReceiver extends com.urbanairship.push.a_2 {
	public static String actionSuffix = ".apid.updated";
	
	@Override
	protected final void a() {
		Intent intent = new Intent(r.b() + actionSuffix);
		r.h().sendBroadcast(intent);
	}
	
	@Override
	protected final void a(final PushMessage pushMessage, final int notificationId) {
		if(AppConfig.debugMode) {
			Log.i("UrbanAirship",
					"Received push notification. Alert: " + pushMessage.e() + " [NotificationID=" + notificationId + "]");
		}
		
		logExtras(pushMessage);
		
		Bundle extras = pushMessage.h();
		// Defaults to empty, so a push without the key still broadcasts and lands on the folder
		// action.
		String message = "";
		if(extras.containsKey("message")) {
			message = extras.getString("message", "");
		}
		
		if(AppConfig.debugMode) {
			Log.d("robin", "extra message=" + message);
		}
		
		if(message != null) {
			// This is a case-sensitive substring test: "New Like received" goes to the
			// AcademyActivity action, while "like" or "" go to FolderActivity.
			String className = (message.contains("Block") || message.contains("Like")) ? ".activities.AcademyActivity"
					: ".activities.FolderActivity";
			
			Intent intent = new Intent(r.b() + className);
			intent.putExtra("message", message);
			r.h().sendBroadcast(intent);
		}
	}
	
	@Override
	protected final void a(final PushMessage pushMessage) {
		// Passes -1 as the notification id, which the two-argument override uses only in its debug
		// log line.
		a(pushMessage, -1);
	}
	
	private static void logExtras(final PushMessage pushMessage) {
		for(String key : pushMessage.h().keySet()) {
			if(!(Arrays.asList(new String[] { "collapse_key", "from" }).contains(key)) && AppConfig.debugMode) {
				Log.i("UrbanAirship",
						"Push Notification Extra: [" + key + " : " + pushMessage.h().get(key) + "]");
			}
		}
	}
}
