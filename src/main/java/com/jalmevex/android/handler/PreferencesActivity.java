/*
 * Builds a preferences screen in code for one server instance at a time, chosen by the
 * "serverList" value (default "1"), and binds each per-server entry to a key carrying that
 * instance as a suffix. onCreate registers the activity with ActivityRegistry and as a listener on
 * the default shared preferences before building the screen, and onDestroy undoes both. Every
 * preference change rebuilds the whole screen and refreshes the sync icon, so switching servers
 * rebinds all per-server fields. The custom title bar is set up in onCreate, and onPostCreate
 * wires a click on it to the sync dialog.
 */
package com.jalmevex.android.handler;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalmevex.android.R;
import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.dialog.ActivitySyncDialog;
import com.jalmevex.android.misc.ActivityRegistry;
import com.jalmevex.android.misc.RedmineAppMenu;
import com.jalmevex.android.misc.RedmineExceptionHandler;
import com.jalmevex.android.util.Util;

/**
 * Activity to edit the user and server preferences.
 */
public class PreferencesActivity extends PreferenceActivity implements 
	OnSharedPreferenceChangeListener, RedmineActivityInterface {
	
	/**
	 * Shown as the list entry for any of the ten server slots that has no stored name yet.
	 */
	private static final String THREE_POINTS = "...";
	private ListPreference serverList;
	private CheckBoxPreference workOffline;
    private EditTextPreference serverName;
    private EditTextPreference redmineUrl;
    private EditTextPreference apiAccessKey;
    private CheckBoxPreference useHttpAuthentication;
    private EditTextPreference httpAuthenticationUser;
    private EditTextPreference httpAuthenticationPassword;
    
    /**
     * Held from onCreate so that onDestroy unregisters the listener on the same preferences object
     * it was registered on.
     */
    private SharedPreferences prefs;
	
	@Override
    public void onCreate(Bundle icicle) {
		
        // Android accepts window features only before content is added, so this call comes ahead
        // of super.onCreate and the screen build.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		super.onCreate(icicle);
		
		ActivityRegistry.register(this);
		// Replaces the process-wide default handler for uncaught exceptions on every thread, not
		// only for this activity.
		Thread.setDefaultUncaughtExceptionHandler(new RedmineExceptionHandler(this));
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered before the screen is built, so edits made through the preferences below reach
		// onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		initPreferencesScreen();
		
		// Runs after initPreferencesScreen has set the content; the title layout supplies the
		// titletext view used next and the sync and titlelayout views used in onPostCreate.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		String title = getResources().getString(R.string.app_name) + " - " +
		getResources().getString(R.string.preferences);
		TextView titleView = findViewById(R.id.titletext);
		titleView.setText(title);
	}

	@Override
	public void onDestroy() {
		ActivityRegistry.unregister(this);
		// Mirrors the registration made in onCreate on the same prefs object.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void synchronize() {
		
		new ActivitySyncDialog(this);
	}
	
	@Override
	public void callbackSynchronize() {
		
		// not used.
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
	}
	
    private void initPreferencesScreen() {
    	
    	PreferenceScreen preferenceScreen = this.getPreferenceManager().createPreferenceScreen(this);
    	
    	// For example, with serverList "3" the fields bind to serverName_3, redmineUrl_3 and
    	// apiAccessKey_3, and the summary shows "3" until serverName_3 is set.
    	String serverInst = prefs.getString("serverList", "1");
    	String selectedServerName = prefs.getString("serverName_" + serverInst, serverInst);
    	PreferenceCategory usersettings = new PreferenceCategory(this);
    	usersettings.setTitle(R.string.usersettings);
    	usersettings.setKey("usersettings_" + serverInst);
    	preferenceScreen.addPreference(usersettings);
    	
    	workOffline = new CheckBoxPreference(this);
    	workOffline.setKey("workOffline");
    	workOffline.setTitle(R.string.workOffline);
    	workOffline.setSummary(R.string.workOffline);
    	usersettings.addPreference(workOffline);
    	
    	PreferenceCategory serverlistsettings = new PreferenceCategory(this);
    	serverlistsettings.setTitle(R.string.server);
    	serverlistsettings.setKey("server");
    	preferenceScreen.addPreference(serverlistsettings);
    	
    	serverList = new ListPreference(this);
    	// Selects the current instance in the list dialog; it is matched against the entry values
    	// "1" to "10" set below.
    	serverList.setValue(serverInst);
    	serverList.setKey("serverList");
    	serverList.setTitle(R.string.serverList);
    	serverList.setDialogTitle(R.string.serverList);
    	serverList.setSummary(getResources().getString(R.string.serverListSummary) + " " + selectedServerName);
    	
    	// Position i holds the name of instance i+1, so entries and entryValues must keep the same
    	// length and order.
    	CharSequence[] entries = { 
    			prefs.getString("serverName_1", THREE_POINTS),
    			prefs.getString("serverName_2", THREE_POINTS), 
    			prefs.getString("serverName_3", THREE_POINTS),
    			prefs.getString("serverName_4", THREE_POINTS),
    			prefs.getString("serverName_5", THREE_POINTS),
    			prefs.getString("serverName_6", THREE_POINTS),
    			prefs.getString("serverName_7", THREE_POINTS),
    			prefs.getString("serverName_8", THREE_POINTS),
    			prefs.getString("serverName_9", THREE_POINTS), 
    			prefs.getString("serverName_10", THREE_POINTS) };
    	
    	CharSequence[] entryValues = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
    	
    	serverList.setEntries(entries);
    	serverList.setEntryValues(entryValues);
    	serverlistsettings.addPreference(serverList);
    	
    	/**
    	 * Server Settings:
    	 */
    	
    	PreferenceCategory serversettings = new PreferenceCategory(this);
    	serversettings.setTitle(R.string.serversettings);
    	serversettings.setKey("serversettings_" + serverInst);
    	preferenceScreen.addPreference(serversettings);
    	
    	serverName = new EditTextPreference(this);
    	// The name, URL and key entries use an underscore before the instance number, matching the
    	// keys read at the top of this method and by MainActivity.
    	serverName.setKey("serverName_" + serverInst);
    	serverName.setTitle(R.string.serverName);
    	serverName.setDialogTitle(R.string.serverName);
    	serverName.setSummary(R.string.serverNameSummary);
    	serverName.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
    	serversettings.addPreference(serverName);
    	
    	redmineUrl = new EditTextPreference(this);
    	redmineUrl.setKey("redmineUrl_" + serverInst);
    	redmineUrl.setTitle(R.string.redmineUrl);
    	redmineUrl.setDialogTitle(R.string.redmineUrl);
    	redmineUrl.setSummary(R.string.redmineUrlSummary);
    	// Class and variation flags occupy separate bits, so adding them gives the same value as a
    	// bitwise OR.
    	redmineUrl.getEditText().setInputType(
    			InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_URI);
    	serversettings.addPreference(redmineUrl);
    	
    	apiAccessKey = new EditTextPreference(this);
    	apiAccessKey.setKey("apiAccessKey_" + serverInst);
    	apiAccessKey.setTitle(R.string.apiAccessKey);
    	apiAccessKey.setDialogTitle(R.string.apiAccessKey);
    	apiAccessKey.setSummary(R.string.apiAccessKeySummary);
    	// The key is entered as visible text rather than masked.
    	apiAccessKey.getEditText().setInputType(
    			InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    	serversettings.addPreference(apiAccessKey);
    	
    	useHttpAuthentication = new CheckBoxPreference(this);
    	// Unlike the entries above, these three keys append the instance with no underscore, for
    	// example useHttpAuthentication3.
    	useHttpAuthentication.setKey("useHttpAuthentication" + serverInst);
    	useHttpAuthentication.setTitle(R.string.use_http_authentication);
    	useHttpAuthentication.setSummary(R.string.use_http_authentication_summary);
    	serversettings.addPreference(useHttpAuthentication);
    	
    	httpAuthenticationUser = new EditTextPreference(this);
    	httpAuthenticationUser.setKey("httpAuthenticationUser" + serverInst);
    	httpAuthenticationUser.setTitle(R.string.http_authentication_user);
    	httpAuthenticationUser.setDialogTitle(R.string.http_authentication_user);
    	httpAuthenticationUser.setSummary(null);
    	httpAuthenticationUser.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
    	// Enablement is read once while building; because checking the box is itself a preference
    	// change that rebuilds the screen, the user and password fields follow it.
    	httpAuthenticationUser.setEnabled(useHttpAuthentication.isChecked());
    	serversettings.addPreference(httpAuthenticationUser);
    	
    	httpAuthenticationPassword = new EditTextPreference(this);
    	httpAuthenticationPassword.setKey("httpAuthenticationPassword" + serverInst);
    	httpAuthenticationPassword.setTitle(R.string.http_authentication_password);
    	httpAuthenticationPassword.setDialogTitle(R.string.http_authentication_password);
    	httpAuthenticationPassword.setSummary(null);
    	httpAuthenticationPassword.getEditText().setInputType(
    			InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	httpAuthenticationPassword.setEnabled(useHttpAuthentication.isChecked());
    	serversettings.addPreference(httpAuthenticationPassword);
    	
    	// Replaces any previously shown screen, which is how each rebuild takes effect.
    	setPreferenceScreen(preferenceScreen);
    }
	
	@Override
    public void onPostCreate(Bundle icicle) {
    	super.onPostCreate(icicle);
    	
    	// Placed here because the sync view belongs to the custom title, which is only in place
    	// after onCreate.
    	initSyncImage();
    	
    	TableLayout layout = findViewById(R.id.titlelayout);
		// Tapping anywhere in the title bar opens the sync dialog.
		layout.setOnClickListener(new View.OnClickListener() {
			
		    public void onClick(View view) {
		         
		    	synchronize();
		    }
		});
    	Util.makeToastStatusMessageForActivity(this);
    }
	
	@Override
	public void onConfigurationChanged(Configuration conf) {
	    
		super.onConfigurationChanged(conf);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		// hide/disable navigation for specific context.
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
		// This activity is always a PreferencesActivity, so the preferences item is always
		// disabled here.
		menu.findItem(R.id.preferences).setEnabled(!(this instanceof PreferencesActivity));
		menu.findItem(R.id.projects).setEnabled(true);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Menu handling is shared; this activity only passes itself and the selected item.
		return RedmineAppMenu.onOptionsItemSelected(this, item);
	}

	@Override
	public RedmineApplicationContext getContext() {
		
		// The application object must be a RedmineApplicationContext, otherwise this cast throws
		// ClassCastException.
		return (RedmineApplicationContext) getApplicationContext();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Any key triggers a full rebuild; after a serverList change the new instance is read and
		// all per-server fields move to its keys.
		initPreferencesScreen();
		initSyncImage();
	}
	
	@Override
	public void handleRedmineConnectException(Exception exception) {
		
		(new RedmineExceptionHandler(this)).handleRedmineConnectException(exception);
	}

	@Override
	public Activity getActivity() {
		
		return this;
	}

	@Override
	public void initSyncImage() {
		
		ImageView syncImage = findViewById(R.id.sync);
		// Offline mode shows the sync drawable; otherwise the synced drawable is shown.
		if (getContext().isOfflineMode()) {
			
			syncImage.setImageDrawable(getResources().getDrawable(R.drawable.sync));
			
		} else {
			
			syncImage.setImageDrawable(getResources().getDrawable(R.drawable.synced));
		}
	}
	
	@Override
	public boolean isNetrequired() {
		return false;
	}
}
