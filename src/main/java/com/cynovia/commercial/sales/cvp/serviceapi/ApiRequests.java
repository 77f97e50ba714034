/*
 * Sends the app's REST calls through the shared client from ApiClient.getClient(). Each verb
 * method joins the path onto AppConfig.apiUrl with buildUrl and attaches headers that
 * defaultHeaders rebuilds on every call. logPair writes the username and token to SecureStore, and
 * defaultHeaders reads them back from there to add the session headers. When AppConfig.debugMode
 * is set, each method logs its target, and some also log the headers through loggableHeaders or
 * the body. isNetworkAvailable is a separate check that none of the request methods call
 * themselves.
 */
package com.cynovia.commercial.sales.cvp.serviceapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.h;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.CvpApplication;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.commercial.sales.cvp.util.MultipartUploadEntity;

import cz.msebera.a.a.e_2;
import cz.msebera.a.a.g.g;
import cz.msebera.a.a.k.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Web service API request helper functions.
 */

public class ApiRequests {
    public static final String TAG = ApiRequests.class.getSimpleName();

    /**
     * Only stores the pair and makes no network call. The next request picks up the new values,
     * because defaultHeaders reads SecureStore on every call.
     */
    public static void logPair(String username, String token) {
        SecureStore.setToken(token);
        SecureStore.setUsername(username);
    }

    /**
     * Returns false both when there is no active network at all, because getActiveNetworkInfo
     * returns null, and when one exists but is not connected. It reads through the application
     * context, so it needs no Activity.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) CvpApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Joins by plain concatenation and adds or removes no separator, so "clientFolder/12" ends up
     * directly after whatever AppConfig.apiUrl holds.
     */
    private static String buildUrl(String path) {
        return AppConfig.apiUrl + path;
    }

    /**
     * Builds the URL and headers again after the debug log, so in debug mode defaultHeaders runs
     * twice per request.
     */
    public static void getWithResponse(String path, CvpResponseHandler rh) {
        if (AppConfig.debugMode) {
            Log.d(TAG, "get(" + buildUrl(path) + ")");
            Log.d(TAG, "- headers: " + loggableHeaders());
        }

        ApiClient.getClient().get(buildUrl(path), defaultHeaders(), rh);
    }

    /**
     * Which content types are accepted is decided by the handler passed in.
     * DacademyFileDownloader, for example, allows only PDF and JSON.
     */
    public static void getBinary(String path, BinaryHttpResponseHandler rh) {
        if (AppConfig.debugMode) {
            Log.d(TAG, "get(" + buildUrl(path) + ")");
            Log.d(TAG, "- headers: " + loggableHeaders());
        }

        ApiClient.getClient().get(buildUrl(path), defaultHeaders(), rh);
    }

    public static void postJson(String path, JSONObject jsonObject, h jsonHandler) {
        if (AppConfig.debugMode) {
            Log.d(TAG, "post(" + buildUrl(path) + ")");
            Log.d(TAG, "- content:\n" + jsonObject);
        }

        // The whole JSONObject is sent as its toString text, so a null jsonObject throws here
        // before any request is made.
        g entity = new g(jsonObject.toString(), "UTF-8");

        ApiClient.getClient().post(buildUrl(path), defaultHeaders(), entity, "application/json", jsonHandler);
    }

    public static void postFile(String path, File file, String mimeType, h jsonHandler) {
        if (AppConfig.debugMode) {
            Log.d(TAG, "post(" + buildUrl(path) + ")");
            Log.d(TAG, "- file: " + file);
        }

        // The part's content type is chosen from the file name suffix, and the match is
        // case-sensitive. For example, "scan.PDF" matches no branch, so the type stays null and a
        // message is printed only in debug mode.
        String fileContentType = null;
        if (file.getName().endsWith(".pdf")) {
            fileContentType = "application/pdf";
        } else if (file.getName().endsWith(".mp3")) {
            fileContentType = "audio/mpeg3";
        } else if (file.getName().endsWith(".m4a")) {
            fileContentType = "audio/m4a";
        } else if (file.getName().endsWith(".jpg")) {
            fileContentType = "image/jpg";
        } else if (file.getName().endsWith(".jpeg")) {
            fileContentType = "image/jpeg";
        } else if (file.getName().endsWith(".png")) {
            fileContentType = "image/png";
        } else if (file.getName().endsWith(".mp4")) {
            fileContentType = "video/mp4";
        } else {
            if (AppConfig.debugMode) {
                System.err.println("Failed to find contentType for " + file);
            }
        }

        // The part is named "document", and the caller's mimeType is passed separately from the
        // suffix-based type. Unlike the JSON methods, the request content type is read from the
        // entity instead of being fixed here.
        MultipartUploadEntity entity = new MultipartUploadEntity("document", mimeType, file, fileContentType);

        ApiClient.getClient().post(buildUrl(path), defaultHeaders(), entity, entity.getContentType().d(), jsonHandler);
    }

    public static void putJson(String path, JSONObject jsonObject, h jsonHandler) {
        if (AppConfig.debugMode) {
            // This log shows the bare path, not the full URL.
            Log.d(TAG, "put(" + path + ")");
            Log.d(TAG, "- headers: " + loggableHeaders());
            Log.d(TAG, "- content\n" + jsonObject);
        }

        g entity = new g(jsonObject.toString(), "UTF-8");

        ApiClient.getClient().put(buildUrl(path), defaultHeaders(), entity, "application/json", jsonHandler);
    }

    public static void delete(String path, h jsonHandler) {
        if (AppConfig.debugMode) {
            Log.d(TAG, "delete(" + path + ")");
        }

        // Sends no body, only the URL and the default headers.
        ApiClient.getClient().delete(buildUrl(path), defaultHeaders(), jsonHandler);
    }

    /**
     * Built fresh on each call, so changes to the stored session or locale apply to the next
     * request. The two session headers are sent only when the username is non-null, and the token
     * only when it is also non-null. The other headers are always sent.
     */
    public static e_2[] defaultHeaders() {
        List<b_2> headers = new ArrayList<>();

        String token = SecureStore.getToken();
        String username = SecureStore.getUsername();
        if (username != null) {
            headers.add(new b_2("X-MGRestUsername", username));

            if (token != null) {
                headers.add(new b_2("X-MGRestToken", token));
            }
        }

        headers.add(new b_2("X-MGAppVersion", DeviceInfo.getVersionName()));
        // The screen header is a tuple string: for example, width 1080, height 1920 and density
        // 3.0 give "(1080, 1920, 3.0)".
        headers.add(new b_2("X-MGScreen", "(" + DeviceInfo.getScreenWidth() + ", " +
                DeviceInfo.getScreenHeight() + ", " + DeviceInfo.getDensity() + ")"));
        headers.add(new b_2("X-MGOS", "Android"));
        headers.add(new b_2("X-MGBundle", CvpApplication.getAppContext().getPackageName()));
        headers.add(new b_2("Accept-Language", LocaleManager.getCurrentLocale().toStringGuides()));

        return headers.toArray(new e_2[headers.size()]);
    }

    // Header lines for debug logging, with the REST token masked.
    private static List<String> loggableHeaders() {
        // Calls defaultHeaders again instead of taking the array a request used, so the log shows
        // the store as it is at logging time.
        List<String> lines = new ArrayList<>();
        for (e_2 header : defaultHeaders()) {
            String line = String.valueOf(header);
            // A header is matched on its text form beginning with the token header's name. Every
            // other header is logged unchanged.
            lines.add(line.startsWith("X-MGRestToken") ? "X-MGRestToken: ***" : line);
        }
        return lines;
    }
}
