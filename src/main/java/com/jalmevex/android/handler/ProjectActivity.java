/*
 * Loads one project, named by the int extra "projectId", in the background and shows its name,
 * description, homepage and dates. The remote lookup through the application context is tried
 * first and the local database is the fallback; the title and fields are filled only when one of
 * them succeeds.
 */
package com.jalmevex.android.handler;

import android.os.Bundle;
import android.widget.TextView;

import com.jalmevex.android.R;
import com.jalmevex.android.misc.AsyncRedmineTask;
import com.jalmevex.android.ta.beans.Project;
import com.jalmevex.android.util.Formatter;

/**
 * Activity to display Projects.
 */
public class ProjectActivity extends RedmineActivity {
	
	private Project project;
	
	public Project getProject() {
		
		return project;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.project);
        
        callbackSynchronize();
    }
	
	@Override
	public void callbackSynchronize() {
		
		new AsyncRedmineTask(this, AsyncRedmineTask.BarText.LOAD, AsyncRedmineTask.BarOps.CANCELABLE_FINSH_ACTIVITY) {
			
			@Override
			protected Object doInBackground(Object... params) {
				
				try {
					
					// getExtras() returns null when the activity was started without extras; the
					// resulting exception lands in the catch, and the fallback then meets the same
					// case.
					project = getContext().getProjectById(
							getIntent().getExtras().getInt("projectId"));
					
				} catch (Exception e) {
					
					// fall back to the locally stored project
					try {
						
						project = getContext().getDatabaseManager().getProjectById(
								getIntent().getExtras().getInt("projectId"));
						
					} catch (Exception ee) {
						
						// Only the fallback's exception is reported; the first failure is dropped
						// once the fallback is tried.
						setException(ee);
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute() {
				
				// When both lookups fail, the title and fields keep their layout defaults.
				if (!isException()) {
					
					String title = getResources().getString(R.string.app_name) + " - " +
					getResources().getString(R.string.project) + " #" + project.getId() ;
					TextView titleView = findViewById(R.id.titletext);
					titleView.setText(title);
		        	
					mapProjectValuesToView();
				}
			}
		}.execute();
	}
	
	private void mapProjectValuesToView() {
		
		TextView projectNameView = findViewById(R.id.project_name_value);
		projectNameView.setText(project.getName());
		
		TextView projectDescriptionView = findViewById(R.id.project_description_value);
		projectDescriptionView.setText(project.getDescription());
		
		TextView homepageView = findViewById(R.id.homepage_value);
		homepageView.setText(project.getHomepage());
		
		TextView createdOnView = findViewById(R.id.project_createdon_value);
		createdOnView.setText(Formatter.formatDate(project.getCreatedOn()));
		
		TextView updatedOnView = findViewById(R.id.project_updatedon_value);
		updatedOnView.setText(Formatter.formatDate(project.getUpdatedOn()));
	}
	
	@Override
	public boolean isNetrequired() {
		
		return false;
	}
}
