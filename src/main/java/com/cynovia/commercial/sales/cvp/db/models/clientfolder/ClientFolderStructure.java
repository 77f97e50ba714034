/*
 * Persists a client folder structure whose fields load eagerly, and lets the sync layer insert,
 * update or delete it through a BulkBatch. Equality rests on id alone: equals and hashCode both
 * use it, so two instances with the same id are equal whatever their fields.
 * getFolderSpinnerFields collects the dropdown tag fields, orders them by sortId and arranges them
 * into a fixed layout for each folder type, filling the gaps with blank fields.
 */
package com.cynovia.commercial.sales.cvp.db.models.clientfolder;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@DatabaseTable(tableName = "clientFolderStructure")
public class ClientFolderStructure implements ResourceObject<ClientFolderStructure> {
	@DatabaseField(id = true) int id;

	@DatabaseField String str;

	@ForeignCollectionField(eager = true) Collection<ClientFolderField> folderFields;

	public ClientFolderStructure() {
		// needed by ormlite
	}

	public ClientFolderStructure(int id) {
		this.id = id;
	}

	@Override
	public void syncCreate(BulkBatch batch) {
		// Each sync hook queues only this row; the folder fields are not inserted, updated or
		// deleted here.
		batch.insert(this);
	}

	@Override
	public void syncUpdate(BulkBatch batch, long revision) {
		batch.update(this);
	}

	@Override
	public void syncDelete(BulkBatch batch) {
		batch.delete(this);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ClientFolderStructure) && (((ClientFolderStructure) obj).id == id);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ClientFolderStructure id=" + id + " ");
		for (ClientFolderField folderField : folderFields) {
			sb.append(", ");
			sb.append(folderField.toString());
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Collection<ClientFolderField> getFolderFields() {
		return folderFields;
	}

	public void setFolderFields(Collection<ClientFolderField> folderFields) {
		this.folderFields = folderFields;
	}

	public ClientFolderField[] getFolderSpinnerFields(String folderType) {
		List<ClientFolderField> folderSpinnerTagFields = new ArrayList<ClientFolderField>();
		List<ClientFolderField> fields = new ArrayList<ClientFolderField>();
		for (ClientFolderField field : folderFields) {
			if (field.isSpinnerAndTag()) {
				folderSpinnerTagFields.add(field);
			}
		}
		// Sorting by sortId decides which tag field lands in each slot, so fields with sortIds
		// 7,2,5 are placed in the order 2,5,7.
		Collections.sort(folderSpinnerTagFields, new Comparator<ClientFolderField>() {
			
			@Override
			public int compare(ClientFolderField lhs, ClientFolderField rhs) {
				return lhs.getSortId() - rhs.getSortId();
			}
		});
		// GC yields six slots (blank, tag 1, blank, tags 2 to 4), so it needs at least four tag
		// fields; with fewer, get throws IndexOutOfBoundsException.
		if (folderType.equals("GC")) {
			fields.add(new ClientFolderField());
			fields.add(folderSpinnerTagFields.get(0));
			fields.add(new ClientFolderField());
			fields.add(folderSpinnerTagFields.get(1));
			fields.add(folderSpinnerTagFields.get(2));
			fields.add(folderSpinnerTagFields.get(3));
		} else if (folderType.equals("DISTRIBUTOR")) {
			// DISTRIBUTOR yields three blanks followed by tags 1 and 2, so it needs at least two
			// tag fields; any other folder type returns an empty array.
			fields.add(new ClientFolderField());
			fields.add(new ClientFolderField());
			fields.add(new ClientFolderField());
			fields.add(folderSpinnerTagFields.get(0));
			fields.add(folderSpinnerTagFields.get(1));
		}
		return (ClientFolderField[]) fields.toArray(new ClientFolderField[fields.size()]);
	}
}
