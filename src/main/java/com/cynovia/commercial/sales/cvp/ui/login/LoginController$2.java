package com.cynovia.commercial.sales.cvp.ui.login;

import android.text.Html;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;

import cz.msebera.a.a.b.k;

import org.json.JSONObject;

/**
 * Handler for the legal check. Success only marks the controller logged in and tells the
 * callbacks.
 */
final class LoginController$2 extends CvpResponseHandler {

    final LoginController.LoginCallbacks callbacks;
    final LoginController this$0;

    LoginController$2(LoginController loginController, LoginController.LoginCallbacks logincallbacks) {
        this.this$0 = loginController;
        callbacks = logincallbacks;
        super();
    }

    public final void onSuccess(int i, JSONObject jsonobject) {
        this$0.setLoggedIn(true);
        callbacks.onSuccess();
    }

    public final void onStart() {
        callbacks.showProgress();
    }

    public final void onFailure(Throwable t) {
        super.onFailure(t);
        callbacks.showGenericError();
    }

    public final void onFailure(Throwable t, JSONObject jsonobject) {
        if (AppConfig.debugMode) {
            System.err.println((new StringBuilder()).append("onFailure1 ").append(jsonobject).toString());
            t.printStackTrace();
        }
        if (jsonobject != null) {
            String errorBody = jsonobject.optString("message", "Error");
            callbacks.showError(Html.fromHtml(errorBody).toString());
        } else {
            if (t.getMessage() != null)
                callbacks.showError(Html.fromHtml(t.getMessage()).toString());
            else
                callbacks.showGenericError();
        }
    }

    public final void onFailure(Throwable t, String s) {
        super.onFailure(t, s);
        if (AppConfig.debugMode){
            System.err.println( "onFailure2 " + s );
            t.printStackTrace();
        }
        // A 503 goes only to onServiceUnavailable. The return stops the generic error from also
        // showing.
        if (t instanceof k) {
            k http_error = (k) t;
            if (AppConfig.debugMode){
                Log.e("ServideAPI", "StatusCode=" + http_error.a());
            }
            if (http_error.a() == 503) {
                callbacks.onServiceUnavailable();
                return;
            }
        }
        callbacks.showGenericError();
    }


    public final void onFinish() {
        callbacks.hideProgress();
    }
}
