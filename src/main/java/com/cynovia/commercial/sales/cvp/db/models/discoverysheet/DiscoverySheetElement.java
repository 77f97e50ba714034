/*
 * Stores one field of a discovery sheet module: its numeric type, sort order, owning module and a
 * JSON attribute string. createDsComponent turns the type code into the matching UI component.
 * getAttributeJsonObject parses the attribute string once and keeps the result for later calls.
 */
package com.cynovia.commercial.sales.cvp.db.models.discoverysheet;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynovia.commercial.sales.cvp.ui.discoverysheet.CheckboxComponent;
import com.cynovia.commercial.sales.cvp.ui.discoverysheet.DiscoverySheetComponent;
import com.cynovia.commercial.sales.cvp.ui.discoverysheet.GridElement;
import com.cynovia.commercial.sales.cvp.ui.discoverysheet.ImageMapElement;
import com.cynovia.commercial.sales.cvp.ui.discoverysheet.ParagraphTextElement;
import com.cynovia.commercial.sales.cvp.ui.discoverysheet.RadioElement;
import com.cynovia.commercial.sales.cvp.ui.discoverysheet.TextElement;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverySheetElement {
    /**
     * Type codes kept in type. Codes 5 and 6 have no constant here, and createDsComponent builds
     * nothing for any code not listed.
     */
    public static final int ElementType_Text = 1;
    public static final int ElementType_ParagraphText = 2;
    public static final int ElementType_RadioButtons = 3;
    public static final int ElementType_Checkboxes = 4;
    public static final int ElementType_Grid = 7;
    public static final int ElementType_ImageMap = 8;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int elementId;

    @DatabaseField
    private int type;

    @DatabaseField
    private String attr;

    @DatabaseField
    private int sort_order;

    /**
     * A plain number set through setModuleId, separate from the foreign module reference below.
     */
    @DatabaseField
    private int module_id;

    /**
     * Foreign key to the local module row, stored under the discoverysheetmodule_id column.
     */
    @DatabaseField(foreign = true, columnName = "discoverysheetmodule_id")
    DiscoverySheetModule discoverySheetModule;

    // Cache variables
    private JSONObject attributeJsonObject;

    public DiscoverySheetElement() {
    }

    @Override
    public String toString() {
        return "[DiscoverySheetElement type=" + type + "]";
    }

    /**
     * Builds the UI component for this element from its type and the given context. Any unlisted
     * type returns null, so callers must check for null before using the result.
     */
    public DiscoverySheetComponent createDsComponent(Context context) throws JSONException {
        int type = getType();
        DiscoverySheetComponent component = null;
        switch (type) {
            case DiscoverySheetElement.ElementType_Text:
                component = new TextElement(context, this);
                break;
            case DiscoverySheetElement.ElementType_ParagraphText:
                component = new ParagraphTextElement(context, this);
                break;
            case DiscoverySheetElement.ElementType_Checkboxes:
                component = new CheckboxComponent(context, this);
                break;
            case DiscoverySheetElement.ElementType_RadioButtons:
                component = new RadioElement(context, this);
                break;
            case DiscoverySheetElement.ElementType_Grid:
                component = new GridElement(context, this);
                break;
            case DiscoverySheetElement.ElementType_ImageMap:
                component = new ImageMapElement(context, this);
                break;
        }

        return component;
    }

    // Getters and setters
    public void setAttr(String attr) {
        this.attr = attr;
    }

    public void setModuleId(int id) {
        this.module_id = id;
    }

    public void setDiscoverySheetModule(DiscoverySheetModule module) {
        this.discoverySheetModule = module;
    }

    public int getElementId() {
        return elementId;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSortOrder() {
        return sort_order;
    }

    public void setSortOrder(int order) {
        this.sort_order = order;
    }

    /**
     * Parses attr on the first call and keeps the object, so later calls return the same instance
     * even if setAttr changes attr afterwards. A malformed attr throws JSONException on every
     * call, because nothing gets cached.
     */
    public JSONObject getAttributeJsonObject() throws JSONException {
        if (attributeJsonObject == null) {
            attributeJsonObject = JSONObjectInstrumentation.init(attr);
        }

        return attributeJsonObject;
    }

    /**
     * Sets the cached object directly, so getAttributeJsonObject returns it without parsing attr.
     */
    public void setAttributeJsonObject(JSONObject attributeJsonObject) {
        this.attributeJsonObject = attributeJsonObject;
    }
}
