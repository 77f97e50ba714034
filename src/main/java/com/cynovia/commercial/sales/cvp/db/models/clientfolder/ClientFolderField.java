/*
 * Describes one field of a client folder form: its column name, label, input type, category ids
 * and whether it is mandatory. It belongs to a ClientFolderStructure through the
 * clientFolderStructure_id column. The predicate methods read the stored type and field strings to
 * tell dropdown fields and dropdown tag fields apart.
 */
package com.cynovia.commercial.sales.cvp.db.models.clientfolder;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;

public class ClientFolderField {
	@DatabaseField(id = true) int id;

	@DatabaseField int sortId;

	@DatabaseField String keyLabel;

	@DatabaseField String field;

	/**
	 * The flag is stored as an int, and isMandatory treats only the value 1 as mandatory, so 0, 2
	 * or any other value reads as optional.
	 */
	@DatabaseField int mandatory;

	@DatabaseField String type;

	/**
	 * The collection is lazy, so its types are fetched from the database only when it is iterated.
	 */
	@ForeignCollectionField(eager = false) Collection<ClientFolderFieldType> folderFieldTypes;

	@DatabaseField int categoryId;

	@DatabaseField int filterCategoryId;

	@DatabaseField boolean hasParent;

	@DatabaseField(foreign = true, columnName = "clientFolderStructure_id") ClientFolderStructure clientFolderStructure;

	public ClientFolderField() {

	}

	@Override
	public String toString() {
		return "[ClientFolderField idField=" + id + ", sortId=" + sortId + ", field=" + field
				+ ", mandatory=" + mandatory + ", type=" + type + ", categoryId=" + categoryId
				+ ", filterCategoryId=" + filterCategoryId + "]";
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public void setKeyLabel(String keyLabel) {
		this.keyLabel = keyLabel;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setMandatory(int mandatory) {
		this.mandatory = mandatory;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setFolderFieldTypes(Collection<ClientFolderFieldType> folderFieldTypes) {
		this.folderFieldTypes = folderFieldTypes;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setFilterCategoryId(int filterCategoryId) {
		this.filterCategoryId = filterCategoryId;
	}

	public void setHasParent(boolean hasParent) {
		this.hasParent = hasParent;
	}

	public void setClientFolderStructure(ClientFolderStructure clientFolderStructure) {
		this.clientFolderStructure = clientFolderStructure;
	}

	public int getSortId() {
		return sortId;
	}

	public String getLabel() {
		return keyLabel;
	}

	public String getField() {
		return field;
	}

	public boolean isMandatory() {
		return mandatory == 1;
	}

	public String getType() {
		return type;
	}

	public Collection<ClientFolderFieldType> getFolderFieldTypes() {
		return folderFieldTypes;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public int getFilterCategoryId() {
		return filterCategoryId;
	}

	/**
	 * This compares against the literal type "dropdown list", and type must not be null because
	 * equals is called on it.
	 */
	public boolean isSpinner() {
		return type.equals("dropdown list");
	}

	/**
	 * Returns true only for a dropdown whose field is exactly "tags"; ClientFolderStructure uses
	 * this check to pick out the tag fields it lays out.
	 */
	public boolean isSpinnerAndTag() {
		return type.equals("dropdown list") && field.equals("tags");
	}
}
