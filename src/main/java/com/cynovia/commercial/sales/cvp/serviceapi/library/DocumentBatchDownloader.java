/*
 * Downloads an array of documents one at a time. The array is copied into a mutable list. A
 * Runnable takes the first document and passes itself to asyncDownload as the continuation, so
 * each later run takes the next document until the list is empty.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DocumentBatchDownloader {

	public static void downloadAll(AbstractDocument[] docs) {
		final Runnable callback = null;
		final List<AbstractDocument> list = new ArrayList<AbstractDocument>(Arrays.asList(docs));
		// Downloads the documents one after another, each download continuing with the next
		(new Runnable() {
			@Override
			public final void run() {
				if (list.isEmpty()) {
					if (callback != null) {
						callback.run();
					}
				} else {
					list.remove(0).asyncDownload(this);
				}
			}
		}).run();
	}
}
