package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.util.Log;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import cz.msebera.a.a.e_2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class DocumentDownloadHandler extends BinaryHttpResponseHandler {
    private final AbstractDocument document;

    private final DacademyFileDownloader.DocumentDownloadListener listener;

    DocumentDownloadHandler(String[] allowedTypes,
                            AbstractDocument document,
                            DacademyFileDownloader.DocumentDownloadListener listener
    ) {
        super(allowedTypes);
        this.document = document;
        this.listener = listener;
    }

    @Override
    public void onSuccess(int statusCode, e_2[] headers, byte[] fileData) {
        System.out.println("prepareDS_VC 2");
        // A null body becomes a failure with status 0, so the listener sees an error and no file
        // is created.
        if (fileData == null) {
            onFailure(0, null, null, new Exception("fileData = null"));
            return;
        }

        if (AppConfig.debugMode) {
            Log.d("JSonAPI", "onSuccess " + fileData.length);
        }
        try {
            File file = new File(StorageFiles.getDataDir(), document.getId() + ".pdf");
            BufferedOutputStream bo =
                    new BufferedOutputStream(new FileOutputStream(file));
            // The finally block closes the stream on every path. A write error then reaches the
            // catch and is reported as onDocumentError.
            try {
                bo.write(fileData);
                bo.flush();
            } finally {
                bo.close();
            }
            System.out.println("prepareDS_VC 3");
            listener.onDocumentReady(document);
        } catch (IOException e) {
            listener.onDocumentError(document);
        }
    }

    @Override
    public void onFailure(int statusCode, e_2[] headers, byte[] fileData, Throwable error) {
        listener.onDocumentError(document);
    }
}
