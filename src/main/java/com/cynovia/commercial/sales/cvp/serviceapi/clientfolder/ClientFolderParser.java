package com.cynovia.commercial.sales.cvp.serviceapi.clientfolder;

import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderField;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderFieldType;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Predefined parser for parsing client folder information from service response to objects
 */
public final class ClientFolderParser
{

    /**
     * Parses information of a field in JSONObject to ClientFolderField objects and initializes some of its field.
     * 
     * @param fieldJson
     *            object represents a field with required information
     * @param id
     *            is the id of individual folder field
     * @return ClientFolderField object containing the information of the field
     * @throws JSONException
     */
    public static ClientFolderField parseField(final JSONObject fieldJson,
            final String id) throws JSONException
    {
        ClientFolderField field = new ClientFolderField();
        field.setId(Integer.parseInt(id));
        field.setSortId(Integer.parseInt(id));
        field.setKeyLabel(fieldJson.optString("key_label"));
        field.setField(fieldJson.getString("field"));
        field.setMandatory(fieldJson.getInt("mandatory"));
        field.setType(fieldJson.getString("type"));

        JSONArray fieldArray = fieldJson.optJSONArray("fields");
        if (fieldArray != null && fieldArray.length() > 0)
        {
            Collection<ClientFolderFieldType> fieldTypes = new ArrayList<ClientFolderFieldType>();
            for (int t = 0; t < fieldArray.length(); t++)
            {
                int fieldType = fieldArray.getInt(t);
                ClientFolderFieldType ftype = new ClientFolderFieldType(field, fieldType);
                fieldTypes.add(ftype);
            }
            field.setFolderFieldTypes(fieldTypes);
        }

        String categoryId = "category_id";
        int valueCategoryId = fieldJson.optInt(categoryId, -1);
        field.setCategoryId(valueCategoryId);
        field.setFilterCategoryId(fieldJson.optInt("filter_category_id", -1));

        if (fieldJson.has("filter_category_id"))
        {
            field.setHasParent(true);
        }
        return field;
    }
}
