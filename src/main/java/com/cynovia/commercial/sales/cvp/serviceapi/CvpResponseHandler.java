/*
 * Funnels the HTTP library's callbacks into a smaller set of overridable methods and gives every
 * failure a default reaction. Callbacks that carry headers drop them and forward to onSuccess or
 * onFailure overloads. A success that a subclass does not override only logs in debug mode, while
 * failures end in onFailureAction. That method reacts only on the main thread: 401 and 403 return
 * the user to login or splash, 503 toasts the maintenance page title, and timeouts, SSL errors and
 * other errors toast a message. The maintenancePage field carries a 503 body from the string
 * failure callback to onFailure(Throwable).
 */
package com.cynovia.commercial.sales.cvp.serviceapi;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.CvpApplication;
import com.cynovia.commercial.sales.cvp.ui.login.LoginActivity;
import com.cynovia.commercial.sales.cvp.ui.splash.SplashActivity;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpResponseException;

import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class to handle the CVP server responses and the exceptions at
 * one central place.
 */
public class CvpResponseHandler extends JsonHttpResponseHandler {

    private static final String TAG = CvpResponseHandler.class.getSimpleName();

    public static final int MAINTENANCE_ERROR = 503;
    public static final int UNAUTHORIZED_ERROR = 401;
    public static final int FORBIDDEN_ERROR = 403;
    public static final int BAD_REQUEST_ERROR = 400;

    /**
     * Created along with the handler, so its stack trace records where the handler was built;
     * debug logs attach it to show which caller left a callback unhandled.
     */
    private Exception created = new Exception();

    /**
     * Body of a 503 answer that is not JSON, such as a maintenance page; null otherwise.
     */
    private String maintenancePage;

    public CvpResponseHandler() {
        super();
    }

    @Override
    public void onStart() {
        // optional
    }

    @Override
    public void onFinish() {
        // optional
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        onSuccess(statusCode, response);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        onSuccess(statusCode, response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        // The status code is not passed on; onFailureAction reads it from the throwable when that
        // is an HttpResponseException.
        onFailure(throwable, response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
        onFailure(throwable, response);
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
        if (responseBody != null && statusCode == 200) {
            // A 200 response whose body is not JSON is not a failure; pass it on as a string response.
            if (AppConfig.debugMode) Log.d("robin", "Calling onSuccess from onFailure callback");
            onSuccess(statusCode, headers, responseBody);
        } else {
            // Any non-200 status, or a null body, ends up here. Only a 503 keeps its body text,
            // for handleError to show the maintenance page title.
            maintenancePage = statusCode == MAINTENANCE_ERROR ? responseBody : null;
            // onFailure(Throwable) reads maintenancePage, so the field has to be set before this
            // call.
            onFailure(error);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
        onSuccess(statusCode, responseBody);
    }

    public void onSuccess(JSONObject response) {
        if (AppConfig.debugMode) {
            Log.e(TAG, "Unhandled call to onSuccess(JSONObject)", created);
        }
    }

    public void onSuccess(JSONArray response) {
        if (AppConfig.debugMode) {
            Log.e(TAG, "Unhandled call to onSuccess(JSONArray)", created);
        }
    }

    public void onSuccess(int statusCode, JSONObject response) {
        if (AppConfig.debugMode) {
            Log.e(TAG, "Unhandled call to onSuccess(int, JSONObject)", created);
        }
    }

    public void onSuccess(int statusCode, JSONArray response) {
        if (AppConfig.debugMode) {
            Log.e(TAG, "Unhandled call to onSuccess(int, JSONArray)", created);
        }
    }

    public void onSuccess(int statusCode, String response) {
        if (AppConfig.debugMode) {
            Log.e(TAG, "Unhandled call to onSuccess(int, String) " + response, created);
        }
    }

    public void onFailure(Throwable e, JSONObject errorResponse) {
        if (AppConfig.debugMode) {
            Log.e(TAG, "Unhandled call to onFailure(Throwable, JSONObject): " + errorResponse + ", " + e, created);
        }
        if (errorResponse != null) {
            // Only the body's "message" field is kept; optString gives an empty string when it is
            // missing, which handleError treats as no message for a 403.
            this.onFailureAction(e, errorResponse.optString("message"));
        } else {
            this.onFailureAction(e, null);
        }
    }

    public void onFailure(Throwable e, JSONArray errorResponse) {
        if (AppConfig.debugMode) {
            Log.e(TAG, "Unhandled call to onFailure(Throwable, JSONArray): " + errorResponse + ", " + e, created);
        }
        // An array error body carries no message, so null is passed.
        this.onFailureAction(e, null);
    }

    public void onFailure(Throwable e) {
        if (AppConfig.debugMode) {
            Log.e(TAG, "Unhandled call to onFailure(Throwable): " + e, created);
        }
        this.onFailureAction(e, maintenancePage);
    }

    public void onFailure(Throwable e, String error) {
        if (AppConfig.debugMode) {
            Log.e(TAG, "Unhandled call to onFailure(Throwable, String): " + error + ", " + e, created);
        }
        this.onFailureAction(e, error);
    }

    private void onFailureAction(Throwable e, String error) {

        // Toasts and activity starts happen only on the main looper; on any other thread the error
        // is only printed, and only in debug mode.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (e instanceof HttpResponseException) {
                if (AppConfig.debugMode)
                    Log.e(TAG, "StatusCode=" + ((HttpResponseException) e).getStatusCode());
                // errorMessage comes from whichever onFailure overload ran: a JSON "message", a
                // 503 body or a plain string error.
                handleError(((HttpResponseException) e).getStatusCode(), error);
            } else if (e instanceof SocketTimeoutException || e instanceof SSLException) {
                ToastUtils.showLongToast(R.string.no_internet);
            } else {
                // The cause's message is preferred over the exception's own, and Html.fromHtml
                // strips markup so an HTML error text shows as plain text. With neither message,
                // nothing is shown.
                if (e.getCause() != null && e.getCause().getMessage() != null) {
                    ToastUtils.showLongToast(Html.fromHtml(e.getCause().getMessage()).toString());
                } else if (e.getMessage() != null) {
                    ToastUtils.showLongToast(Html.fromHtml(e.getMessage()).toString());
                }
            }
        } else {
            if (AppConfig.debugMode) {
                e.printStackTrace();
            }
        }
    }

    private void handleError(int statusCode, String errorMessage) {
        if (statusCode == UNAUTHORIZED_ERROR || statusCode == FORBIDDEN_ERROR) {
            CvpApplication context = (CvpApplication) CvpApplication.getAppContext();
            // Chooses the target in reLogin: true for 401 opens the token-expired login, false for
            // 403 opens the splash screen.
            boolean token = true;
            switch (statusCode) {
                case UNAUTHORIZED_ERROR:
                    // Token expired
                    break;
                default:
                    token = false;
                    if (errorMessage != null && !errorMessage.equals("")) {
                        ToastUtils.showLongToast(errorMessage);
                    } else {
                        // A 403 with a null or empty message falls back to the no-internet text.
                        ToastUtils.showLongToast(R.string.no_internet);
                    }
                    break;
            }
            // Send the user back to the login or splash screen.
            reLogin(context, token);
        } else if (statusCode == MAINTENANCE_ERROR) {
            // A 503 without a body or without a title, and any status other than 401, 403 and 503,
            // shows nothing.
            if(errorMessage!=null) {
                // Captures from the first <title> to the last </title>, because .* is greedy,
                // across lines and in any case. Example: "<title>\n Down  for
                // maintenance\n</title>" toasts "Working as offline mode: Down for maintenance"
                // once runs of whitespace and angle brackets collapse to single spaces and the
                // ends are trimmed.
                Pattern p = Pattern.compile("\\<title>(.*)\\</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(errorMessage);
                if (m.find()) {
                    ToastUtils.showLongToast("Working as offline mode: " + m.group(1).replaceAll("[\\s\\<>]+"," ").trim());
                }
            }
        }
    }


    public void reLogin(Context context, boolean token) {
        if (token) {
            LoginActivity.startTokenExpired(context);
        } else {
            // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to
            // start one; CLEAR_TOP drops any activities above an existing splash screen.
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void logJSON(String json) {
        if (AppConfig.debugMode) {
            // Logged under the ApiRequests tag rather than this class's own, and only in debug
            // mode.
            Log.i(ApiRequests.TAG, json);
        }
    }

}
