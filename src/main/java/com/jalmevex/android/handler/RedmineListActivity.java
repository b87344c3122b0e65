/*
 * Base for the app's list screens, with the same lifecycle, title bar and preference wiring as
 * RedmineActivity but built on ListActivity. onCreate relaxes StrictMode, registers the activity,
 * installs a crash handler, listens to shared preferences and requests a custom title.
 * onPostCreate installs that title, sets the sync icon and opens the sync dialog on a tap. The
 * menu hides every ticket and project action and disables Projects only on ProjectListActivity. A
 * server or key preference change closes any list screen.
 */
package com.jalmevex.android.handler;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.jalmevex.android.R;
import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.dialog.ActivitySyncDialog;
import com.jalmevex.android.misc.ActivityRegistry;
import com.jalmevex.android.misc.RedmineAppMenu;
import com.jalmevex.android.misc.RedmineExceptionHandler;
import com.jalmevex.android.util.Util;

public abstract class RedmineListActivity extends ListActivity implements RedmineActivityInterface, SharedPreferences.OnSharedPreferenceChangeListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// With every operation permitted, StrictMode reports nothing for work done on this thread.
		StrictMode.setThreadPolicy(policy);
		ActivityRegistry.register(this);
		// Subclasses may install their own handler after this; ProjectListActivity does.
		Thread.setDefaultUncaughtExceptionHandler(new RedmineExceptionHandler(this));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Removed again in onDestroy, so a destroyed list screen stops receiving preference
		// changes.
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Must run before any content is set; subclasses set theirs after calling this onCreate.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@Override
	public void onDestroy() {
		ActivityRegistry.unregister(this);
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void synchronize() {
		new ActivitySyncDialog(this);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// This must precede initSyncImage and the title lookup, which search for views once the
		// title layout is installed.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		initSyncImage();
		TableLayout titleImage = findViewById(R.id.titlelayout);
		titleImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				synchronize();
			}
		});
		Util.makeToastStatusMessageForActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		// None of the ticket or project actions apply to a list screen, so all of them are hidden.
		menu.findItem(R.id.edit_ticket).setVisible(false);
		menu.findItem(R.id.comment_create).setVisible(false);
		menu.findItem(R.id.timeentry_create).setVisible(false);
		menu.findItem(R.id.add_attachment).setVisible(false);
		menu.findItem(R.id.add_picture).setVisible(false);
		menu.findItem(R.id.ticket_create).setVisible(false);
		menu.findItem(R.id.ticketlist).setVisible(false);
		menu.findItem(R.id.main).setEnabled(true);
		menu.findItem(R.id.user_create).setEnabled(true);
		menu.findItem(R.id.project_create).setEnabled(true);
		// Projects is disabled only while the project list itself is showing; every other entry
		// stays enabled.
		menu.findItem(R.id.projects).setEnabled(!(this instanceof ProjectListActivity));
		menu.findItem(R.id.preferences).setEnabled(true);
		// Returning true tells Android to display the inflated menu.
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu handling is shared with RedmineActivity through RedmineAppMenu.
		return RedmineAppMenu.onOptionsItemSelected(this, item);
	}

	@Override
	public RedmineApplicationContext getContext() {
		// This only works when the application class is RedmineApplicationContext.
		return (RedmineApplicationContext) getApplicationContext();
	}

	@Override
	public void handleRedmineConnectException(Exception exception) {
		new RedmineExceptionHandler(this).handleRedmineConnectException(exception);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// The first matching branch wins; while the intent extras hold "serverList", the next key
		// change (the switch to that server) only removes the extra.
		try {
			if ("workOffline".equals(key)) {
				// Only the sync icon changes here; the list is not reloaded.
				initSyncImage();
			}else  if(getIntent().getExtras() != null && getIntent().getExtras().keySet().contains("serverList")){
				getIntent().removeExtra("serverList");
			}else if (key.matches("^redmineUrl_[0-9]{1,2}$") || key.matches("^apiAccessKey_[0-9]{1,2}$") || key.matches("^serverList")) {
				// Keys are redmineUrl_ or apiAccessKey_ plus one or two digits, or exactly "serverList". Here every
				// list screen closes, with no MainActivity exception.
				finish();
			} 
		} catch (Exception e) {
			// Any exception is logged and dropped; with a null key, for example, key.matches
			// throws and the screen stays open.
			Log.e(e.getClass().getSimpleName(), e.getMessage(), e);
		}
	}	

	@Override
	public void initSyncImage() {
		ImageView sync = findViewById(R.id.sync);
		// The icon follows the application context's offline flag: sync when offline, synced
		// otherwise.
		if (getContext().isOfflineMode()) {
			sync.setImageDrawable(getResources().getDrawable(R.drawable.sync));
		} else {
			sync.setImageDrawable(getResources().getDrawable(R.drawable.synced));
		}
	}

}
