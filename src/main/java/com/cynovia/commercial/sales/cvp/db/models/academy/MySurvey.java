/*
 * Maps a survey through ORMLite, attached to a Block and owning an eager collection of UserSurvey
 * children. It keeps both a foreign block_id reference and a separate idBlock int column. create
 * passes every UserSurvey to batch.insert, update only repeats create, and delete passes each
 * child to batch.delete; the survey row itself is not sent to the batch here. The isChecklist flag
 * divides surveys into checklists and the kind that isPopsa reports.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;

import java.util.Collection;

@DatabaseTable(tableName = "mysurvey")
public class MySurvey {
	

	@DatabaseField(id = true) int id;
	@DatabaseField(foreign = true, index = true, columnName="block_id")  Block block;
	/**
	 * Kept apart from the block foreign column; toString reports this value, not block's id.
	 */
	@DatabaseField int idBlock;
	@DatabaseField String name;
	@DatabaseField boolean isChecklist;
	@ForeignCollectionField(eager = true)
	Collection<UserSurvey> userSurveys;
	
	public MySurvey(){}


	public  MySurvey(int id){
		this.id = id;
	}
	
	@Override
	public String toString() {
		return "[MySurvey] id="+id+", idblock="+idBlock+", name="+name+", userSurveys="+userSurveys;
	}
	
	public void create(BulkBatch batch){
		
		
		for (UserSurvey userSurvey : getUserSurveys()) {
			
			batch.insert(userSurvey);
			
		}

	}
	
	public void update(BulkBatch batch){
		create(batch);
	}
	
	public void delete(BulkBatch batch){
		for (UserSurvey userSurvey : getUserSurveys()) {
			batch.delete(userSurvey);
		}
	}
	
	

	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}
	
	public Block getBlock() {
		return block;
	}

	public void setBlock(Block block) {
		this.block = block;
	}

	public int getIdBlock() {
		return idBlock;
	}


	public void setIdBlock(int idBlock) {
		this.idBlock = idBlock;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}

	public boolean isChecklist() {
		return isChecklist;
	}
	
	public void setChecklist (boolean isChecklist) {
		this.isChecklist = isChecklist;
	}
	/**
	 * Always the negation of isChecklist, so every survey is exactly one of the two kinds.
	 */
	public boolean isPopsa() {
		return isChecklist == false;
	}
	/**
	 * Returns a new array, so changing it does not touch the collection; userSurveys must be
	 * non-null, as it is after an eager ORMLite load.
	 */
	public UserSurvey[] getUserSurveys() {
		return userSurveys.toArray(new UserSurvey[userSurveys.size()]);
	}
	
	public void setUserSurveys(Collection<UserSurvey> userSurveys) {
		this.userSurveys = userSurveys;
	}
	
	
}
