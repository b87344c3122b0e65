/*
 * Collects a new project's details and creates it on the server. callbackSynchronize starts a
 * fresh Project and loads the existing projects and trackers in the background; once loaded,
 * initForm fills the parent spinner and wires the create button. On click the form is copied into
 * the shared project field and checked against the loaded projects and the identifier rules. The
 * project is then sent through the Redmine manager and stored locally, and ProjectListActivity is
 * opened with a status message.
 */
package com.jalmevex.android.handler;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevex.android.R;
import com.jalmevex.android.adapter.SimpleProjectArrayAdapter;
import com.jalmevex.android.misc.AsyncRedmineTask;
import com.jalmevex.android.ta.beans.Project;
import com.jalmevex.android.ta.beans.Tracker;
import com.jalmevex.android.util.Util;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity to create Projects.
 */
public class ProjectCreateActivity extends RedmineActivity {
	
	private Project project;
	/**
	 * Existing projects, used both to fill the parent spinner and to reject duplicate identifiers.
	 */
	private List<Project> projects;
	private List<Tracker> trackers;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.projectcreate);
        
        callbackSynchronize();
    }
	
	@Override
	public void callbackSynchronize() {
		
		// Each synchronize starts from a blank project, discarding any earlier form mapping.
		project = new Project();
		
		new AsyncRedmineTask(this, AsyncRedmineTask.BarText.LOAD, AsyncRedmineTask.BarOps.CANCELABLE_FINSH_ACTIVITY) {
			
			@Override
			protected Object doInBackground(Object... params) {
				
				try {
					
					projects = getContext().getProjects();
					trackers = getContext().getTrackers();
					
				} catch (Exception e) {
					
					setException(e);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute() {
				
				// Runs before the exception check, so a failed load still sets trackers from the
				// field's current value, which is null on the first run.
				project.setTrackers(trackers);
				
				if (!isException()) {
					
					String title = getResources().getString(R.string.projectcreate);
					TextView titleView = findViewById(R.id.titletext);
					titleView.setText(title);
		        	
					initForm();
				}
			}
		}.execute();
	}
	
	private void initForm() {
		
		/** Parent Project */
		Spinner parentProjectInput = findViewById(R.id.parent_project);
		List<Project> tmpList = new Vector<Project>();
		// The blank first entry lets the user pick no parent; its id is what mapFormToProject
		// passes to setParentId.
		tmpList.add( new Project() );
		tmpList.addAll( projects );
		SimpleProjectArrayAdapter parentProjectAdapter = new SimpleProjectArrayAdapter(ProjectCreateActivity.this, tmpList);
		parentProjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		parentProjectInput.setAdapter(parentProjectAdapter);

		
		Button button = findViewById(R.id.createProject);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				try {
					
					mapFormToProject();
					
					// Identifiers may only contain small letters (a-z),
					// numbers (0-9) and dashes (-).
					Pattern pat = Pattern.compile("[^a-z0-9-]");
					// find() reports any character outside a-z, 0-9 and dash: "my_proj" fails on
					// the underscore, while "my-proj-2" passes.
					Matcher inputRestrictionCheckIdentifier = pat.matcher(project.getIdentifier());
					
					boolean identifierExists = false;
					// The checks run in order: duplicate identifier, empty name, then identifier
					// length and characters; only the first failing check is reported.
					for (Project tmpProject : projects) {
						if( tmpProject.getIdentifier().equals( project.getIdentifier() ) ) {
							identifierExists = true;
							break;
						}
					}
					if (identifierExists) {
						
						Toast.makeText(ProjectCreateActivity.this, String.format(getResources().getString(
								R.string.identifier_exists), project.getIdentifier()), Toast.LENGTH_LONG).show();
						
						EditText projectIdentifierInput = findViewById(R.id.project_identifier);
						projectIdentifierInput.requestFocus();
						
					} else if (project.getName().isEmpty()) {

						Util.makeToastForMissingFieldEntries(ProjectCreateActivity.this, getResources().getString(R.string.project_name));
						
						EditText projectNameInput = findViewById(R.id.project_name);
						projectNameInput.requestFocus();
						
					} else if (project.getIdentifier().length() < 1 || project.getIdentifier().length() > 100 || inputRestrictionCheckIdentifier.find()) {
						
						Toast.makeText(ProjectCreateActivity.this, getResources().getString(
								R.string.identifier_essentials), Toast.LENGTH_LONG).show();
						
						EditText projectIdentifierInput = findViewById(R.id.project_identifier);
						projectIdentifierInput.requestFocus();
						
					} else {
						
						new AsyncRedmineTask(ProjectCreateActivity.this, AsyncRedmineTask.BarText.SAVE, AsyncRedmineTask.BarOps.NOT_CANCELABLE) {
							
							@Override
							protected Object doInBackground(Object... params) {
								
								try {
									
									// The returned project replaces the field, so the id in the
									// status message below is the one the server assigned.
									project = getContext().getRedmineManager().createProject(project);

									getContext().getDatabaseManager().saveProject(project, true);
									
								} catch (Exception e) {
									
									setException(e);
								}
								
								return null;
							}
							
							@Override
							protected void onPostExecute() {
								
								if (!isException()) {
									// The message carries the new project's name and id to
									// ProjectListActivity.
									Intent intent = new Intent(ProjectCreateActivity.this, ProjectListActivity.class);
									intent.putExtra("statusMessage", String.format(getResources().getString(
											R.string.project_has_been_created), project.getName(), String.valueOf(project.getId())));
		
									startActivity(intent);
								}
							}
						}.execute();
					}
					
				} catch (Exception e) {
					
					// Only failures raised while mapping and checking the form reach here; errors
					// in the save task go through setException instead.
					handleRedmineConnectException(e);
				}
			}
		});
	}
	
	private void mapFormToProject() {
		
		EditText projectNameInput = findViewById(R.id.project_name);
		String projectName = projectNameInput.getText().toString().trim();
		project.setName(projectName.trim());
		
		EditText projectIdentifierInput = findViewById(R.id.project_identifier);
		String projectIdentifier = projectIdentifierInput.getText().toString().trim();
		project.setIdentifier(projectIdentifier.trim());
		
		EditText projectDescriptionInput = findViewById(R.id.project_description);
		String projectDescription = projectDescriptionInput.getText().toString().trim();
		project.setDescription(projectDescription.trim());
		
		EditText homepageInput = findViewById(R.id.homepage);
		String homepage = homepageInput.getText().toString().trim();
		// A blank homepage is not written, leaving the project's current homepage unchanged.
		if (!homepage.trim().isEmpty()) {
			
			project.setHomepage(homepage.trim());
		}
		
		Spinner parentProjectSpinner = findViewById(R.id.parent_project);
		// The cast relies on the spinner's adapter holding only Project items, including the blank
		// first entry.
		Integer parentProjectId = ((Project) parentProjectSpinner.getSelectedItem()).getId();
		project.setParentId(parentProjectId);
		
		// Trackers are taken from the local database at submit time, replacing those set after
		// loading.
		project.setTrackers(getContext().getDatabaseManager().getTrackers());
	}
	
	@Override
	public boolean isNetrequired() {
		
		// Unlike the other activities here, this one returns true.
		return true;
	}
}
