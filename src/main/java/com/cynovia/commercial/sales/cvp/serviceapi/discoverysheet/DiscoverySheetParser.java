/*
 * Builds a DiscoverySheet from a JSON array in which every element is a module object. Parsing of
 * each module is passed to DiscoverySheetModuleParser. A failure in any module propagates and
 * discards the whole sheet.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.discoverysheet;

import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheet;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetModule;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiscoverySheetParser {

  public static DiscoverySheet parseSheet(JSONArray jsonElements) throws JSONException {
    DiscoverySheet sheet = new DiscoverySheet();
    Collection<DiscoverySheetModule> discoverySheetModules = new ArrayList<DiscoverySheetModule>();
    for (int i = 0; i < jsonElements.length(); i++) {
      JSONObject element = jsonElements.getJSONObject(i);
      DiscoverySheetModule module = DiscoverySheetModuleParser.parseModule(element);
      // The module parser sets only the module-to-element links, so the sheet link is added here.
      module.setDiscoverySheet(sheet);
      discoverySheetModules.add(module);
    }
    sheet.setDiscoverySheetModules(discoverySheetModules);
    return sheet;
  }

}
