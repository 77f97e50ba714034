/*
 * Maps an academy content block of a sale stage with its media metadata, like count, download
 * state and optional child records: surveys, user surveys, offer planning tools, a user offer
 * planning tool and a DMT. The sync hooks queue work into a BulkBatch. Create inserts the block
 * and its children. Update first reads the stored block through BlockDao, queues deletes for the
 * old children, then queues the new ones. Delete removes the block and the stored children. typeId
 * chooses the download behaviour and the data file name, and BlockType maps it to a label.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.academy.BlockDao;
import com.cynovia.commercial.sales.cvp.db.academy.DMTDao;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import java.io.File;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = "block")
public class Block implements ResourceObject<Block> {

	/**
	 * These are the values of typeId; they match the ids in BlockType below.
	 */
	public static final int HSSE_BOX = 1;
	public static final int TUTORIAL_BOX = 2;
	public static final int WEBLINK_BOX = 3;
	public static final int INFORMATION_BOX = 4;
	public static final int CHECKLIST_BOX = 5;
	public static final int POPSA_BOX = 6;
	public static final int OFFER_BOX = 7;
	public static final int DECISION_BOX = 8;

	@DatabaseField(id = true)
	int id;

	@DatabaseField
	int idBlockMedia;

	@DatabaseField(columnName = "sale_stage_id", foreign = true, index = true)
	SaleStage saleStage;

	@DatabaseField
	int typeId;

	@DatabaseField
	int sortId;

	@DatabaseField
	String name;

	@DatabaseField
	String tagLine;

	@DatabaseField
	long datePublished;

	@DatabaseField
	int likes;

	@DatabaseField
	boolean iLike;

	@DatabaseField
	String extension;

	@DatabaseField
	String mimeType;

	@DatabaseField
	long fileSize;

	@DatabaseField
	String externalLink;

	@DatabaseField
	String text;

	@DatabaseField
	String url;

	@DatabaseField
	String largeThumbnailURL;

	/**
	 * Cleared on every create and update sync; dbSetDownloaded sets it and saves the block.
	 */
	@DatabaseField
	boolean isDownloaded;

	@DatabaseField
	boolean changedOptTemplate;

	/**
	 * Foreign fields without auto refresh, so ORMLite fills only their id on read.
	 */
	@DatabaseField(foreign = true)
	MyOfferPlanningTool myOfferPlanningTool;

	@DatabaseField(foreign = true)
	DMT dmt;

	/**
	 * The array getters call size and toArray on these collections, so a null collection throws
	 * NullPointerException during sync.
	 */
	@ForeignCollectionField(eager = true)
	Collection<Survey> surveys;
	@ForeignCollectionField(eager = true)
	Collection<MySurvey> mySurveys;
	@ForeignCollectionField(eager = true)
	Collection<OfferPlanningTool> offerPlanningTools;

	/**
	 * Empty constructor for ORMLite
	 */

	public Block() {
	}

	public Block(int id) {
		this.id = id;
	}

	/**
	 * Sums fileSize over the list; an empty list gives 0. For example, blocks of 100 and 250 bytes
	 * give 350.
	 */
	public static long getTotalDownloadSize(List<Block> downloadBlocks) {
		long size = 0;
		for (Block downloadBlock : downloadBlocks) {
			size += downloadBlock.getFileSize();
		}
		return size;
	}

	/**
	 * Order: the block row first, then each child row, each followed by that child's own
	 * create(batch) call. Surveys are only inserted.
	 */
	public void syncCreate(BulkBatch batch) {
		isDownloaded = false;
		batch.insert(this);
		for (Survey survey : getSurveys()) {
			batch.insert(survey);
		}
		for (MySurvey mySurvey : getMySurveys()) {
			batch.insert(mySurvey);
			mySurvey.create(batch);
		}
		for (OfferPlanningTool offerPlanningTool : getOfferPlanningTools()) {
			batch.insert(offerPlanningTool);
			offerPlanningTool.create(batch);
		}
		if (myOfferPlanningTool != null) {
			batch.insert(myOfferPlanningTool);
			myOfferPlanningTool.create(batch);
		}
		if (dmt != null) {
			batch.insert(dmt);
			dmt.create(batch);
		}
	}

	public void syncUpdate(BulkBatch batch, long syncTimestamp) {
		// Reads the stored copy by id. When none exists, no deletes are queued and only the new
		// data is written.
		Block oldBlock = BlockDao.getById(getId());
		if (oldBlock != null) {
			// Surveys are replaced: every stored one is deleted here, and each incoming one is
			// inserted below.
			for (Survey oldSurvey : oldBlock.getSurveys()) {
				batch.delete(oldSurvey);
			}
			for (MySurvey oldMySurvey : oldBlock.getMySurveys()) {
				oldMySurvey.delete(batch);
				batch.delete(oldMySurvey);
			}
			for (OfferPlanningTool oldOfferPlanningTool : oldBlock.getOfferPlanningTools()) {
				oldOfferPlanningTool.delete(batch);
				batch.delete(oldOfferPlanningTool);
			}
			// Only the old tool's own delete call is queued here, not a row delete; the incoming
			// tool gets an update below.
			if (oldBlock.myOfferPlanningTool != null) {
				oldBlock.myOfferPlanningTool.delete(batch);
			}
			// The stored block holds only the DMT id; its scenes come from the stored DMT.
			DMT oldDmt = oldBlock.dmt != null ? DMTDao.getById(oldBlock.dmt.getId()) : null;
			if (oldDmt != null) {
				oldDmt.delete(batch);
			}
		}
		for (Survey survey : getSurveys()) {
			batch.insert(survey);
		}
		// User surveys and offer planning tools are updated in place after their old dependents
		// were removed above: each runs its own update call, then its row is updated.
		for (MySurvey mySurvey : getMySurveys()) {
			mySurvey.update(batch);
			batch.update(mySurvey);
		}
		for (OfferPlanningTool offerPlanningTool : getOfferPlanningTools()) {
			offerPlanningTool.update(batch);
			batch.update(offerPlanningTool);
		}
		if (myOfferPlanningTool != null) {
			myOfferPlanningTool.update(batch);
		}
		// The DMT's update re-inserts all of its scenes, replacing those the stored DMT deleted
		// above.
		if (dmt != null) {
			dmt.update(batch);
			batch.update(dmt);
		}
		// Reset so the updated block reports not downloaded until dbSetDownloaded runs.
		isDownloaded = false;
		batch.update(this);
	}

	public void syncDelete(BulkBatch batch) {
		batch.delete(this);
		// Children are found through the stored copy rather than this object, so the rows held in
		// the database are the ones removed.
		Block oldBlock = BlockDao.getById(getId());
		if (oldBlock != null) {
			for (Survey oldSurvey : oldBlock.getSurveys()) {
				batch.delete(oldSurvey);
			}
			for (MySurvey oldMySurvey : oldBlock.getMySurveys()) {
				batch.delete(oldMySurvey);
				oldMySurvey.delete(batch);
			}
			for (OfferPlanningTool oldOfferPlanningTool : oldBlock.getOfferPlanningTools()) {
				batch.delete(oldOfferPlanningTool);
				oldOfferPlanningTool.delete(batch);
			}
			if (oldBlock.myOfferPlanningTool != null) {
				oldBlock.myOfferPlanningTool.delete(batch);
				batch.delete(oldBlock.myOfferPlanningTool);
			}
			DMT oldDmt = oldBlock.dmt != null ? DMTDao.getById(oldBlock.dmt.getId()) : null;
			if (oldDmt != null) {
				oldDmt.delete(batch);
				batch.delete(oldDmt);
			}
		}
	}

	/**
	 * Returns null for a typeId outside 1 to 8.
	 */
	public BlockType getType() {
		return BlockType.fromInt(typeId);
	}

	@Override
	public String toString() {
		return "[Block]" + " id=" + id + ", typeId=" + typeId + ", sortId=" + sortId + ", name=" + name + ", tagLine=" + tagLine + ", extensionMedia=" + extension + ", isDownloaded=" + isDownloaded + ", hasMyOPT=" + (myOfferPlanningTool != null) + ", changedOptTemplate=" + changedOptTemplate;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public void setIdBlockMedia(int idBlockMedia) {
		this.idBlockMedia = idBlockMedia;
	}

	public void setDmt(DMT dmt) {
		this.dmt = dmt;
	}

	// ////////////////////////////////////////////////////////////
	// Plain getters and setters
	// ////////////////////////////////////////////////////////////

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBlockMediaId() {
		return idBlockMedia;
	}

	public int getSortId() {
		return sortId;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public SaleStage getSaleStage() {
		return saleStage;
	}

	public void setSaleStage(SaleStage saleStage) {
		this.saleStage = saleStage;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTagLine() {
		return tagLine;
	}

	public void setTagLine(String tagLine) {
		this.tagLine = tagLine;
	}

	public long getDatePublished() {
		return datePublished;
	}

	public void setDatePublished(long datePublished) {
		this.datePublished = datePublished;
	}

	public int getLikes() {
		return likes;
	}

	/**
	 * This overload changes the count by one instead of setting it: true adds one and false
	 * subtracts one. There is no lower bound, so 0 becomes -1.
	 */
	public void setLikes(boolean iLike) {
		if (iLike)
			likes++;
		else
			likes--;
	}

	public boolean isiLike() {
		return iLike;
	}

	public void setiLike(boolean iLike) {
		this.iLike = iLike;
	}

	/**
	 * Same as setiLike; both spellings write the iLike field.
	 */
	public void setILike(boolean iLike) {
		this.iLike = iLike;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getExternalLink() {
		return externalLink;
	}

	public void setExternalLink(String externalLink) {
		this.externalLink = externalLink;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLargeThumbnailURL() {
		return largeThumbnailURL;
	}

	public void setLargeThumbnailURL(String largeThumbnailURL) {
		this.largeThumbnailURL = largeThumbnailURL;
	}

	public File getThumbnailFile() {
		return StorageFiles.getBlockPreviewFile(this);
	}

	public final File getDataFile() {
		return StorageFiles.getBlockDataFile(this);
	}

	public boolean isDownloadDirectly() {
		return typeId == TUTORIAL_BOX || typeId == DECISION_BOX;
	}

	/**
	 * A tutorial block uses the stored extension, so id 42 with extension mp4 gives 42.mp4 and a
	 * null extension gives 42.null. Information, checklist, POPSA and offer blocks give id.pdf.
	 * HSSE, weblink, decision and unknown types give an empty string.
	 */
	public String getDataFileName() {
		if (typeId == TUTORIAL_BOX) {
			return getId() + "." + extension;
		} else if (typeId == INFORMATION_BOX || typeId == CHECKLIST_BOX || typeId == POPSA_BOX || typeId == OFFER_BOX) {
			return getId() + ".pdf";
		}
		return "";
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	public void setDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}

	public boolean changedOptTemplate() {
		return changedOptTemplate;
	}

	public void setChangedOptTemplate(boolean changedOptTemplate) {
		this.changedOptTemplate = changedOptTemplate;
	}

	public Survey[] getSurveys() {
		return surveys.toArray(new Survey[surveys.size()]);
	}

	public void setSurveys(Collection<Survey> surveys) {
		this.surveys = surveys;
	}

	public MySurvey[] getMySurveys() {
		return mySurveys.toArray(new MySurvey[mySurveys.size()]);
	}

	public void setMySurveys(Collection<MySurvey> mySurveys) {
		this.mySurveys = mySurveys;
	}

	public OfferPlanningTool[] getOfferPlanningTools() {
		return offerPlanningTools.toArray(new OfferPlanningTool[offerPlanningTools.size()]);
	}

	public void setOfferPlanningTools(Collection<OfferPlanningTool> offerPlanningTools) {
		this.offerPlanningTools = offerPlanningTools;
	}

	public MyOfferPlanningTool getMyOfferPlanningTool() {
		return myOfferPlanningTool;
	}

	public void setMyOfferPlanningTool(MyOfferPlanningTool myOfferPlanningTool) {
		this.myOfferPlanningTool = myOfferPlanningTool;
	}

	public DMT getDMT() {
		return dmt;
	}

	/**
	 * Sets the flag and writes the block straight through BlockDao, outside any BulkBatch.
	 */
	public void dbSetDownloaded() {
		this.isDownloaded = true;
		BlockDao.update(Block.this);
	}

	/**
	 * Built from the block name, so a null name gives null.pdf.
	 */
	public String getSendFileName() {
		return name + ".pdf";
	}

	/**
	 * Same as setMyOfferPlanningTool.
	 */
	public void setMyOPT(MyOfferPlanningTool myOPT) {
		this.myOfferPlanningTool = myOPT;
	}

	/**
	 * Pairs each typeId with a display label.
	 */
	public enum BlockType {
		HSSE(1, "HSSE"), TUTORIAL(2, "Video"), WEBLINK(3, "Weblink"), TEXT(4, "Text"), CHECKLIST(5, "Checklist"), POPSA(6, "POPSA"), OPT(7, "OPT"), DECISION(8, "DMT");

		private int id;
		private String name;

		BlockType(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public final String getName() {
			return this.name;
		}

		/**
		 * A linear scan of the eight values; an unknown id gives null rather than an exception.
		 */
		public static BlockType fromInt(int typeId) {
			for (BlockType type : BlockType.values()) {
				if (type.id == typeId) {
					return type;
				}
			}
			return null;
		}
	}

}
