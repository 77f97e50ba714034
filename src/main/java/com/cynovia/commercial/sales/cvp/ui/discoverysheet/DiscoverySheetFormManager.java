/*
 * Builds the form for a discovery sheet into a linear layout and moves values between its
 * components and JSON. The constructor adds a section title for each module, followed by a view
 * for each element that yields a component, and maps that component by element id. After that,
 * loadValues fills components from a folder's stored JSON, setAllReadOnly locks them, and
 * collectValues writes their values into a JSON object keyed by the id as a string.
 */
package com.cynovia.commercial.sales.cvp.ui.discoverysheet;

import android.util.Log;
import android.widget.LinearLayout;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheet;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetModule;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiscoverySheetFormManager {
    private DiscoverySheet sheet;

    /**
     * Keys are element ids; if two elements share an id, the later component replaces the earlier
     * one in the map, though both views stay in the layout.
     */
    private Map<Integer, DiscoverySheetComponent> componentMap = new HashMap<Integer, DiscoverySheetComponent>();

    private LinearLayout componentsLayout;

    public DiscoverySheetFormManager(DiscoverySheet sheet, LinearLayout layout) throws JSONException {
        this.sheet = sheet;
        this.componentsLayout = layout;
        buildComponents();
    }

    private void buildComponents() throws JSONException {
        for (DiscoverySheetModule module : sheet.getModules()) {
            SectionTitle title = new SectionTitle(componentsLayout.getContext(), module.getTitle());
            componentsLayout.addView(title.getRoot());

            for (DiscoverySheetElement element : module.getElements()) {
                DiscoverySheetComponent r = element.createDsComponent(componentsLayout.getContext());
                // Elements that produce no component add nothing to the form.
                if (r != null) {
                    componentMap.put(element.getElementId(), r);

                    componentsLayout.addView(r.getView());
                }
            }
        }
    }

    public final void collectValues(JSONObject data) {
        for (int id : componentMap.keySet()) {
            DiscoverySheetComponent r = componentMap.get(id);
            Object value = r.getValue();
            // Null values are left out, so the saved JSON has no key for them; for example,
            // element 12 with two checked options is stored as "12" mapped to a two-item array.
            if (value != null)
                try {
                    data.put(String.valueOf(id), value);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
        }
    }

    public final void loadValues(Folder folder) {
        FolderPublicDocument fpd = FolderPublicDocumentDao.findFolderPublicDocument(folder, sheet.getDocument());
        if (fpd != null) {
            JSONObject data;
            try {
                data = fpd.getDataJSONObject();
                if (data != null) {
                    for (Iterator<String> it = (Iterator<String>) data.keys(); it.hasNext(); ) {
                        String key = it.next();

                        if(componentMap == null)
                            throw new NullPointerException("componentMap = null");

                        // Keys with no matching component are skipped and logged only in debug
                        // mode; a key that is not an integer throws NumberFormatException.
                        if(componentMap.get(Integer.parseInt(key)) == null) {
                            if(AppConfig.debugMode)
                                Log.d("DiscoverySheetUI", "componentMap = null, key=" + key);
                            continue;
                        }

                        componentMap.get(Integer.parseInt(key)).setValue(data.get(key));
                    }
                }
            } catch (JSONException e) {
                // A JSONException from reading the data or from a component's setValue is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    public final void setAllReadOnly() {
        for (DiscoverySheetComponent r : componentMap.values()) {
            r.setReadOnly();
        }
    }
}
