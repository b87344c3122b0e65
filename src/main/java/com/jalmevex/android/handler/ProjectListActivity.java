package com.jalmevex.android.handler;

import android.os.Bundle;
import android.widget.TextView;

import com.jalmevex.android.R;
import com.jalmevex.android.adapter.ProjectArrayAdapter;
import com.jalmevex.android.misc.AsyncRedmineTask;
import com.jalmevex.android.misc.RedmineExceptionHandler;
import com.jalmevex.android.ta.beans.Project;

import java.util.List;
import java.util.Vector;

public class ProjectListActivity extends RedmineListActivity {

	private ProjectArrayAdapter projectArrayAdapter;
	/**
	 * The adapter keeps this same list instance, so reloads must change its contents in place
	 * rather than assign a new list.
	 */
	private List<Project> projects = new Vector<Project>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new RedmineExceptionHandler(this));
		this.projectArrayAdapter = new ProjectArrayAdapter(this, projects);
		this.setListAdapter(projectArrayAdapter);
		callbackSynchronize();
	}

	@Override
	public void callbackSynchronize() {
		new AsyncRedmineTask(this, AsyncRedmineTask.BarText.LOAD, AsyncRedmineTask.BarOps.CANCELABLE_FINSH_ACTIVITY) {

			@Override
			protected Object doInBackground(Object... params) {
				try {
					// Clearing first makes each sync replace the list instead of appending to it;
					// if the fetch throws, the list is left empty.
					projects.clear();
					projects.addAll(ProjectListActivity.this.getContext().getProjects());
				} catch (Exception e) {
					setException(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute() {
				// On failure the adapter is not notified and the title stays as onPostCreate set
				// it.
				if (!isException()) {
					String title = new StringBuilder().append(getResources().getString(R.string.app_name)).append(" - ").append(getResources().getString(R.string.projects)).toString();
					TextView titleTextView = (TextView) findViewById(R.id.titletext);
					titleTextView.setText(title);
					projectArrayAdapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		String title = new StringBuilder().append(getResources().getString(R.string.app_name)).append(" - ").append(getResources().getString(R.string.projects)).toString();
		TextView titleTextView = (TextView) findViewById(R.id.titletext);
		titleTextView.setText(title);
	}

	@Override
	public boolean isNetrequired() {
		return false;
	}
}
