/*
 * Maps a block's DMT: a base scene id and a game scenario, with scenes loaded eagerly from their
 * own table. Scene lookups scan the scene collection by id, and create, update and delete pass
 * down to each scene's rows in a BulkBatch.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;

import java.util.Collection;

@DatabaseTable(tableName = "dmt")
public class DMT {

	public DMT() {
		super();
	}

	public DMT(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		// block must be set and scenes loaded, or this throws NullPointerException.
		return "[DMT] id=" + id + ", block_id=" + block.getId() + ", optionst=" + scenes.size();
	}

	@DatabaseField(id = true)
	int id;

	@DatabaseField(columnName = "block_id", foreign = true, index = true)
	Block block;

	@DatabaseField
	int baseDecisionSceneId;

	@DatabaseField
	String gameScenario;

	@ForeignCollectionField(eager = true)
	Collection<DMTScene> scenes;

	/**
	 * Returns null when no scene has baseDecisionSceneId.
	 */
	public DMTScene getBaseDecisionScene() {
		for (DMTScene scene : this.scenes) {
			if (scene.getId() == baseDecisionSceneId) {
				return scene;
			}
		}
		return null;
	}

	public DMTScene getNextScene(int nextId) {
		for (DMTScene scene : this.scenes) {
			if (scene.getId() == nextId) {
				return scene;
			}
		}
		return null;
	}

	/**
	 * result is overwritten on each pass, so only the final scene in iteration order decides: true
	 * only if currentScene equals it. With no scenes the result is false.
	 */
	public boolean isLastScene(DMTScene currentScene) {
		boolean result = false;
		for (DMTScene scene : this.scenes) {
			result = scene.equals(currentScene);
		}
		return result;
	}

	public void create(BulkBatch batch) {
		for (DMTScene scene : getScenes()) {
			batch.insert(scene);
			scene.create(batch);
		}
	}

	/**
	 * Re-inserts every scene through create; nothing old is removed here, and Block.syncUpdate
	 * deletes the stored scenes first.
	 */
	public void update(BulkBatch batch) {
		create(batch);
	}

	public void delete(BulkBatch batch) {
		for (DMTScene scene : getScenes()) {
			// Each scene's own delete call is queued before the scene row itself.
			scene.delete(batch);
			batch.delete(scene);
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

	public int getBaseDecisionSceneId() {
		return baseDecisionSceneId;
	}

	public void setBaseDecisionSceneId(int baseDecisionSceneId) {
		this.baseDecisionSceneId = baseDecisionSceneId;
	}

	public String getGameScenario() {
		return gameScenario;
	}

	public void setGameScenario(String gameScenario) {
		this.gameScenario = gameScenario;
	}

	public Collection<DMTScene> getScenes() {
		return scenes;
	}

	public void setScenes(Collection<DMTScene> scenes) {
		this.scenes = scenes;
	}

}
