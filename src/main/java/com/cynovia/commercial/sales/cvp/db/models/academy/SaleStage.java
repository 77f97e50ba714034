/*
 * Persists a sale stage with an id, a sortId for ordering and a name. Its Block children are
 * loaded eagerly through an ORMLite foreign collection whenever the stage is queried.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = "salestage")
public class SaleStage {

	/**
	 * The id is assigned rather than generated, so callers supply it through the constructor or
	 * through setId.
	 */
	@DatabaseField(id = true) int id;
	
	@DatabaseField int sortId;
	
	@DatabaseField String name;
	
	@ForeignCollectionField(eager = true) Collection<Block> blocks;
	
	public SaleStage() {
	}
	
	
	public SaleStage(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		// The output reports the block count, so blocks must be set or loaded before this method
		// is called.
		return "[SaleStage] id=" + id + ", sortId=" + sortId + ", name=" + name  + ", blocks=" + blocks.size();
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public void setSortId(int sortId) {
		this.sortId = sortId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setBlocks(Collection<Block> blocks) {
		this.blocks = blocks;
	}

	public int getId() {
		return id;
	}
	
	public int getSortId() {
		return sortId;
	}
	
	public String getName() {
		return name;
	}

	public Collection<Block> getBlocks() {
		return blocks;
	}

}
