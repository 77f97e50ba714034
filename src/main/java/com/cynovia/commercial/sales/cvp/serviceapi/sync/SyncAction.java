/*
 * Maps each sync operation to a fixed integer code; fromCode scans the constants in order and
 * returns null when no constant has the given code.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync;

public enum SyncAction {
	CREATE(1), UPDATE(2), DELETE(3);

	private int code;

	SyncAction(int code) {
		this.code = code;
	}

	public static SyncAction fromCode(int code) {
		for (SyncAction action: values()) {
			if (action.code == code) {
				return action;
			}
		}
		return null;
	}

	public final int getCode() {
		return code;
	}
}
