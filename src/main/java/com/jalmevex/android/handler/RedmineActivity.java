/*
 * Base for the app's non-list screens, sharing setup, title bar, menu and preference handling.
 * onCreate lifts StrictMode thread checks, registers the activity, installs a crash handler,
 * starts listening to the default shared preferences and requests a custom title. onPostCreate
 * fills that title, sets the sync icon and makes a tap on the title open the sync dialog.
 * onDestroy undoes the registration and the listener. Preference changes refresh the icon, consume
 * a pending "serverList" extra or close the screen.
 */
package com.jalmevex.android.handler;

import android.app.Activity;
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

public abstract class RedmineActivity extends Activity implements RedmineActivityInterface, SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// permitAll lets this thread do disk or network work without StrictMode reporting it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		ActivityRegistry.register(this);
		// This handler is process-wide, so the most recently created activity's handler is the one
		// in effect.
		Thread.setDefaultUncaughtExceptionHandler(new RedmineExceptionHandler(this));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Paired with the unregister call in onDestroy; without it the listener would keep
		// reacting after the screen is gone.
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Android requires window features to be requested before content is set, so subclasses
		// must set their layout after this super call.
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
		// This must come before initSyncImage and the title lookup, which search the window for
		// views after the custom title is installed.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		initSyncImage();
		TableLayout titleImage = findViewById(R.id.titlelayout);
		titleImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap anywhere on the title layout opens a new ActivitySyncDialog for this
				// screen.
				synchronize();
			}
		});
		Util.makeToastStatusMessageForActivity(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		// The ticket actions are visible only on TicketActivity, and ticket creation and the
		// ticket list only on ProjectActivity.
		menu.findItem(R.id.edit_ticket).setVisible(this instanceof TicketActivity);
		menu.findItem(R.id.comment_create).setVisible(this instanceof TicketActivity);
		menu.findItem(R.id.timeentry_create).setVisible(this instanceof TicketActivity);
		menu.findItem(R.id.add_attachment).setVisible(this instanceof TicketActivity);
		menu.findItem(R.id.add_picture).setVisible(this instanceof TicketActivity);
		menu.findItem(R.id.ticket_create).setVisible(this instanceof ProjectActivity);
		menu.findItem(R.id.ticketlist).setVisible(this instanceof ProjectActivity);
		// Main, user creation and project creation stay visible but are disabled on their own
		// activity type.
		menu.findItem(R.id.main).setEnabled(!(this instanceof MainActivity));
		menu.findItem(R.id.user_create).setEnabled(!(this instanceof UserCreateActivity));
		menu.findItem(R.id.project_create).setEnabled(!(this instanceof ProjectCreateActivity));
		menu.findItem(R.id.projects).setEnabled(true);
		menu.findItem(R.id.preferences).setEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu choice goes to the shared RedmineAppMenu handler with this activity.
		return RedmineAppMenu.onOptionsItemSelected(this, item);
	}

	@Override
	public RedmineApplicationContext getContext() {
		// The cast assumes the application object is a RedmineApplicationContext; any other
		// application class throws ClassCastException here.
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
		// The first matching branch wins. While the intent extras hold "serverList", the next key
		// other than "workOffline" (the switch to that server) only removes the extra.
		try {
			if ("workOffline".equals(key)) {
				initSyncImage();
			}else if(getIntent().getExtras() != null && getIntent().getExtras().keySet().contains("serverList")){
				getIntent().removeExtra("serverList");
			}else if (key.matches("^redmineUrl_[0-9]{1,2}$") || key.matches("^apiAccessKey_[0-9]{1,2}$") || key.matches("^serverList")) {
				if(!(this instanceof MainActivity)){
					finish();
				}
			} 
		} catch (Exception e) {
			// A null key skips the first branch, fails in key.matches with a NullPointerException,
			// and ends up only logged here.
			Log.e(e.getClass().getSimpleName(), e.getMessage(), e);
		}
	}

	@Override
	public void initSyncImage() {
		ImageView sync = findViewById(R.id.sync);
		// In offline mode the sync drawable is shown; otherwise the synced drawable is shown.
		if (getContext().isOfflineMode()) {
			sync.setImageDrawable(getResources().getDrawable(R.drawable.sync));
		} else {
			sync.setImageDrawable(getResources().getDrawable(R.drawable.synced));
		}
	}

}
