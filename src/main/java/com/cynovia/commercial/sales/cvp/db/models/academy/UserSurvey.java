/*
 * Stores one survey entry: header, explanation, question and answer text, plus a checked flag. The
 * entry is tied to a MySurvey through the mysurvey_id foreign column and also keeps idMySurvey as
 * a separate plain column. Entries carry a sortId for ordering and a database-generated id.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "usersurvey")
public class UserSurvey {
	
	@DatabaseField(generatedId = true) int id;
	
	@DatabaseField(index = true, foreign = true, columnName = "mysurvey_id") 
	MySurvey mySurvey;
	
	@DatabaseField int sortId;
	
	/**
	 * This value is kept alongside mySurvey, and neither setter updates the other, so the two can
	 * differ if only one of them is set.
	 */
	@DatabaseField int idMySurvey;
	
	@DatabaseField String header;
	
	@DatabaseField String explanation;
	
	@DatabaseField String question;
	
	@DatabaseField String answer;
	
	/**
	 * New entries start unchecked until setChecked changes the flag.
	 */
	@DatabaseField boolean checked = false;
	

	public UserSurvey() {
	}
	
	
	public UserSurvey(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		// The value labelled name in this output is the header field.
		return "[UserSurvey] id=" + id + ", idMySurvey=" + idMySurvey + ", name=" + header + ", explanation=" + explanation + ", answer=" + answer + ", checked=" + checked;
	}

	public void setQuestion(String question) {
		this.question = question;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setSortId(int sortId) {
		this.sortId = sortId;
	}
	
	public void setMySurvey(MySurvey mySurvey) {
		this.mySurvey = mySurvey;
	}
	
	public void setIdMySurvey(int idMySurvey) {
		this.idMySurvey = idMySurvey;
	}
	
	public void setHeader(String header) {
		this.header = header;
	}
	
	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}


	public int getId() {
		return id;
	}
	
	public int getSortId() {
		return sortId;
	}
	
	public int getIdMySurvey() {
		return idMySurvey;
	}
	
	public String getHeader() {
		return header;
	}
	
	public String getQuestion() {
		return question;
	}
	
	public String getExplanation() {
		return explanation;
	}
	
	public String getAnswer() {
		return answer;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public void setAnswer(String answer) {
		this.answer = answer;
	}
}
