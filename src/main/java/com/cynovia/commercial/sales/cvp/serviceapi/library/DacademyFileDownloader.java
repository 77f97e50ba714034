/*
 * Fetches the PDF for an academy Block, writes it into the academy data directory as "<block
 * id>.pdf", and reports the outcome through BlockDownloadListener. downloadBlockFile refreshes the
 * block from BlockDao first, so the type id in the request path comes from the stored record. The
 * response handler accepts only application/pdf and application/json. The listener is called from
 * the handler callbacks, not from downloadBlockFile itself. DocumentDownloadListener is declared
 * here for use by DocumentDownloadHandler.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.util.Log;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.academy.BlockDao;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import cz.msebera.a.a.e_2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Download utility for files for dacademy.
 */
public final class DacademyFileDownloader {

    /**
     * onBlockReady is called only after the file has been written and closed. onBlockError
     * receives the cause when the request fails, when the body is null, or when writing fails.
     */
    public interface BlockDownloadListener {
        void onBlockReady(Block b);
        void onBlockError(Throwable e);
    }

    /**
     * A null block throws before any request is sent. The path is "getFileForDacademy/<type
     * id>/<timesDownloadedByUser>"; for example, type id 7 and count 2 give
     * "getFileForDacademy/7/2".
     */
    public static void downloadBlockFile(Block b, int timesDownloadedByUser, BlockDownloadListener listener) {
        if (b == null) {
            throw new NullPointerException("block = null");
        }
        BlockDao.refresh(b);

        System.out.println("prepareDS_VC 1");

        ApiRequests.getBinary("getFileForDacademy/" + b.getTypeId() + "/" + timesDownloadedByUser,
                    new BinaryHttpResponseHandler(new String[]{"application/pdf", "application/json"}) {
                        @Override
                        public void onSuccess(int statusCode, e_2[] headers, byte[] fileData) {

                            System.out.println("prepareDS_VC 2");
                            // A success with no body is routed to onFailure with status 0, so the
                            // listener receives an error instead of an empty file.
                            if (fileData == null) {
                                onFailure(0, null, null, new Exception("fileData = null"));
                                return;
                            }

                            if (AppConfig.debugMode) {
                                Log.d("JSonAPI", "onSuccess " + fileData.length);
                            }
                            try {
                                // The file is named by the block id, not by the type id used in
                                // the request. FileOutputStream overwrites any existing file with
                                // that name.
                                File file = new File(StorageFiles.getAcademyDataDir(),
                                        b.getId() + ".pdf");
                                BufferedOutputStream bo =
                                        new BufferedOutputStream(new FileOutputStream(file));
                                // The finally block closes the stream even when a write fails, and
                                // the IOException still reaches the catch below and then the
                                // listener.
                                try {
                                    bo.write(fileData);
                                    bo.flush();
                                } finally {
                                    bo.close();
                                }
                                System.out.println("prepareDS_VC 3");
                                listener.onBlockReady(b);
                            } catch (IOException e) {
                                listener.onBlockError(e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, e_2[] headers, byte[] fileData, Throwable error) {
                            listener.onBlockError(error);
                        }
                    }
                );
    }

    /**
     * Used by DocumentDownloadHandler. Its error callback carries only the document, not the
     * cause.
     */
    public interface DocumentDownloadListener {
        void onDocumentReady(AbstractDocument document);
        void onDocumentError(AbstractDocument document);
    }
}
