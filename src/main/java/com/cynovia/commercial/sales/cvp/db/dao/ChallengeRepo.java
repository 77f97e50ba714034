/*
 * Finds Challenge rows through their ChallengeSegment links to tags. getByTags first queries the
 * segments whose tag_id is among the given tags, then queries challenges with one id match per
 * segment, joined by OR. getByTagsIntersection builds one id subquery in the same way for each tag
 * set and joins the two with AND, so only challenges linked to both sets come back. A SQLException
 * from any DAO call is rethrown as a RuntimeException.
 */
package com.cynovia.commercial.sales.cvp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.Challenge;
import com.cynovia.commercial.sales.cvp.db.models.ChallengeSegment;
import com.cynovia.commercial.sales.cvp.db.models.Tag;

import java.sql.SQLException;
import java.util.List;

public final class ChallengeRepo {
	private static Dao<Challenge, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(Challenge.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}	
	}
	
	/**
	 * Gets the challenges with the tag id(s)
	 * @param tags tags to look for
	 * @return all challenges with tag ids
	 */
	public static Challenge[] getByTags(Tag... tags) {
		try {
			Where<ChallengeSegment, Integer> tagSearch = ChallengeSegmentRepo.getDao().queryBuilder().where();
			// The cast picks the Object varargs overload of in, so each id becomes its own IN
			// value.
			tagSearch.in("tag_id", (Object[])Tag.getTagIds(tags));
			List<ChallengeSegment> segments = tagSearch.query();
			
			// Returning here avoids building an OR over zero clauses.
			if (segments.size() == 0)
				return new Challenge[0];
			
			Where<Challenge, Integer> search = getDao().queryBuilder().where();
			// Each segment adds one idEq clause, and or(segments.size()) joins exactly that many;
			// two segments of the same challenge add a repeated clause but still match that row
			// once.
			for (ChallengeSegment segment : segments) {
				search.idEq(segment.getChallenge().getId());
			}
			List<Challenge> results = search.or(segments.size()).query();
			return results.toArray(new Challenge[results.size()]);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Challenge[] getByTagsIntersection(Tag[] tags1, Tag[] tags2) {
		try {
			// Collects the two IN-subquery clauses built below, which and(2) joins at the end.
			Where<Challenge, Integer> search = getDao().queryBuilder().where();
			{
				Where<ChallengeSegment, Integer> tagSearch = ChallengeSegmentRepo.getDao().queryBuilder().where();
				tagSearch.in("tag_id", (Object[]) Tag.getTagIds(tags2));
				List<ChallengeSegment> relationships = tagSearch.query();
				
				// With no links to tags2 the intersection must be empty, so no further query runs.
				if (relationships.size() == 0)
					return new Challenge[0];
				
				// Only the id column is selected, so this builder can serve as the subquery of an
				// IN clause.
				QueryBuilder<Challenge, Integer> queryChallenges = getDao().
						queryBuilder().
						selectColumns("id");
				Where<Challenge, Integer> whereChallenge = queryChallenges.where();
				for (ChallengeSegment rel : relationships) {
					whereChallenge.idEq(rel.getChallenge().getId());
				}
				whereChallenge.or(relationships.size());
				// Adds the first clause: id IN (ids of challenges linked to tags2).
				search.in("id", queryChallenges);
			}
			{
				Where<ChallengeSegment, Integer> tagSearch = ChallengeSegmentRepo.getDao().queryBuilder().where();
				tagSearch.in("tag_id", (Object[]) Tag.getTagIds(tags1));
				List<ChallengeSegment> relationships = tagSearch.query();
				
				// With no links to tags1 the intersection is empty as well.
				if (relationships.size() == 0)
					return new Challenge[0];
				
				QueryBuilder<Challenge, Integer> queryChallenges = getDao().
						queryBuilder().
						selectColumns("id");
				Where<Challenge, Integer> whereChallenge = queryChallenges.where();
				for (ChallengeSegment rel : relationships) {
					whereChallenge.idEq(rel.getChallenge().getId());
				}
				whereChallenge.or(relationships.size());
				search.in("id", queryChallenges);
			}
			// Joins exactly the two IN clauses; if challenges 1 and 2 link to tags2 and 2 and 3
			// link to tags1, only challenge 2 is returned.
			search.and(2);
			List<Challenge> results = search.query();
			return results.toArray(new Challenge[results.size()]);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	public static Challenge getById(int id) {
		try {
			return getDao().queryForId(id);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
