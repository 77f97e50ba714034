/*
 * Carries one question's texts and checked flag between the question rows and their callers;
 * fields are package-private and read directly, as MGQuestion.bindData does.
 */
package com.cynovia.commercial.sales.cvp.ui.academy.surveys;

public final class QuestionData {
  String explanation;
  String header;
  String question;
  String answer;
  boolean checked;

  public QuestionData(final String header, final String question, final String explanation,
      String answer, boolean checked) {
                super();
    this.header = header;
    this.question = question;
    this.explanation = explanation;
    this.answer = answer;
    this.checked=checked;
  }
  /**
   * Used for new questions; header and explanation stay null.
   */
  public QuestionData(String question, String answer, boolean checked) {
	super();
	this.question = question;
	this.answer = answer;
	this.checked=checked;
}

}
