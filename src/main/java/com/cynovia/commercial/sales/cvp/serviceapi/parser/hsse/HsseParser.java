/*
 * Converts one HSSE JSON payload into an Hsse entity with two child lists. Rules of type life
 * become HsseRule entries and rules of type other become HsseOtherRule entries, each holding a
 * back reference to the parent Hsse. The header fields are required, and their absence throws
 * JSONException to the caller. Inside the rules loop every JSONException is rethrown unchecked, so
 * one malformed rule aborts the whole parse instead of being skipped.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parser.hsse;

import com.cynovia.commercial.sales.cvp.db.models.hsse.Hsse;
import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseOtherRule;
import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseRule;
import com.cynovia.commercial.sales.cvp.util.MimeExtensions;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * implements method for convert JSON hsse data into Hsse Object
 */
public final class HsseParser {

    public HsseParser() {

    }

    /* ***********************************************************
     * Public Methods
     * ************************************************************ */

    public static Hsse parse(JSONObject json) throws JSONException {

        Hsse hsse = new Hsse();
        hsse.setBackendId(json.getInt("id"));
        hsse.setLocale(json.getString("locale"));
        hsse.setDescription(json.getString("description"));
        hsse.setDateUpdated(json.getLong("date_updated"));
        hsse.setDateCreated(json.getLong("date_created"));

        Collection<HsseRule> hsseRules = new ArrayList();
        Collection<HsseOtherRule> hsseOtherRules = new ArrayList();
        // rules is optional; without it both lists are set empty. getJSONArray sits outside the
        // try, so a rules value that is not an array still surfaces as a checked JSONException.
        if (json.has("rules")) {
            JSONArray jSonRules = json.getJSONArray("rules");
            try {
                for (int i = 0; i < jSonRules.length(); i++) {

                    JSONObject rule = jSonRules.getJSONObject(i);

                    // preparing some vars
                    String ruleTitle = "";
                    String preview_mime_type = "";
                    String preview_url = "";
                    // basics
                    int ruleId = rule.getInt("id");
                    String ruleType = rule.getString("type");
                    int ruleOrder = rule.getInt("order");
                    JSONObject ruleContent = rule.getJSONObject("content");
                    ruleTitle = ruleContent.getString("title");
                    JSONObject ruleContentPreview = ruleContent.getJSONObject("preview");
                    preview_mime_type = ruleContentPreview.getString("mime_type");
                    preview_url = ruleContentPreview.getString("url");
                    long dateUpdated = rule.getLong("date_updated");
                    long dateCreated = rule.getLong("date_created");
                    JSONObject googleAnalyticsJSon = rule.getJSONObject("google_analytics");
                    int ua_id = googleAnalyticsJSon.getInt("id");
                    String ua_title = googleAnalyticsJSon.getString("title");

                    // Only the exact strings other and life are handled; a rule with any other
                    // type passes the reads above and is then dropped from both lists.
                    if (ruleType.equals("other")) {

                        // book specific content
                        String description = ruleContent.getString("description");
                        JSONObject document = ruleContent.getJSONObject("document");
                        String documentMimeType = document.getString("mime_type");
                        boolean isExternalLink = false;
                        // The external-link flag depends only on the document mime_type being
                        // exactly external_link; documentUrl is stored either way.
                        if (documentMimeType.equals("external_link")) isExternalLink = true;
                        String documentUrl = document.getString("url");

                        // When the preview mime type maps to the mp4 extension, preview.meta with
                        // title, duration and screenshot becomes required and the longer
                        // constructor stores them. Any other or unknown mime type uses the shorter
                        // constructor without video fields.
                        if (MimeExtensions.getExtension(preview_mime_type) != null && MimeExtensions.getExtension(preview_mime_type).equals("mp4")) {
                            JSONObject preview_meta = ruleContentPreview.getJSONObject("meta");
                            String videoTitle = preview_meta.getString("title");
                            String previewLength = preview_meta.getString("duration");
                            String previewPicture = preview_meta.getString("screenshot");

                            HsseOtherRule otherRule = new HsseOtherRule(hsse, ruleId, ruleType, ruleOrder, ruleTitle, description, preview_mime_type, preview_url, videoTitle, previewLength, previewPicture, isExternalLink, documentUrl, dateUpdated, dateCreated, ua_id, ua_title);
                            hsseOtherRules.add(otherRule);
                        } else {
                            HsseOtherRule otherRule = new HsseOtherRule(hsse, ruleId, ruleType, ruleOrder, ruleTitle, description, preview_mime_type, preview_url, isExternalLink, documentUrl, dateUpdated, dateCreated, ua_id, ua_title);
                            hsseOtherRules.add(otherRule);
                        }

                    } else if (ruleType.equals("life")) {
                        // rule specific content
                        HsseRule hsseRule = new HsseRule(hsse, ruleId, ruleType, ruleOrder, ruleTitle, preview_mime_type, preview_url, dateUpdated, dateCreated, ua_id, ua_title);
                        hsseRules.add(hsseRule);
                    }
                }
            } catch (JSONException e) {
                // Callers receive a RuntimeException whose cause is the JSONException, so a catch
                // of JSONException around parse will not see errors raised inside rules.
                throw new RuntimeException(e);
            }
        }
        // Both lists are always set, possibly empty, never null.
        hsse.setHsseRules(hsseRules);
        hsse.setHsseOtherRules(hsseOtherRules);

        return hsse;
    }
}
