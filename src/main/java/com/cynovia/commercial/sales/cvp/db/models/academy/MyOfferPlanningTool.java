/*
 * Maps a planning tool through ORMLite, tied to a Block by block_id and owning an eager collection
 * of MyOfferPlanningToolContent children. create first executes whatever the batch already holds,
 * then hands each child to its own create. update does the same and then queues an update of this
 * object. delete reads the stored copy through MyOfferPlanningToolDao, so the children removed are
 * those in the database rather than those on this instance.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.academy.MyOfferPlanningToolDao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

@DatabaseTable(tableName = "myOfferPlanningTool")
public class MyOfferPlanningTool {

	@DatabaseField(id = true) int id;
    @DatabaseField(foreign = true, columnName="block_id", index = true)
	Block block;
	
	/**
	 * maxEagerLevel 99 lets eager loading continue through the contents' own foreign collections
	 * instead of stopping after one level.
	 */
	@ForeignCollectionField(eager = true, maxEagerLevel = 99)
	Collection<MyOfferPlanningToolContent> rows;

	public MyOfferPlanningTool() {}
	
	public MyOfferPlanningTool(int id) {
		this.id = id;
	}
	


	@Override
   public String toString() {
	   return "[MyOfferPlanningTool] id="+id+", block_id="+block.getId()+", rowsCount="+rows.size();
   }

	public void create(BulkBatch batch) {
		try {
			// The checked SQLException is wrapped, so callers of create and update see an
			// unchecked RuntimeException instead.
			batch.execute();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		for (MyOfferPlanningToolContent row : rows) {
			row.create(batch);
		}
	}
	
	public void update(BulkBatch batch) {
		create(batch);

		batch.update(this);
	}
	
	public void delete(BulkBatch batch) {
		// If the database has no tool with this id, getById yields null and nothing is queued.
		final MyOfferPlanningTool local = MyOfferPlanningToolDao.getById(getId());
		if(local != null) {
			for (final MyOfferPlanningToolContent row : local.getRows()) {
				batch.delete(row);
				row.delete(batch);
			}
		}
	}
	
	
	public void setBlock(Block block) {
		this.block = block;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Retourne les contenus triées sur le sortId
	 */
	public MyOfferPlanningToolContent[] getRows() {
		// A fresh array is built on every call, so sorting it leaves the collection's order
		// untouched. Example: sortIds 3, 1, 2 come back ordered 1, 2, 3.
		final MyOfferPlanningToolContent[] array = rows.toArray(new MyOfferPlanningToolContent[rows.size()]);
		Arrays.sort(array, new Comparator<MyOfferPlanningToolContent>() {
			@Override
			public int compare(MyOfferPlanningToolContent lhs, MyOfferPlanningToolContent rhs) {
				return lhs.getSortId() - rhs.getSortId();
			}
		});
		return array;
	}
	
	public void setRows(Collection<MyOfferPlanningToolContent> rows) {
		this.rows = rows;
	}
	
	
	
}
