/*
 * Shows the server's projects in a list screen. onCreate binds an adapter to the projects list and
 * starts a load through callbackSynchronize. The background task asks the application context for
 * the projects; on success onPostExecute copies them into that same list, writes the title and
 * notifies the adapter. onPostCreate also writes the title, so it shows before the load ends.
 */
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
	 * The adapter holds this same list, so it is only cleared and refilled in place; assigning a
	 * new list would leave the adapter showing the old one.
	 */
	private List<Project> projects = new Vector<Project>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default handler that the parent's onCreate just installed with another one
		// bound to this activity.
		Thread.setDefaultUncaughtExceptionHandler(new RedmineExceptionHandler(this));
		this.projectArrayAdapter = new ProjectArrayAdapter(this, projects);
		this.setListAdapter(projectArrayAdapter);
		callbackSynchronize();
	}

	@Override
	public void callbackSynchronize() {
		new AsyncRedmineTask(this, AsyncRedmineTask.BarText.LOAD, AsyncRedmineTask.BarOps.CANCELABLE_FINSH_ACTIVITY) {

			// Written on the worker thread and read only in onPostExecute; it stays null when
			// getProjects throws.
			private List<Project> loaded;

			@Override
			protected Object doInBackground(Object... params) {
				try {
					loaded = ProjectListActivity.this.getContext().getProjects();
				} catch (Exception e) {
					// The stored exception makes isException() true, which is what onPostExecute
					// checks before touching loaded.
					setException(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute() {
				// The adapter's list is replaced here, on the UI thread, together with the
				// notification. On failure the list, the adapter and the title stay as they were.
				if (!isException()) {
					projects.clear();
					projects.addAll(loaded);
					String title = getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.projects);
					TextView titleTextView = findViewById(R.id.titletext);
					titleTextView.setText(title);
					projectArrayAdapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// This comes after super.onPostCreate, which installs the custom title layout into the
		// window.
		String title = getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.projects);
		TextView titleTextView = findViewById(R.id.titletext);
		titleTextView.setText(title);
	}

	@Override
	public boolean isNetrequired() {
		return false;
	}
}
