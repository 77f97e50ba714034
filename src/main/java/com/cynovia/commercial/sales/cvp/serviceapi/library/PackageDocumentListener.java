/*
 * Bridges a download listener to PackageSender: a ready document is recorded as prepared and a
 * failed one as not, and the timing session is logged afterwards. Because onDocumentPrepared goes
 * on to process the next document, logElapsed runs only once that call returns.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.util.PerformanceLogger;

final class PackageDocumentListener implements DacademyFileDownloader.DocumentDownloadListener {
	final PackageSender packageSender;
	final PerformanceLogger.TimingSession dsTimimg;
	
	PackageDocumentListener(PackageSender packageSender, PerformanceLogger.TimingSession dsTimimg) {
		this.packageSender = packageSender;
		this.dsTimimg = dsTimimg;
	}

	@Override
	public final void onDocumentReady(AbstractDocument doc) {
		packageSender.onDocumentPrepared(doc, true);
		dsTimimg.logElapsed();
	}

	@Override
	public final void onDocumentError(AbstractDocument doc) {
		packageSender.onDocumentPrepared(doc, false);
		dsTimimg.logElapsed();
	}
}
