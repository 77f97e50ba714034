/*
 * ORMLite row for one step of the customer analysis tool. It carries the same columns as the
 * profile wizard step plus the challenge flag. The id is a caller-assigned primary key, not
 * generated, so rows are addressed by the id the caller sets. Fields left unset keep 0 or false.
 */
package com.cynovia.commercial.sales.cvp.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One step of the customer analysis tool ("wizardCat" resource). A challenge step lists
 * challenges instead of the tags of its category.
 */
@DatabaseTable
public class StepWizardCAT {
	/**
	 * Not generated: setId must run before the row is created.
	 */
	@DatabaseField(id = true)
	int id;
	@DatabaseField
	int sortId;
	@DatabaseField
	int categoryId;
	@DatabaseField
	int parentCategoryId;
	@DatabaseField
	boolean multiselect;
	@DatabaseField
	boolean required;
	@DatabaseField
	int branchId;
	/**
	 * True for the step that lists challenges; categoryId is still stored alongside it.
	 */
	@DatabaseField
	boolean challenge;

	public void setId(int id) {
		this.id = id;
	}

	public int getSortId() {
		return sortId;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getParentCategoryId() {
		return parentCategoryId;
	}

	public void setParentCategoryId(int parentCategoryId) {
		this.parentCategoryId = parentCategoryId;
	}

	public boolean isMultiselect() {
		return multiselect;
	}

	public void setMultiselect(boolean multiselect) {
		this.multiselect = multiselect;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setBranchId(int branchId) {
		this.branchId = branchId;
	}

	public boolean isChallenge() {
		return challenge;
	}

	public void setChallenge(boolean challenge) {
		this.challenge = challenge;
	}
}
