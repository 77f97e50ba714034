/*
 * Reads and writes PublicDocumentVersion rows and answers tag questions about them by combining
 * its own Dao with the Daos of PublicDocumentTagDao and TagRepo. The tag methods either query the
 * link table in fixed chunks or nest it as IN subqueries, so the database does the matching in one
 * statement. Each Where collects clauses one at a time, and a following and(n) or or(n) merges the
 * last n, so every count must equal the number of clauses just added. SQLException is always
 * rethrown as RuntimeException.
 */
package com.cynovia.commercial.sales.cvp.db.document;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentTag;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PublicDocumentVersionDao {
	/**
	 * Public, because the subqueries here also build on it, for example the published-version
	 * filter in getDocumentIdsByTagAndCategory.
	 */
	public static Dao<PublicDocumentVersion, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(PublicDocumentVersion.class);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Empty input returns an empty array without a query. Otherwise each id adds an idEq clause to
	 * the same Where and or(ids.length) joins them, so ids 4, 9 and 12 become id = 4 OR id = 9 OR
	 * id = 12; ids with no row just do not appear.
	 */
	public static PublicDocumentVersion[] getByIds(Integer... ids) {
		if (ids.length == 0) {
			return new PublicDocumentVersion[] {};
		}
		try {
			Where<PublicDocumentVersion, Integer> where = getDao().queryBuilder().where();
			for (int id : ids) {
				where = where.idEq(id);
			}
			List<PublicDocumentVersion> result = where.or(ids.length).query();
			return result.toArray(new PublicDocumentVersion[result.size()]);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static PublicDocumentVersion getById(int id) {
		try {
			return getDao().queryForId(id);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Writes the mapped fields to the row with this object's id; the wrapping exception carries
	 * the message "update failed".
	 */
	public static void update(PublicDocumentVersion document) {
		try {
			getDao().update(document);
		} catch (SQLException exception) {
			throw new RuntimeException("update failed", exception);
		}
	}

	public static void refresh(PublicDocumentVersion document) {
		try {
			getDao().refresh(document);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Finds the highest-numbered version that shares the given version's baseId and is neither
	 * pre-published nor deleted. The result may be the given version itself, and null comes back
	 * when no version qualifies.
	 */
	public static PublicDocumentVersion getLatestPublished(PublicDocumentVersion document) {
		try {
			QueryBuilder<PublicDocumentVersion, Integer> queryBuilder = getDao().queryBuilder();
			// Without a GROUP BY the first row is the highest number; grouped, SQLite takes the
			// row's columns from any version of the base.
			queryBuilder.orderBy("number", false);

			// The three eq clauses are merged by and(3), and queryForFirst then takes only the top
			// row of the descending order.
			Where<PublicDocumentVersion, Integer> where = queryBuilder.where();
			where.eq("baseId", document.getBaseId());
			where.eq("prePublished", false);
			where.eq("isDeleted", false);
			where.and(3);
			return where.queryForFirst();
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Maps each document id to the tag ids linked to it, querying the link table 100 ids at a time
	 * so no statement holds more than 100 OR'ed clauses. Documents without tags get no entry, and
	 * empty input returns an empty map at once.
	 */
	public static Map<Integer, List<Integer>> getTagIdsByDocumentIds(Integer... ids) {
		Map<Integer, List<Integer>> documentId2TagIds = new HashMap<>();
		if (ids.length == 0) {
			return documentId2TagIds;
		}

		boolean done = false;
		List<Integer> allDocumentIds = Arrays.asList(ids);
        int chunkBottom = 0;
		while (!done) {
			try {
				// A new Where for each chunk keeps the clauses of earlier chunks out of the query.
				Where<PublicDocumentTag, Integer> where =
						PublicDocumentTagDao.getDao().queryBuilder().where();
                int chunkTop = chunkBottom + 100;
                // The subList bounds are clamped to the list size. With 250 ids the chunks are
                // 0–100, 100–200 and 200–250, and the next pass gets 250–250, an empty list that
                // ends the loop.
                List<Integer> ids_to_query = allDocumentIds.subList(
                        Math.min(chunkBottom, allDocumentIds.size()),
                        Math.min(chunkTop, allDocumentIds.size())
                );
				if (ids_to_query.isEmpty()) {
					done = true;
				} else {
                    for (int id : ids_to_query) {
                        where = where.eq("document_id", id);
                    }
                    where.or(ids_to_query.size());
                    // Each link row appends its tag id to its document's list, and the list is
                    // created the first time that document appears.
                    for (PublicDocumentTag relation : where.query()) {
                        if (!documentId2TagIds.containsKey(relation.getDocumentId())) {
                            documentId2TagIds.put(relation.getDocumentId(), new ArrayList<Integer>());
                        }
                        documentId2TagIds.get(relation.getDocumentId()).add(relation.getTagId());
                    }
                }
                chunkBottom = chunkTop;
			} catch (SQLException exception) {
				throw new RuntimeException(exception);
			}
		}

		return documentId2TagIds;
	}

	/**
	 * Collects document ids from the link table whose tag_id is in the category's tags joined with
	 * the links of document_id equal to tagId. Document tagId itself is excluded, and only ids of
	 * versions that are live and not pre-published are kept.
	 */
	public static Integer[] getDocumentIdsByTagAndCategory(int tagId, int categoryId) {
		try {
			// теги текущего документа
			QueryBuilder<PublicDocumentTag, Integer> anyDocumentIdWithTypedTag
					= PublicDocumentTagDao.getDao().queryBuilder().selectColumns("tag_id");
			// The tagId argument is compared with the document_id column, here and again in the
			// exclusion below.
			anyDocumentIdWithTypedTag.where().eq("document_id", tagId);

			// все теги по категории
			QueryBuilder<Tag, Integer> tagsOfTypeSubquery
					= TagRepo.getDao().queryBuilder().selectColumns("id");
			tagsOfTypeSubquery.where().eq("category_id", categoryId);

			// теги категории, привязанные к текущему документу
			QueryBuilder<Tag, Integer> otherTagsOfCurrentTypeSubquery = tagsOfTypeSubquery.join(anyDocumentIdWithTypedTag);

			// все публичные версии документов
			QueryBuilder<PublicDocumentVersion, Integer> publicDocumentVersionQueryBuilder
					= PublicDocumentVersionDao.getDao().queryBuilder().selectColumns("id");
			Where<PublicDocumentVersion, Integer> publicWhere = publicDocumentVersionQueryBuilder.where();
			publicWhere.eq("isLiveVersion", true);
			publicWhere.eq("prePublished", false);
			// and(2) turns the two flags into one condition, so the subquery returns only ids that
			// are both live and not pre-published.
			publicWhere.and(2);

			// A HashSet holds the ids, so the returned array has no duplicates and no defined
			// order.
			Set<Integer> documentIds = new HashSet<>();

			// id документов, у которых есть эти теги категории
			QueryBuilder<PublicDocumentTag, Integer> documentsIdsByAnyRelevantTagInTypeQueryBuilder
					= PublicDocumentTagDao.getDao().queryBuilder()
					.selectColumns("document_id").groupBy("document_id");

			Where<PublicDocumentTag, Integer> others = documentsIdsByAnyRelevantTagInTypeQueryBuilder.where();
			others.ne("document_id", tagId); // все кроме текущего документа
			others.in("document_id", publicDocumentVersionQueryBuilder); // только среди опубликованных
			others.in("tag_id", otherTagsOfCurrentTypeSubquery);
			others.and(3); // все сложные запросы AND

			for (PublicDocumentTag PublicDocumentTag : documentsIdsByAnyRelevantTagInTypeQueryBuilder.query()) {
				documentIds.add(PublicDocumentTag.getDocumentId());
			}

			return documentIds.toArray(new Integer[documentIds.size()]);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Runs the same join of category tags with the links of document_id equal to tagId as
	 * getDocumentIdsByTagAndCategory, but returns the matching Tag ids themselves, in query order.
	 */
	public static Integer[] getTagIdsByCategory(int tagId, int categoryId) {
		try {
			// теги текущего документа
			QueryBuilder<PublicDocumentTag, Integer> anyDocumentIdWithTypedTag
					= PublicDocumentTagDao.getDao().queryBuilder().selectColumns("tag_id");
			anyDocumentIdWithTypedTag.where().eq("document_id", tagId);

			// все теги по категории
			QueryBuilder<Tag, Integer> tagsOfTypeSubquery
					= TagRepo.getDao().queryBuilder().selectColumns("id");
			tagsOfTypeSubquery.where().eq("category_id", categoryId);

			// теги категории, привязанные к текущему документу
			QueryBuilder<Tag, Integer> otherTagsOfCurrentTypeSubquery = tagsOfTypeSubquery.join(anyDocumentIdWithTypedTag);

			List<Integer> tagIds = new ArrayList<>();
			// selectColumns("id") loads only the id column, so each Tag here is filled with
			// nothing but its id.
			for (Tag tag : otherTagsOfCurrentTypeSubquery.selectColumns("id").query()) {
				tagIds.add(tag.getId());
			}

			return tagIds.toArray(new Integer[tagIds.size()]);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Returns live, non-pre-published versions that carry at least one tag from every group: IN
	 * ORs the tags within a group, and the groups are ANDed together. For the groups [A,B] and
	 * [C], a version needs A or B, and also C. An empty list leaves only the two flag conditions.
	 */
	public static AbstractDocument[] getByTagGroups(List<Tag[]> tagGroups) {
		try {
			// Grouping by baseId returns at most one row per base, and number in descending order
			// sorts the grouped rows.
			QueryBuilder<PublicDocumentVersion, Integer> queryBuilder
					= getDao().queryBuilder().groupBy("baseId").orderBy("number", false);

			Where<PublicDocumentVersion, Integer> where = queryBuilder.where();
			where.eq("isLiveVersion", true);
			where.eq("prePublished", false);

			// Each group adds exactly one IN clause, which is why the final and() counts the
			// groups plus the two flag clauses; 3 groups give and(5).
			for (Tag[] tags : tagGroups) {
				// документы, у которых есть любой тег группы
				QueryBuilder<PublicDocumentTag, Integer> tagGroupQueryBuilder
                        = PublicDocumentTagDao.getDao().queryBuilder();
                // distinct lists a document once even when it has several tags of the group.
                tagGroupQueryBuilder.distinct();
                tagGroupQueryBuilder.selectColumns("document_id");

				Where<PublicDocumentTag, Integer> anyTagsWithApplicableDocuments = tagGroupQueryBuilder.where();
				anyTagsWithApplicableDocuments.in("tag_id", (Object[]) Tag.getTagIds(tags));
				where.in("id", tagGroupQueryBuilder);
			}

			where.and(tagGroups.size() + 2);
			List<PublicDocumentVersion> result = where.query();
			return result.toArray(new PublicDocumentVersion[result.size()]);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Returns every version whose document_id is among the given documents; the document objects
	 * themselves are passed to in.
	 */
	public static List<PublicDocumentVersion> getByDocuments(List<PublicDocument> documents) {
		try {
			return getDao().queryBuilder().where().in("document_id", documents).query();
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}
}
