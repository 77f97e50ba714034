/*
 * Parses one discovery sheet module and its elements from JSON. Id, title and sort order are
 * required for the module, and id, type, attr, module_id and sort_order for each element. Each
 * element keeps its attributes both as text and as the parsed object, and it points back to its
 * module. DiscoverySheetParser calls this once per module.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.discoverysheet;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetModule;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiscoverySheetModuleParser {

  public static DiscoverySheetModule parseModule(JSONObject object) throws JSONException {
    DiscoverySheetModule module = new DiscoverySheetModule();
    module.setModuleId(object.getInt("id"));
    module.setTitle(object.getString("title"));
    module.setSortOrder(object.getInt("sort_order"));
    Collection<DiscoverySheetElement> discoverySheetElements = new ArrayList<DiscoverySheetElement>();
    // isNull is true both for a missing key and for an explicit JSON null, and either case yields
    // an empty element list.
    if (!object.isNull("elements")) {
      JSONArray array = object.getJSONArray("elements");
      for (int j = 0; j < array.length(); j++) {
        JSONObject elm = array.getJSONObject(j);
        DiscoverySheetElement element = new DiscoverySheetElement();
        element.setElementId(elm.getInt("id"));
        element.setType(elm.getInt("type"));
        // attr must be an object. A string or number here throws JSONException and aborts the
        // module.
        JSONObject attributesJson = elm.getJSONObject("attr");
        String attrString =
            !(attributesJson instanceof JSONObject) ? attributesJson.toString()
                : JSONObjectInstrumentation.toString(attributesJson);
        element.setAttr(attrString);
        // The same JSONObject instance is stored alongside its serialized copy, so later changes
        // to one are not reflected in the other.
        element.setAttributeJsonObject(attributesJson);
        // module_id is read from the element itself rather than taken from the enclosing module.
        element.setModuleId(elm.getInt("module_id"));
        element.setSortOrder(elm.getInt("sort_order"));
        element.setDiscoverySheetModule(module);
        discoverySheetElements.add(element);
      }
    }
    module.setDiscoverySheetElements(discoverySheetElements);
    return module;
  }
}
