/*
 * Maps a DMT scene through ORMLite: media file metadata, a preview URL and an eager collection of
 * DMTOption children. Two non-persisted fields, the selected option text and a scene number, hold
 * runtime play state. equals and hashCode combine the database id with that state, so one stored
 * scene at two different play states counts as two distinct values. clone gives a shallow copy
 * that can carry different state. create and delete pass each option to the BulkBatch, but the
 * scene row itself is not sent here.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import java.io.File;
import java.util.Collection;

@DatabaseTable(tableName = "dmtScene")
public class DMTScene implements Cloneable{
	
	private String currentOptionSelected;
	private int currentSceneNumber;
	
	
	
    @DatabaseField(id = true)   int id;
	@DatabaseField(foreign = true, index = true, columnName="dmt_id")  DMT dmt;
    
    @DatabaseField String response;
	@DatabaseField  String commentary;
	@DatabaseField  String filename;
	@DatabaseField String extension;
	@DatabaseField String mimeType;
    /**
     * eager = true makes ORMLite load every option together with the scene. A scene built with a
     * constructor has null options until setOptions is called, and create or delete would then
     * throw NullPointerException.
     */
    @ForeignCollectionField(eager = true)
    Collection<DMTOption> options;
    @DatabaseField String previewUrl;

    public DMTScene(){}


    public  DMTScene(int id){
    	this.id = id;
    }

	@Override
	public String toString() {
		return "[DMTScene] id="+id+", option="+currentOptionSelected+", scene="+currentSceneNumber+", hashCode="+hashCode();
		        
	}
    
    /**
     * Equal only when id, selected option and scene number all match; TextUtils.equals treats two
     * nulls as equal. Persisted fields such as response or filename are ignored.
     */
    @Override
    public boolean equals(final Object obj) {
		return (obj instanceof DMTScene) && ((DMTScene)obj).id == this.id && TextUtils.equals(((DMTScene)obj).currentOptionSelected, this.currentOptionSelected) && ((DMTScene)obj).currentSceneNumber == this.currentSceneNumber;
	}
    
    /**
     * Uses the same three fields as equals, so equal scenes hash alike. Example: id 5, null
     * option, scene 2 gives 31+5=36, then 36*31+0=1116, then 1116*31+2=34598.
     */
    @Override
    public int hashCode() {
    	final int prime = 31;
    	int result = 1;
    	result = prime * result + id;
    	result = prime * result + ( ( currentOptionSelected == null ) ? 0 : currentOptionSelected.hashCode() );
    	result = prime * result + currentSceneNumber;
    	return result;
    }
    
    /**
     * super.clone copies fields shallowly, so the copy shares the options collection and the dmt
     * reference with the original.
     */
    @Override
    public DMTScene clone() throws CloneNotSupportedException {
    	DMTScene clone = null;
		try {
			clone = (DMTScene) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
    }
    
    /**
     * Hands every option to batch.insert; the options must already point at this scene for their
     * dmt_scene_id to be set.
     */
    public void create(BulkBatch batch){
		
		for (DMTOption dmtOption  : getOptions()) {
			batch.insert(dmtOption);
		}
		
	}
	
	public void delete(BulkBatch batch){
		for (DMTOption dmtOption  : getOptions()) {
			batch.delete(dmtOption);
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public DMT getDmt() {
		return dmt;
	}

	public void setDmt(DMT dmt) {
		this.dmt = dmt;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getCommentary() {
		return commentary;
	}

	public void setCommentary(String commentary) {
		this.commentary = commentary;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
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

	public Collection<DMTOption> getOptions() {
		return options;
	}

	public void setOptions(Collection<DMTOption> options) {
		this.options = options;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}
	
	/**
	 * The file location is worked out by StorageFiles from this scene; this class does no path
	 * logic of its own.
	 */
	public File getThumbnailFile() {
		return StorageFiles.getDmtPreviewFile(this);
	}
	
	public String getCurrentOptionSelected() {
		return currentOptionSelected;
	}

	public void setCurrentOptionSelected(String currentOptionSelected) {
		this.currentOptionSelected = currentOptionSelected;
	}

	public int getCurrentSceneNumber() {
		return currentSceneNumber;
	}

	public void setCurrentSceneNumber(int currentSceneNumber) {
		this.currentSceneNumber = currentSceneNumber;
	}

}
