/*
 * Lists the stored surveys of one kind, checklists or not, with edit and delete buttons on each
 * row, or an empty message when there are none. start passes the kind as an extra, and
 * setUpContent reads it back, sets the title and calls selectPlatform, which queries MySurveyDao
 * and installs a new MySurveyAdapter. The adapter calls selectPlatform again after a delete or
 * edit, so the list is rebuilt from the database each time. Back first closes an open settings
 * dialog.
 */
package com.cynovia.commercial.sales.cvp.ui.academy.surveys;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cynovia.commercial.sales.cvp.db.academy.MySurveyDao;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.academy.MySurvey;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public class MySurveyActivity extends AbstractActivity  {
  public static void start(final Activity activity, boolean isChecklist) {
    final Intent intent = new Intent(activity, MySurveyActivity.class);
    intent.putExtra("isChecklist", isChecklist);
    intent.putExtra("StartTime", 0L);
    activity.startActivity(intent);
  }

  private MGTextView emptyView;
  private ListView listView;
  private MySurveyAdapter adapter;
  private MySurvey[] surveys;
  private int contentWidth;
  private UserSettings settings;
  private boolean isChecklist;
  private MGTextView titleView;
  
  @Override
  protected final void setUpContent() {
    setContentView(R.layout.activity_check_lists);
    // Sixty percent of screen width, truncated; a 1600-pixel screen gives 960.
    contentWidth = (int) (DeviceInfo.getScreenWidth() * 0.6f);
    settings=UserSettingsRepo.get();
    super.setUpHeader(settings,contentWidth,true,true,R.color.grey_buttons_grey_d9d9d9);
    
    // Expects a launch through start, which always puts this extra.
    isChecklist = getIntent().getExtras().getBoolean("isChecklist");
    titleView=(MGTextView)findViewById(R.id.textViewTitleChecklist);
    titleView.setText(isChecklist?"MY CHECKLISTS":"POPSA");
    // Tapping the title closes the screen.
    titleView.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			finish();
		}
	});
    emptyView = (MGTextView) findViewById(R.id.textViewMySurveyEmpty);
    listView = (ListView) findViewById(R.id.listViewChecklist);
    
    selectPlatform(isChecklist);
  }
  public final void selectPlatform(boolean isChecklist){
	  surveys = MySurveyDao.getAllByChecklist(isChecklist);
	  // An empty result hides the list and shows emptyView instead, leaving any earlier adapter on
	  // the hidden list.
	  if (surveys.length > 0) {
		  listView.setVisibility(View.VISIBLE);
		  emptyView.setVisibility(View.GONE);
		  adapter = new MySurveyAdapter(this, surveys, isChecklist);
		  listView.setAdapter(adapter);
		} else {
		  listView.setVisibility(View.GONE);
		  emptyView.setVisibility(View.VISIBLE);
		}
}
  @Override
  public void onBackPressed() {
  	if(getSettingsDialog()!=null && getSettingsDialog().isOpen()){
  		getSettingsDialog().hide();
  	}
  	else{
  	  super.onBackPressed();	
  	}
  }
}
