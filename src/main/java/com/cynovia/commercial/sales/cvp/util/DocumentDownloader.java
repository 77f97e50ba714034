/*
 * Loads document versions for a list of ids and passes them to a callback one at a time. onStart
 * fires once. Each document is then announced through onDocumentReady and asked to download, and
 * onFinished fires when the list is used up.
 */
package com.cynovia.commercial.sales.cvp.util;

import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DocumentDownloader downloads documents one after another
 *
 */
public final class DocumentDownloader {

    public interface Callback {

        void onStart();

        void onDocumentReady(PublicDocumentVersion currentDocument);

        void onFinished();
    }

    private Callback listener;

    public DocumentDownloader(Callback listener) {
        this.listener = listener;
    }

    /**
     * When getByIds returns no documents, onStart is followed at once by onFinished.
     */
    public void downloadDocuments(List<Integer> ids) {
        final List<PublicDocumentVersion> documents = new ArrayList<>();
        PublicDocumentVersion[] documentVersions = PublicDocumentVersionDao.getByIds(ids.toArray(new Integer[ids.size()]));
        documents.addAll(Arrays.asList(documentVersions));

        listener.onStart();

        // run() is called directly, so the first step happens on the caller's thread. The same
        // Runnable is passed to asyncDownload, and each later run takes the next document.
        new Runnable() {

            @Override
            public void run() {
                if (documents.isEmpty()) {
                    listener.onFinished();
                }
                else {
                    // Removing from the front keeps the order returned by getByIds.
                    PublicDocumentVersion currentDocument = documents.remove(0);
                    listener.onDocumentReady(currentDocument);
                    currentDocument.asyncDownload(this);
                }
            }
        }.run();
    }
}
