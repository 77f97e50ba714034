/*
 * Stores a challenge row whose segments live in a separate table, each segment linking the
 * challenge to a tag, and keeps both in step during sync. Create queues the challenge and all its
 * segments. Update reads the stored copy through ChallengeRepo and queues only the segment rows
 * that differ. Delete queues the challenge and its stored segments, and equality is by id.
 */
package com.cynovia.commercial.sales.cvp.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.ChallengeRepo;
import com.cynovia.commercial.sales.cvp.db.dao.lang.ChallengeI18nCache;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = "challenges")
public class Challenge implements ResourceObject<Challenge> {

	@DatabaseField(id = true)
	int id;

	@ForeignCollectionField(eager = false)
	Collection<ChallengeSegment> challengeSegments;

	public Challenge() {

	}

	public Challenge(int id) {
		this.id = id;
	}

	/**
	 * Requires challengeSegments to be set; a null collection throws in the loop.
	 */
	@Override
	public void syncCreate(BulkBatch batch) {
		batch.insert(this);
		for (ChallengeSegment cs : getChallengeSegments()) {
			batch.insert(cs);
		}

	}

	@Override
	public void syncUpdate(BulkBatch batch, long examTime) {
		// With no stored copy, the challenge is inserted and every incoming segment counts as new.
		Challenge old = ChallengeRepo.getById(getId());
		List<ChallengeSegment> oldSegments = new ArrayList<ChallengeSegment>();
		if (old == null) {
			batch.insert(this);
		} else {
			batch.update(this);
			oldSegments.addAll(old.getChallengeSegments());
		}

		// Segments are matched with ChallengeSegment.equals, which compares segment id, challenge
		// id and tag id. For example, stored {A, B} and incoming {B, C} queue a delete of A and an
		// insert of C, while B is left alone.
		List<ChallengeSegment> toDelete = new ArrayList<ChallengeSegment>();
		toDelete.addAll(oldSegments);
		toDelete.removeAll(getChallengeSegments());

		for (ChallengeSegment td : toDelete) {
			batch.delete(td);
		}

		List<ChallengeSegment> toAdd = new ArrayList<ChallengeSegment>();
		toAdd.addAll(getChallengeSegments());
		toAdd.removeAll(oldSegments);
		for (ChallengeSegment toa : toAdd) {
			batch.insert(toa);
		}
	}

	@Override
	public void syncDelete(BulkBatch batch) {
		batch.delete(this);
		// Segments come from the stored copy, because an id-only challenge built for deletion has
		// none of its own.
		Challenge old = ChallengeRepo.getById(getId());
		if (old != null)
			for (ChallengeSegment cs : old.getChallengeSegments()) {
				batch.delete(cs);
			}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (challengeSegments != null) {
			for (ChallengeSegment cs : challengeSegments) {
				sb.append(cs).append(", ");
			}
		}
		return "[Challenge id=" + id + ", name=" + getName() + " challenges=" + sb + "]";
	}

	@Override
	public int hashCode() {
		return id + 31;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Challenge ? ((Challenge) o).id == id : false;
	}

	public String getName() {
		return ChallengeI18nCache.getName(LocaleManager.getCurrentLocale(), id);
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Collection<ChallengeSegment> getChallengeSegments() {
		return challengeSegments;
	}

	public void setChallengeSegments(Collection<ChallengeSegment> challengeSegments) {
		this.challengeSegments = challengeSegments;
	}

}
