/*
 * Join row linking one challenge to one tag, identified by a generated id.
 */
package com.cynovia.commercial.sales.cvp.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "challengeSegments")
public class ChallengeSegment {
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "challenge_id", foreign = true)
	private Challenge challenge;

	@DatabaseField(columnName = "tag_id", foreign = true, foreignAutoRefresh = true)
	private Tag tag;

	public ChallengeSegment() {
	}

	/**
	 * Holds a Tag carrying only the given id, which is enough to write the tag_id column.
	 */
	public ChallengeSegment(Challenge challenge, int tagId) {
		this.challenge = challenge;
		this.tag = new Tag(tagId);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + ((challenge == null) ? 0 : challenge.hashCode());
		result = prime * result + ((tag == null) ? 0 : tag.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Two segments are equal when segment id, challenge id and tag id all match; both need a
		// non-null challenge and tag for this check.
		if (obj instanceof ChallengeSegment) {
			ChallengeSegment other = (ChallengeSegment) obj;
			return other.id == id && other.challenge.getId() == challenge.getId() && other.tag.getId() == tag.getId();
		}
		return false;
	}

	@Override
	public String toString() {
		// Needs a non-null challenge.
		return "[ChallengeSegment id=" + id + " segmentTag=" + tag + " challengeId=" + challenge.getId() + "]";
	}

	public Tag getTag() {
		return tag;
	}

	public Challenge getChallenge() {
		return challenge;
	}

	public int getId() {
		return id;
	}

}
