/*
 * Defines folder kinds, each pairing a numeric code with a string resource for its display label;
 * fromCode turns a stored code back into its kind.
 */
package com.cynovia.commercial.sales.cvp.db.foldertype;

import com.cynovia.commercial.sales.cvp.CvpApplication;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public enum FolderType {
	/**
	 * Codes run 1 to 6 and must stay distinct, because fromCode returns the first constant whose
	 * code matches.
	 */
	ExistingCustomer(1, R.string.exsisting_customer), ProspectiveCustomer(2, R.string.prospective_customer), Event(3, R.string.event), PersonalFolder(4, R.string.personal_folder), Other(5, R.string.other), Engagement(6, R.string.engagement);

	private final int code;
	private final int labelRes;

	FolderType(int code, int k) {
		this.code = code;
		this.labelRes = k;
	}

	public final int getCode() {
		return code;
	}

	/**
	 * Looks the label up through the application context on every call, so that context must be
	 * available when this runs.
	 */
	public final String getLabel() {
		return CvpApplication.getAppContext().getString(labelRes);
	}

	/**
	 * Scans the constants in declaration order; an unknown code such as 0 or 7 gives null.
	 */
	public static FolderType fromCode(int code) {
		for (FolderType c : values()) {
			if (c.getCode() == code)
				return c;
		}
		return null;
	}

}
