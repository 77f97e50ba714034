/*
 * Immutable holder that passes everything a login continuation needs as one object: the calling
 * activity, any shared content, the user's settings, the handler for the follow-up request and the
 * start time.
 */
package com.cynovia.commercial.sales.cvp.ui.login;

import android.app.Activity;

import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;

public final class LoginArguments {
    private Activity activity;
    private ShareObject shareObject;
    private UserSettings userSettings;
    private CvpResponseHandler responseHandler;
    /**
     * Passed through exactly as given; nothing in this class reads or changes it.
     */
    private long startTime;

    public LoginArguments(Activity activity, ShareObject shareObject, UserSettings userSettings, CvpResponseHandler responseHandler, long startTime) {
        this.activity = activity;
        this.shareObject = shareObject;
        this.userSettings = userSettings;
        this.responseHandler = responseHandler;
        this.startTime = startTime;
    }

    public final ShareObject getShareObject(){ return this.shareObject; }

    public final UserSettings getUserSettings(){ return this.userSettings; }

    public final CvpResponseHandler getResponseHandler(){ return this.responseHandler; }

    public final long getStartTime(){ return this.startTime; }
}
