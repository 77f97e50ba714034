/*
 * Shows one existing survey question as a row inflated from checklist_question_done, with header,
 * question and explanation texts, an editable answer field and a checkbox image that taps toggle.
 * The Survey and UserSurvey constructors inflate, then copy the model into a QuestionData and bind
 * it, while the XML constructors only inflate. The checked field is shared by bindData, the click
 * listener and collectData, and collectData reads the views back into a new QuestionData.
 */
package com.cynovia.commercial.sales.cvp.ui.academy.surveys;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.models.academy.Survey;
import com.cynovia.commercial.sales.cvp.db.models.academy.UserSurvey;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public class MGQuestion extends LinearLayout{

	private EditText answerEdit;
	private MGTextView explanationView;
	private MGTextView headerView;
	private MGTextView questionView;
	private ImageView checkbox;
	/**
	 * Tracks the checkbox state itself; the image is swapped to match each time it changes, and
	 * collectData reports this flag.
	 */
	private boolean checked;
	
	/**
	 * Needs initViews to have run first, since it writes to the views found there.
	 */
	private void bindData(final QuestionData data) {
	    setTextOrHide(headerView, data.header);
	    setTextOrHide(questionView, data.question);
	    setTextOrHide(explanationView, data.explanation);
	    
	    
	    final String answer = data.answer;
	    if (!TextUtils.isEmpty(answer)) {
	      // an answer wrapped in angle brackets is a placeholder and is shown as hint
	      if (answer.startsWith("<") && answer.endsWith(">")) {
	        // Hint text is not returned by getText, so collectData gives an empty answer for a
	        // placeholder such as "<answer>".
	        answerEdit.setHint(answer);
	      } else {
	        answerEdit.setText(answer);
	      }
	    }
	    
	    checked=data.checked;
	    
		checkbox.setImageResource(checked?R.drawable.popup_checkbox_2560x1600:R.drawable.filter_results_checkbox_grey);
	}
	/**
	 * Null and empty text both hide the view, and nothing here makes it visible again; collectData
	 * still reads whatever text the layout gave it.
	 */
	private static void setTextOrHide(final TextView view, final String text) {
	    if (text != null && text.length() > 0) {
	      view.setText(text);
	    } else {
	      view.setVisibility(View.GONE);
	    }
	  }
	
	public final QuestionData collectData() {
		return new QuestionData(headerView.getText().toString(),questionView.getText().toString(), explanationView.getText().toString(),
		          answerEdit.getText().toString(),checked);
	}
	public MGQuestion(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	private void initViews() {
	    ViewGroup content = this;
	    
	    // Passing this as root attaches the inflated children directly into this LinearLayout.
	    inflate(getContext(), R.layout.checklist_question_done, content);
	    
	    headerView = (MGTextView) findViewById(R.id.textViewHeader);
	    questionView = (MGTextView) findViewById(R.id.textViewQuestion);
	    explanationView = (MGTextView) findViewById(R.id.textViewExplanation);
	    answerEdit = (EditText) findViewById(R.id.editTextAnswer);
	    checkbox=(ImageView) findViewById(R.id.imageViewCheckbox);
	    
	    checkbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				checked=!checked;
				checkbox.setImageResource(checked?R.drawable.popup_checkbox_2560x1600:R.drawable.filter_results_checkbox_grey);
			}
		});
	  }
	public MGQuestion(final Context context, final Survey survey) {
	    super(context);
	    initViews();
	    bindData(new QuestionData(survey.getHeader(), survey.getQuestion(),survey.getExplanation(),
	        survey.getAnswer(),survey.isChecked()));
	  }
	public MGQuestion(final Context context, final UserSurvey survey) {
	    super(context);
	    initViews();
	    bindData(new QuestionData(survey.getHeader(), survey.getQuestion(),
	        survey.getExplanation(), survey.getAnswer(),survey.isChecked()));
	  }
	
	
	public MGQuestion(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}
}
