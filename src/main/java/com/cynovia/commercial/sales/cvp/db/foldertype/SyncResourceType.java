/*
 * Applies a server change set for one resource kind to the local database. sync reads the created,
 * updated and deleted arrays. It turns full JSON entries into model objects through parseToObject
 * and bare ids into objects through createById, then queues each object's create, update or delete
 * on one BulkBatch. The batch runs once at the end, after which the response timestamp is saved on
 * the Resource through ResourceRepo. Documents and blocks go through syncDocuments, which parses
 * everything before queuing so that, for documents, the public document caches can be filled first
 * and cleared after the batch runs.
 */
package com.cynovia.commercial.sales.cvp.db.foldertype;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.ResourceRepo;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Challenge;
import com.cynovia.commercial.sales.cvp.db.models.Resource;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentCache;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.ChallengeParser;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.TagParser;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy.BlockParser;
import com.cynovia.commercial.sales.cvp.serviceapi.document.PrivateDocumentParser;
import com.cynovia.commercial.sales.cvp.serviceapi.document.PublicDocumentParser;
import com.cynovia.commercial.sales.cvp.serviceapi.parser.folder.FolderParser;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum SyncResourceType {

	/**
	 * Each constant carries the path segment returned by getPath. The constant also picks which
	 * parser parseToObject uses and which id-only model class createById builds.
	 */
	Category_Resource("category"), Challenge_Resource("challenge"), ClientFolder_Resource("clientfolder"), Document_Resource("document"), Material_Resource("material"), Tag_Resource("tag"), Block_Resource("block");

	private String path;

	SyncResourceType(String path) {
		this.path = path;
	}

	public final String getPath() {
		return path;
	}

	/**
	 * The response must hold "created", "updated", "deleted" and "timestamp" entries. If any is
	 * missing, getJSONArray or getLong throws JSONException.
	 */
	public final <K extends ResourceObject<K>> int sync(Resource resource, JSONObject jsonObject, long examTime) throws JSONException, SQLException {
		
		
		if (AppConfig.debugMode)
			Log.d("SyncTask", "Syncing " + this);

		// Holds the value returned to the caller, which ends up as the batch size after execution,
		// not the number of JSON entries.
		int r = 0;
		// The branch is chosen by the resource's stored type, while parsing and id lookup follow
		// the constant this method is called on. Both document and block changes take the two-pass
		// path in syncDocuments.
		if ((resource.getResourceType() == Document_Resource) || (resource.getResourceType() == Block_Resource)) {
			r = syncDocuments(resource, jsonObject, examTime);
		} else {
			// One batch collects every insert, update and delete from this response so they all
			// run together in execute.
			BulkBatch batch = new BulkBatch();
			JSONArray jsonArray = jsonObject.getJSONArray("created");
			for (int i = 0; i < jsonArray.length(); i++) {
				// Entries that parse to null are skipped without notice.
				ResourceObject<?> obj = parseToObject(jsonArray.getJSONObject(i));
				if (obj != null)
					obj.syncCreate(batch);
			}
			jsonArray = jsonObject.getJSONArray("updated");
			for (int i = 0; i < jsonArray.length(); i++) {
				ResourceObject<?> obj = parseToObject(jsonArray.getJSONObject(i));
				if (obj != null) {
					// Any failure while queuing an update is rethrown unchecked with the resource
					// type, its previous timestamp and the whole response, so the log shows which
					// payload failed.
					try {
						obj.syncUpdate(batch, examTime);
					} catch (Exception e) {
						throw new RuntimeException("sync: " + resource.getResourceType() + ", " + resource.getTimestamp() + ", " + jsonObject, e);
					}
					// Logs inside the loop, once per updated folder, each time printing the total
					// updated count and the batch size reached so far.
					if (resource.getResourceType() == ClientFolder_Resource && AppConfig.debugMode) {
						Log.d("NewSync", "ClientFolder.sync updated=" + jsonArray.length() + " -> " + batch.size() + " dbcalls");
					}
				}
			}
			jsonArray = jsonObject.getJSONArray("deleted");
			for (int i = 0; i < jsonArray.length(); i++) {
				int id = jsonArray.getInt(i);
				// Deleted entries are plain ids; createById builds an object that carries only
				// that id.
				ResourceObject<?> obj = createById(id);
				obj.syncDelete(batch);
			}

			// The timestamp is saved only after execute returns; if execute throws, setTimestamp
			// and ResourceRepo.update are not reached and the stored timestamp keeps its previous
			// value.
			batch.execute();
			resource.setTimestamp(jsonObject.getLong("timestamp"));
			ResourceRepo.update(resource);
			r = batch.size();
		}

		return r;
	}

	/**
	 * Unlike the plain path in sync, parses all created, updated and deleted entries into lists
	 * before queuing anything. This means every document is known before the caches are filled and
	 * the batch is built.
	 */
	private <K extends ResourceObject<K>> int syncDocuments(Resource resource, JSONObject jsonObject, long examTime) throws JSONException, SQLException {

		BulkBatch batch = new BulkBatch();

		ArrayList<ResourceObject<?>> list = null;
		ArrayList<ResourceObject<?>> updated = null;
		ArrayList<ResourceObject<?>> deleted = null;

		/* create */
		JSONArray jsonArray = jsonObject.getJSONArray("created");
		JSONObject jsonObj = null;
		ResourceObject<?> obj = null;

		list = new ArrayList<ResourceObject<?>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			if (AppConfig.debugMode)
				Log.d("SyncTask", "Syncing created documents " + (i + 1) + "/" + jsonArray.length());
			jsonObj = jsonArray.getJSONObject(i);
			obj = parseToObject(jsonObj);
			if (obj != null)
				list.add(obj);
		}

		/* update */
		updated = (ArrayList) parseUpdated(jsonObject);

		// Deleted ids become id-only objects, so they join the cache pass below alongside the
		// fully parsed documents.
		deleted = (ArrayList) parseDeleted(jsonObject);

		// The combined list is used only to fill the caches; queuing below still walks the three
		// lists separately.
		ArrayList<ResourceObject<?>> docList = new ArrayList<ResourceObject<?>>();
		docList.addAll(list); // created
		docList.addAll(updated); // updated
		docList.addAll(deleted); // deleted

		if (resource.getResourceType() == Document_Resource) {
			ArrayList<PublicDocument> docs = new ArrayList<PublicDocument>();
			ArrayList<PublicDocumentVersion> tags = new ArrayList<PublicDocumentVersion>();
			for (ResourceObject<?> document : docList) {
				// The cast expects every item, including the id-only deletions, to be a
				// PublicDocument.
				PublicDocument doc = (PublicDocument) document;
				docs.add(doc);
				if (doc.getDocumentVersions() != null) {
					tags.addAll(doc.getDocumentVersions());
				}
			}
			// The version list handed to initTagsCache holds each document's own versions plus
			// whatever initDocumentsCache returns for the collected documents.
			tags.addAll(PublicDocumentCache.initDocumentsCache(docs));
			PublicDocumentCache.initTagsCache(tags);
		}

		// Within the batch, creates are queued first, then updates, then deletes.
		for (ResourceObject<?> document : list) {
			document.syncCreate(batch);
		}
		/* update */
		for (ResourceObject<?> document : updated) {
			document.syncUpdate(batch, examTime);
		}
		/* delete */
		for (ResourceObject<?> document : deleted) {
			document.syncDelete(batch);
		}
		batch.execute();
		if (resource.getResourceType() == Document_Resource) {
			// The document caches are cleared once the batch has run, so they last only for this
			// sync.
			PublicDocumentCache.clear();
		}
		resource.setTimestamp(jsonObject.getLong("timestamp"));
		ResourceRepo.update(resource);
		if (AppConfig.debugMode)
			Log.d("SyncTask", "Synced documents");

		return batch.size();
	}

	/**
	 * Parses the updated array the same way as the created loop, dropping null results; the double
	 * cast only changes the list's declared element type.
	 */
	private <K extends ResourceObject<K>> ArrayList<K> parseUpdated(JSONObject jsonObject) throws JSONException {
		JSONArray jsonArray = jsonObject.getJSONArray("updated");
		JSONObject jsonObj = null;
		ResourceObject<?> obj = null;

		ArrayList<ResourceObject<?>> listTmp = new ArrayList<ResourceObject<?>>();

		for (int i = 0; i < jsonArray.length(); i++) {
			if (AppConfig.debugMode)
				Log.d("SyncTask", "Syncing updated documents " + (i + 1) + "/" + jsonArray.length());
			jsonObj = jsonArray.getJSONObject(i);
			obj = parseToObject(jsonObj);
			if (obj != null) {
				listTmp.add(obj);
			}
		}
		return (ArrayList<K>) (ArrayList<?>) listTmp;
	}

	/**
	 * Turns each id in the deleted array into an id-only object. No null check is needed, since
	 * createById either returns a new object or throws.
	 */
	private <K extends ResourceObject<K>> ArrayList<K> parseDeleted(JSONObject jsonObject) throws JSONException {
		JSONArray jsonArray = jsonObject.getJSONArray("deleted");
		ResourceObject<?> obj = null;
		ArrayList<ResourceObject<?>> listTmp = new ArrayList<ResourceObject<?>>();

		for (int i = 0; i < jsonArray.length(); i++) {
			if (AppConfig.debugMode)
				Log.d("SyncTask", "Syncing deleted documents " + (i + 1) + "/" + jsonArray.length());
			int id = jsonArray.getInt(i);
			obj = createById(id);
			listTmp.add(obj);
		}
		return (ArrayList<K>) (ArrayList<?>) listTmp;
	}

	/**
	 * Builds a full model object from one JSON entry, choosing the parser by this constant;
	 * Category is assembled here rather than by a parser.
	 */
	private ResourceObject<?> parseToObject(JSONObject jsonObject) throws JSONException {
		switch (this) {
		case Material_Resource:
			return PrivateDocumentParser.parseDocument(jsonObject);
		case Block_Resource:
			return BlockParser.parseBlock(jsonObject);

		case Category_Resource:
			Category category = new Category();
			category.setId(jsonObject.getInt("id"));
			// A missing sort_id defaults to 100000. A missing parent_id gives 0, which
			// Category.hasParentCategory reads as no parent.
			category.setSortId(jsonObject.optInt("sort_id", 100000));
			category.setParentId(jsonObject.optInt("parent_id", 0));

			ArrayList<Tag> tags = new ArrayList<Tag>();
			if (jsonObject.has("tags")) {
				JSONObject jsTag;
				JSONArray tagsArray = jsonObject.getJSONArray("tags");
				for (int i = 0; i < tagsArray.length(); i++) {
					jsTag = tagsArray.getJSONObject(i);
					// Keeps only tags whose date_deleted is absent or JSON null; each kept tag
					// points back to this category.
					if (jsTag.isNull("date_deleted") == true) {
						Tag tag = TagParser.parseTag(jsTag);
						tag.setCategory(category);
						tags.add(tag);
					}
				}
			}

			category.setCategoryTags(tags);

			return category;
		case Challenge_Resource:
			return ChallengeParser.parseChallenge(jsonObject);
		case ClientFolder_Resource:
			return FolderParser.parse(jsonObject);
		case Document_Resource:
			return PublicDocumentParser.parseDocument(jsonObject);
		case Tag_Resource:
			return TagParser.parseTag(jsonObject);

		}
		// Reached only if a constant has no case above.
		throw new IllegalStateException("Unknown ResourceType in parseToObject " + this);
	}

	/**
	 * Builds an object carrying only the id, as needed for deletions; every current constant has a
	 * case.
	 */
	private ResourceObject<?> createById(int id) throws JSONException {
		switch (this) {
		case Category_Resource:
			return new Category(id);
		case Challenge_Resource:
			return new Challenge(id);
		case ClientFolder_Resource:
			return new Folder(id);
		case Document_Resource:
			return new PublicDocument(id);
		case Material_Resource:
			return new PrivateDocument(id);
		case Tag_Resource:
			return new Tag(id);
		case Block_Resource:
			return new Block(id);
		}
		throw new IllegalStateException("Unknown ResourceType in parseToObject " + this);
	}

}
