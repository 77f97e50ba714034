/*
 * Entry screen that starts an endless progress animation and decides, off the main thread, which
 * session path to run. setUpContent records the start time in seconds and clears the cached
 * workspace preferences. A background task then posts NoInternetDialogRunnable or
 * SessionCheckRunnable back to the UI thread. Those runnables call back into handleLoginFailure,
 * openLogin and parseShareIntent and read startTime. parseShareIntent turns an ACTION_SEND intent
 * into a ShareObject, or returns null after toasting an upload error.
 */
package com.cynovia.commercial.sales.cvp.ui.splash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.login.LoginActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ReceiveSharedPdfActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;
import com.cynovia.commercial.sales.cvp.util.ActivityHolder;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;
import com.cynovia.commercial.sales.cvp.util.YoutubeUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import cz.msebera.android.httpclient.client.HttpResponseException;

/**
 * Initial activity of the app. Shows a progress animation and starts the session check.
 */
public class SplashActivity extends AbstractActivity {

    private ImageView progressBar;
    private Animation progressAnimation;

    /**
     * Package-private so the splash runnables can pass it on. It holds seconds, not milliseconds.
     */
    long startTime;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.splash_activity);

        progressBar = (ImageView) findViewById(R.id.progressBar1);
        progressAnimation = AnimationUtils.loadAnimation(this, R.anim.my_progress_indeterminate);

        // Integer division truncates, so 1,234,567 ms since the epoch becomes 1234 s.
        startTime = System.currentTimeMillis() / 1000;
        // Registers this activity with ActivityHolder, which may be how code without a Context
        // reaches it.
        ActivityHolder.setActivity(this);

        SharedPreferences.Editor prefs = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).edit();
        prefs.remove("workspace-public");
        prefs.remove("workspace-private");
        // commit writes the preference removal synchronously, before the session check starts.
        prefs.commit();

        progressAnimation.setRepeatCount(Animation.INFINITE);
        progressBar.startAnimation(progressAnimation);

        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // The network test runs in the background, while the dialog and the screen changes
                // it leads to are posted back to the UI thread.
                if (!ApiRequests.isNetworkAvailable()) {
                    runOnUiThread(new NoInternetDialogRunnable(SplashActivity.this));
                } else {
                    runOnUiThread(new SessionCheckRunnable(SplashActivity.this));
                }

                return null;
            }
        }.execute();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        com.urbanairship.r.a().m().a(false);
    }

    /**
     * Called on any failed session check. Only an HTTP 401-style UNAUTHORIZED status leads to the
     * token-expired login. Every other failure, including one without a throwable, leads to the
     * plain login with the share attached.
     */
    void handleLoginFailure(Throwable throwable, final String errorMessage) {
        if (AppConfig.debugMode) {
            Log.w("Login", "loginFailed " + errorMessage);
        }

        if (throwable != null && throwable instanceof HttpResponseException && ((HttpResponseException) throwable).getStatusCode() == CvpResponseHandler.UNAUTHORIZED_ERROR) {
            openLogin();
        } else {
            LoginActivity.startWithShare(SplashActivity.this, parseShareIntent(), startTime);
            finish();
        }
    }

    /**
     * Both login paths re-parse the share intent, so a shared item survives the detour through
     * login.
     */
    final void openLogin() {
        LoginActivity.startTokenExpiredWithShare(SplashActivity.this, parseShareIntent(), startTime);
        finish();
    }

    /**
     * Returns null unless the intent is ACTION_SEND with a MIME type. The checks run in order, so
     * text/plain is tested first and reads EXTRA_TEXT instead of the stream. Each call re-reads
     * the intent, so an unsupported share queues its error toasts again on every call.
     */
    final ShareObject parseShareIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        ShareObject shareObject = null;

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
            if ("text/plain".equals(type)) {
                String source = intent.getExtras().getString(Intent.EXTRA_TEXT);
                if (AppConfig.debugMode) {
                    Log.d("jordan", "Path=" + source);
                }
                if (YoutubeUtils.isYoutubeUrl(source)) {
                    shareObject = new ShareObject("youtube link", source);
                } else {
                    shareObject = new ShareObject("link", source);
                }
            } else if (uri == null) {
                shareObject = showUploadError();
            } else if (type.startsWith("application/") || uri.toString().endsWith(".pdf")) {
                shareObject = new ShareObject("pdf", uri.toString());
            } else if (type.startsWith("video/") || uri.toString().endsWith(".mp4")) {
                shareObject = new ShareObject("video", uri.toString());
            } else if (type.startsWith("image/") || uri.toString().endsWith(".jpg") || uri.toString().endsWith(".jpeg") || uri.toString().endsWith(".png")
                    || uri.toString().endsWith("*")) {
                // Images are accepted only after the resolved file path shows a jpg, jpeg or png
                // extension, compared case-insensitively. For example, ".../IMG.PNG" passes and
                // ".../a.gif" fails.
                String path = ReceiveSharedPdfActivity.getFilePathFromUri(this, uri);
                // When the path has no dot, lastIndexOf returns -1, so the whole path becomes the
                // extension and normally fails the check.
                String extension = path.substring(path.lastIndexOf(".") + 1, path.length());
                if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png")) {
                    shareObject = new ShareObject("image", uri.toString());
                } else {
                    shareObject = showUploadError();
                }
            } else if (type.startsWith("audio/") || uri.toString().endsWith(".mp3") || uri.toString().endsWith(".m4a")) {
                shareObject = new ShareObject("audio", uri.toString());
            } else {
                shareObject = showUploadError();
            }
        }

        return shareObject;
    }

    /**
     * The toast is posted to the UI thread, so this can be called from any thread. Returning null
     * lets callers use the call directly as the parse result.
     */
    private ShareObject showUploadError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                // The loop queues the same long toast twice.
                while (i < 2) {
                    ToastUtils.showLongToast(R.string.upload_failed);
                    i++;
                }
            }
        });
        return null;
    }
}
