/*
 * Shows a confirmation dialog for content shared into the app and hands the choice on to
 * FolderActivity. launch packs a ShareObject and a start time into the intent, and refreshContent
 * unpacks them when the activity is shown. The dialog labels the item by its share type, then
 * shows a short name derived from its value. Cancel opens FolderActivity without the share, and
 * import opens it with the share; both dismiss the dialog and finish this activity.
 * getFilePathFromUri is also used by SplashActivity to check image extensions.
 */
package com.cynovia.commercial.sales.cvp.ui.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

/**
 * Intent receiver for PDF, audio, video, photo, YouTube and Web sharing, used to display the corresponding dialog indicating the
 * file to be uploaded (tapping on the import button)
 */
public class ReceiveSharedPdfActivity extends AbstractActivity {
    /**
     * Restored from the launching intent in refreshContent and then read by the button listeners,
     * which run later.
     */
    ShareObject shareObject;
    /**
     * Launch time in seconds, as set by SplashActivity; it is passed unchanged to FolderActivity.
     */
    long startTime;

    /**
     * The extra keys "share" and "StartTime" must match the keys that refreshContent reads back.
     */
    public static void launch(Activity activity, ShareObject shareObject, long startTime) {
        Intent intent = new Intent(activity, ReceiveSharedPdfActivity.class);
        intent.putExtra("share", shareObject);
        intent.putExtra("StartTime", startTime);
        activity.startActivity(intent);
    }

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.activity_activity_receive_pdf);
    }

    @Override
    protected final void refreshContent() {
        Bundle bundle = getIntent().getExtras();
        // If the extra is missing, shareObject is null: no dialog is shown and no analytics event
        // is sent.
        shareObject = (ShareObject) bundle.get("share");
        startTime = bundle.getLong("StartTime");

        if (shareObject != null) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.share_dialog);
            dialog.setTitle(getResources().getString(R.string.app_name));

            TextView textViewPdfName = (TextView) dialog.findViewById(R.id.textViewPDFName);
            TextView textViewPdfNameLabel = (TextView) dialog.findViewById(R.id.textViewPDFNameLabel);
            // The type string is shown as is, so a video share reads "Sharing video: ".
            textViewPdfNameLabel.setText("Sharing " + shareObject.getType() + ": ");

            if (shareObject.getType().equals("pdf")) {
                Uri pdfUri = Uri.parse(shareObject.getValue());
                // For a pdf, the value is the URI string, so only its last path segment is shown.
                textViewPdfName.setText(pdfUri.getLastPathSegment());
            } else if (shareObject.getType().equals("youtube link") || shareObject.getType().equals("link")) {
                textViewPdfName.setText(shareObject.getValue().split(": http://")[0]);
            } else {
                // Video, image and audio values are content URIs, so they are first resolved to a
                // path and then cut to the file name.
                String uri = getFilePathFromUri(getApplicationContext(), Uri.parse(shareObject.getValue()));
                Uri pdfUri = Uri.parse(uri);
                textViewPdfName.setText(pdfUri.getLastPathSegment());
            }

            Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing null as the share opens the folder screen without an upload pending.
                    FolderActivity.start(ReceiveSharedPdfActivity.this, null, startTime);
                    dialog.dismiss();
                    finish();
                }
            });

            Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled on the first tap, so any further tap returns here and
                    // FolderActivity is not started twice.
                    if (!v.isEnabled())
                        return;
                    v.setEnabled(false);
                    FolderActivity.start(ReceiveSharedPdfActivity.this, shareObject, startTime);
                    dialog.dismiss();
                    finish();
                }
            });

            dialog.show();
        }
        // The event name is built from the type, so a pdf share logs "Share pdf". It is sent only
        // when the network is available.
        if (shareObject != null && ApiRequests.isNetworkAvailable()) {
            UserSettings settings = UserSettingsRepo.get();
            AnalyticsTracker.trackEventWithValue("Share " + shareObject.getType(), "", settings.getUuid(), null);
        }
    }

    /**
     * Returns the file path behind a URI. On API 19 and later the work is delegated to
     * StorageFiles. Older versions read the media "_data" column and fall back to "unknown".
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        // SDK 19 (Android 4.4) and up
        if (Build.VERSION.SDK_INT >= 19) {
            return StorageFiles.resolveUriPath(context, uri);
        }

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };
        String result = "unknown";
        // below SDK 19
        try {
            // A null cursor makes the next line throw a NullPointerException, which the catch
            // below handles.
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(column);
            if (cursor.moveToFirst()) {
                result = cursor.getString(column_index);
            }
        } catch (NullPointerException nullPointerException) {
            // fall back to the last path segment of the uri
            int index = uri.getPath().lastIndexOf('/');
            // The guard needs the slash to be past the first character, so a path like "/a.pdf"
            // gives index 0 and keeps "unknown", while "/x/a.pdf" gives "a.pdf".
            if (index > 0) {
                result = uri.getPath().substring(index + 1);
            }
        } finally {
            // The cursor is closed in every path, including after the NullPointerException
            // fallback.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
