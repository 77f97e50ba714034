/*
 * ORMLite row for one survey question of an academy block, stored in the "survey" table. The block
 * is held twice: as the foreign block_id column and as the plain int idBlock. Each is set by its
 * own setter, so nothing here keeps the two equal.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A predefined checklist / POPSA question of a block ("contentSurvey"). The id is the server id.
 */
@DatabaseTable(tableName = "survey")
public class Survey {

	/**
	 * Caller-assigned key, not generated; setId must run before create.
	 */
	@DatabaseField(id = true) int id;

	/**
	 * ORMLite fills only the id of a foreign Block when a Survey is read, unless that Block is
	 * refreshed. The index speeds lookups of a block's questions.
	 */
	@DatabaseField(foreign = true, index = true, columnName = "block_id") Block block;

	@DatabaseField int idBlock;

	@DatabaseField int sortId;

	@DatabaseField String header;

	@DatabaseField String question;

	@DatabaseField String explanation;

	@DatabaseField String answer;

	/**
	 * Per-question flag, persisted with the row.
	 */
	@DatabaseField boolean checked;

	public void setId(int id) {
		this.id = id;
	}

	public void setBlock(Block block) {
		this.block = block;
	}

	public void setIdBlock(int idBlock) {
		this.idBlock = idBlock;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getExplanation() {
		return explanation;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
