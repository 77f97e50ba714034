/*
 * Fetches a bitmap over HTTP and puts it into an ImageView, taking the URL from the view's tag.
 */
package com.cynovia.commercial.sales.cvp.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ImageDownloadTask downloads image asynchronously
 *
 */
public class ImageDownloadTask extends IsolatedAsyncTask {

    /**
     * Set from the task argument and read again when the result is delivered, so one task instance
     * serves one view.
     */
    ImageView imageView = null;

    @Override
    protected Object doInBackground(Object ... params) {
        // params[0] must be an ImageView whose tag is the URL string; any other kind of argument
        // or tag fails with ClassCastException.
        imageView = (ImageView)params[0];
        return downloadBitmap((String) imageView.getTag());
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result from a failed download clears the view's image.
        imageView.setImageBitmap((Bitmap) result);
    }

    private static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url)
                    .openConnection());
            InputStream in = connection.getInputStream();
            try {
                bitmap = BitmapFactoryInstrumentation.decodeStream(in);
            } finally {
                // The stream is closed even if decoding throws, and the outer finally then
                // disconnects.
                in.close();
            }
        } catch (Exception e) {
            // the image stays empty when it can't be loaded
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

}
