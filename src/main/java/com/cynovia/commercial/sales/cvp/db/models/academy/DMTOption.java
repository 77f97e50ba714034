/*
 * Maps one row of the dmtOption table through ORMLite: a single choice within a DMTScene, with a
 * sort position and the id of the scene it leads to. The scene is held as a foreign reference
 * stored in the indexed dmt_scene_id column. Fields are package-visible so that ORMLite and code
 * in the same package can fill them directly, while the accessors serve other code.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "dmtOption")
public class DMTOption {
	
	@DatabaseField(id = true) int id;
	
	/**
	 * Only the scene's id is stored in this column. toString calls dmtScene.getId(), so it throws
	 * NullPointerException when no scene has been set.
	 */
	@DatabaseField(foreign = true, columnName="dmt_scene_id", index = true)
	DMTScene dmtScene;
	
	@DatabaseField String option;
	
	@DatabaseField int sortId;
	
	
	@Override
	public String toString() {
		return "[DMTOptions] id="+id+", dmtSceneId="+dmtScene.getId()+", option="+option+", sortId="+sortId+", nextDecisionSceneId="+nextDecisionSceneId;
	}



	/**
	 * Plain int rather than a foreign reference, so ORMLite does no join or loading of the target
	 * scene.
	 */
	@DatabaseField int nextDecisionSceneId;
	
	public DMTOption() {}

	public DMTOption(int id) {
		this.id = id;
	}

	public void setId(int id) {
		this.id = id;
	}



	public void setDmtScene(DMTScene dmtScene) {
		this.dmtScene = dmtScene;
	}



	public void setOption(String option) {
		this.option = option;
	}



	public void setNextDecisionSceneId(int nextDecisionSceneId) {
		this.nextDecisionSceneId = nextDecisionSceneId;
	}



	public void setSortId(int sortId) {
		this.sortId = sortId;
	}



	public int getId() {
		return id;
	}



	public DMTScene getDmtScene() {
		return dmtScene;
	}



	public String getOption() {
		return option;
	}



	public int getNextDecisionSceneId() {
		return nextDecisionSceneId;
	}



	public int getSortId() {
		return sortId;
	}
	
	
	
}
