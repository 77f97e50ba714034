/*
 * Builds a calculator from a document version plus a JSON array of modules, creating one
 * ValueCalculatorModule per element with its position as index. The static download fetches the
 * modules JSON for a version, writes it to the file StorageFiles gives for that version, marks the
 * version downloaded in the database and runs a callback when the request finishes. The template
 * id taken from the document picks the calculator kind through the is* predicates.
 */
package com.cynovia.commercial.sales.cvp.db.models.valuecalculator;

import android.util.Log;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class ValueCalculator {

    /**
     * Not set by the constructor; stays 0 until setId is called.
     */
    int id;
    int templateId;
    PublicDocumentVersion document;

    Collection<ValueCalculatorModule> valueCalculatorModules;

    public ValueCalculator(PublicDocumentVersion document,
                           JSONArray jsonArray) {
        this.document = document;
        // Copied once, so later changes to the document do not change the calculator kind.
        this.templateId = document.getTemplateId();

        try {
            valueCalculatorModules = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each module gets a back reference to this calculator and its array position.
                valueCalculatorModules.add(new ValueCalculatorModule(this, i,
                        jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // One malformed element aborts construction entirely.
            throw new RuntimeException(e);
        }
    }

    /**
     * Downloads additional data for ValueCalculator asynchronously.
     *
     * @param vcVersion    PublicDocumentVersion for ValueCalculator.
     * @param afterInserts Runnable to execute when the request has finished.
     */
    public static void download(
            final PublicDocumentVersion vcVersion, final Runnable afterInserts) {
        // For a version with id 42 the path is "version/42/modules".
        ApiRequests.getWithResponse("version/" + vcVersion.getId() + "/modules", new CvpResponseHandler() {
            @Override
            public void onSuccess(int i, JSONArray response) {
                File file = StorageFiles.getValueCalculatorFile(vcVersion);
                try {
                    String res = response instanceof JSONArray
                            ? JSONArrayInstrumentation.toString((JSONArray) response)
                            : response.toString();

                    // FileWriter without append replaces any earlier file content with this
                    // response.
                    FileWriter fileWritter = new FileWriter(file.getAbsoluteFile());
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWritter);
                    try {
                        bufferedWriter.write(res);
                    } finally {
                        // Closing in finally releases the file handle even if the write throws.
                        bufferedWriter.close();
                    }

                    //refresh Document in DB
                    PublicDocumentVersionDao.refresh(vcVersion);
                    // Set after the refresh so the refresh cannot overwrite the flag before the
                    // update stores it.
                    vcVersion.setDownloaded(true);
                    PublicDocumentVersionDao.update(vcVersion);
                } catch (Exception e) {
                    // Write and database failures are logged and swallowed; if the write fails the
                    // flag is never set.
                    Log.e("VC", "Insert of ValueCalculator details failed", e);
                }
            }

            @Override
            public void onFinish() {
                // The callback runs from onFinish rather than onSuccess, so it is not tied to the
                // insert succeeding; a null callback is skipped.
                if (afterInserts != null) {
                    afterInserts.run();
                }
            }
        });
    }

    @Override
    public String toString() {
        // Goes through getDocument, so printing can trigger a database refresh.
        return "[ValueCalculator id=" + id + " name=" + getDocument().getTitle() + "]";
    }

    public PublicDocumentVersion getDocument() {
        // A null title is taken as the sign the document has not been loaded yet.
        if (document.getTitle() == null) {
            // document may not be fully loaded yet
            PublicDocumentVersionDao.refresh(document);
        }

        return document;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Collection<ValueCalculatorModule> getValueCalculatorModules() {
        return valueCalculatorModules;
    }

    public int getTemplateId() {
        return templateId;
    }

    /**
     * Linear search over the modules by number; returns null when none matches.
     */
    public ValueCalculatorModule getModuleByNumber(int moduleNr) {
        for (ValueCalculatorModule m : getValueCalculatorModules()) {
            if (m.getNumber() == moduleNr) {
                return m;
            }
        }

        return null;
    }

    /**
     * Template ids 1 to 6 each map to one kind; any other id makes every predicate false.
     */
    public boolean isLubricants() {
        return templateId == 1;
    }

    public boolean isCommercialFuels() {
        return templateId == 2;
    }

    public boolean isCRT() {
        return templateId == 3;
    }

    public boolean isHelixTopUp() {
        return templateId == 4;
    }

    public boolean isProfit() {
        return templateId == 5;
    }

    public boolean isODI() {
        return templateId == 6;
    }

}
