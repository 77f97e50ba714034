/*
 * Feeds the survey list with one row per MySurvey, showing its name with delete and edit buttons.
 * Delete needs a network connection and a confirmation, then calls the server; only on success is
 * the local row removed and the list reloaded. Edit opens a SurveyTask whose hide also reloads.
 * Reloading goes through the overridden notifyDataSetChanged, which makes the activity query the
 * database again and install a new adapter.
 */
package com.cynovia.commercial.sales.cvp.ui.academy.surveys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.academy.MySurveyDao;
import com.cynovia.commercial.sales.cvp.db.models.academy.MySurvey;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.sql.SQLException;

import org.json.JSONObject;

public final class MySurveyAdapter extends BaseAdapter {
  /**
   * Holds the row's views, found once when the row is inflated and reused through the view's tag
   * when the row is recycled.
   */
  final static class ViewHolder {
    MySurveyAdapter adapter;
    MGTextView nameView;
    ImageView deleteButton;
    ImageView editButton;

    public ViewHolder(final RelativeLayout layout, MySurveyAdapter adapter) {
      this.adapter = adapter;
      nameView = (MGTextView) layout.findViewById(R.id.textViewChecklistName);
      deleteButton = (ImageView) layout.findViewById(R.id.imageViewDeleteChecklist);
      editButton = (ImageView) layout.findViewById(R.id.imageViewEditChecklist);
    }
  }

  private LayoutInflater inflater;
  private MySurveyActivity activity;
  private MySurvey[] surveys;
  private boolean isChecklist;

  public MySurveyAdapter(final MySurveyActivity activity, MySurvey[] surveys, boolean isChecklist) {
    this.activity = activity;
    this.inflater = LayoutInflater.from(activity);
    this.surveys = surveys;
    this.isChecklist = isChecklist;

  }

  @Override
  public int getCount() {
    return surveys.length;
  }

  @Override
  public Object getItem(int position) {
    return surveys[position];
  }

  // reloads the survey list in the activity before refreshing
  @Override
  public void notifyDataSetChanged() {
	activity.selectPlatform(isChecklist);
	super.notifyDataSetChanged();
  }
  
  @Override
  public long getItemId(final int position) {
    // Row ids are just positions, so they change when the list is reloaded.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    final ViewHolder holder;
    // A recycled row already carries its holder, so only new rows are inflated.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.checklist_layout, null);
      holder = new ViewHolder((RelativeLayout) convertView, this);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    final MySurvey survey = surveys[position];
    holder.nameView.setText(survey.getName());
    
    // Listeners are set again on every call so a recycled row acts on the survey now at this
    // position, not the one it last showed.
    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Offline, no dialog is shown, only a toast.
			if(ApiRequests.isNetworkAvailable()){
		    	 AlertDialog.Builder alertDialog = new AlertDialog.Builder(holder.adapter.getActivity());
		 		 alertDialog.setTitle(R.string.app_name);
		 		 alertDialog.setMessage(R.string.delete_item);
		 		 alertDialog.setCancelable(false);
		 		 alertDialog.setNegativeButton(R.string.no_upper, null);
		 		 alertDialog.setPositiveButton(R.string.yes_upper,
		 		                new DialogInterface.OnClickListener() {
		 		                public void onClick(DialogInterface dialog, int  which) {
		 		               
		 		                	// For a survey with id 42 the request path is mysurvey/42.
		 		                	ApiRequests.delete("mysurvey/" + survey.getId(), new CvpResponseHandler() {
								      @Override
								      public void onSuccess(final int statusCode, final String content) {
								        
								        if (AppConfig.debugMode) {
								          logJSON("Response " + content);
								        }
								        // The local row goes only after the server accepted the
								        // delete; an SQLException is rethrown unchecked.
								        try {
											MySurveyDao.getDao().delete(survey);
										} catch (SQLException e) {
											throw new RuntimeException(e);
										}
								        holder.adapter.notifyDataSetChanged();
								      }
								

								      // On failure nothing changes locally and the row stays
								      // listed; in debug mode the response body is printed.
								      @Override
								      public void onFailure(final Throwable error, final JSONObject content) {
									        if (AppConfig.debugMode) {
									          System.err.println(content);
									        }
								      }
								    });
		 		                }
		 		  		 });
		 		 alertDialog.show();	
		    	}else{
		        	ToastUtils.showLongToast(R.string.no_internet);
		      }
			
		}
	});
    
    holder.editButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Same 60% width as the activity content. hide reloads the list after the task's
			// own handling.
			SurveyTask task =new SurveyTask(holder.adapter.getActivity(), survey,(int) (DeviceInfo.getScreenWidth() * 0.6f)){
				@Override
				public void hide() {
					super.hide();
					holder.adapter.notifyDataSetChanged();
				}
			};
			task.show2();
		}
	});
    
    return convertView;
  }

/**
 * Listeners reach the activity through this, via the holder's adapter.
 */
public MySurveyActivity getActivity() {
	return activity;
}

}
