/*
 * An editable row for a new question, inflated from checklist_question, with question and answer
 * fields, a tappable checkbox image and a delete button. collectData packs the two fields and the
 * checked flag into a QuestionData, and validate marks an empty question field with an error.
 * Delete asks for confirmation, then passes the row to the SurveyTask given at construction.
 */
package com.cynovia.commercial.sales.cvp.ui.academy.surveys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynovia.sitibv.distributor.sales.cvp.R;

public class MGQuestionToBeAdded extends LinearLayout{

	private EditText questionEdit;
	private EditText answerEdit;
	private ImageView checkbox;
	private ImageView deleteButton;
	
	/**
	 * Toggled by the checkbox listener and read by collectData.
	 */
	private boolean checked;
	
	SurveyTask task;
	
	/**
	 * The three-argument QuestionData leaves header and explanation null.
	 */
	public final QuestionData collectData() {
	    return new QuestionData(questionEdit.getText()
	        .toString(), answerEdit.getText()
	        .toString(),checked);
	  }
	
	/** Returns true when the question field is empty. */
	public final boolean validate() {
		  boolean isError=false;
		  // Only the exact empty string fails; a question of just spaces passes.
		  if(questionEdit.getText().toString().equals("")) {
			  questionEdit.setError(Html.fromHtml("<font color='red'>Question field is mandatory..</font>"));
			  isError=true;
		  }
		  else {
			  // Clears an error left by an earlier failed call once the field is filled.
			  questionEdit.setError(null);
		  }
		return isError;
	  }
	
	public MGQuestionToBeAdded(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	private void initViews() {
	    ViewGroup content = this;
	    
	    inflate(getContext(), R.layout.checklist_question, content);
	    
	    questionEdit = (EditText) findViewById(R.id.editTextQuestion);
	    answerEdit = (EditText) findViewById(R.id.editTextAnswer);
	    checkbox=(ImageView) findViewById(R.id.imageViewCheckbox);
	    
	    // checked starts false, so the first tap turns it on and swaps in the checked image.
	    checkbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				checked=!checked;
				checkbox.setImageResource(checked?R.drawable.popup_checkbox_2560x1600:R.drawable.filter_results_checkbox_grey);
			}
		});
	    
	    deleteButton = (ImageView) findViewById(R.id.imageViewDelete);
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
				alertDialog.setTitle(R.string.app_name);
				alertDialog.setMessage(R.string.delete_item);
				// Only the buttons close the dialog; No has no listener and just dismisses it.
				alertDialog.setCancelable(false);
				alertDialog.setNegativeButton(R.string.no_upper, null);
				alertDialog.setPositiveButton(R.string.yes_upper,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
												
							// task is set only by the constructor that takes a SurveyTask. The
							// row is handed to it for removal.
							task.removeQuestion(MGQuestionToBeAdded.this);
							}
						});
				alertDialog.show();	
			}
		});

	  }
	public MGQuestionToBeAdded(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}
	public MGQuestionToBeAdded(SurveyTask task,Activity context) {
		super(context);
		this.task=task;
		initViews();
	}
}
