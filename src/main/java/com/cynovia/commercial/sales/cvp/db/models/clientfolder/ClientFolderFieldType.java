/*
 * Records one type value for a ClientFolderField and stores it against that field through the
 * clientFolderField_id column.
 */
package com.cynovia.commercial.sales.cvp.db.models.clientfolder;

import com.j256.ormlite.field.DatabaseField;

public class ClientFolderFieldType {
	@DatabaseField(generatedId = true) int id;

	@DatabaseField(foreign = true, columnName = "clientFolderField_id") ClientFolderField clientFolderField;

	@DatabaseField int type;

	ClientFolderFieldType() { // ORMLite needs a no-arg constructor

	}

	/**
	 * Both id and type are set to the given value, so type 4 gives id 4.
	 */
	public ClientFolderFieldType(ClientFolderField clientFolderField, int type) {
		this.clientFolderField = clientFolderField;
		this.id = type;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return "[ClientFolderFieldType type = " + type + "]";
	}
}
