package com.jalmevex.android.handler;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jalmevex.android.R;
import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.dialog.CloseDialog;
import com.jalmevex.android.misc.AsyncRedmineTask;
import com.jalmevex.android.misc.Eula;
import com.jalmevex.android.service.RedmineService;
import com.jalmevex.android.ta.beans.User;
import com.jalmevex.android.util.Formatter;

import java.util.Iterator;
import java.util.List;

/**
 * Main activity - shows the welcome screen for the selected server.
 */
public class MainActivity extends RedmineActivity {
	
	/**
	 * Stays unset if loading fails, so the welcome text may then be formatted with a null user.
	 */
	private User user;
	
	/**
     * Called when the activity is first created.
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		startRedmineService();
		callbackSynchronize();
	}
	
	@Override
	public void callbackSynchronize() {
		
		/**
		 * Check for EULA acceptance.
		 */
		SharedPreferences prefs = getSharedPreferences("eula", MODE_PRIVATE);
		
        // The welcome text is loaded only after the EULA flag is stored as accepted. Until then
        // only the EULA is shown.
        if (!prefs.getBoolean("eula.accepted", false)) {
			
            Eula.show(this);
            
        } else {
		
			new AsyncRedmineTask(this, AsyncRedmineTask.BarText.LOAD, AsyncRedmineTask.BarOps.NOT_CANCELABLE) {
				
				@Override
				protected Object doInBackground(Object... params) {
					
					try {
						
						// Runs off the UI thread. On failure the exception is recorded and user
						// keeps its previous value, which is null on the first load.
						user = getContext().getCurrentUser();
						
					} catch (Exception e) {
						
						setException(e);
					}
					
					return null;
				}
				
				@Override
				protected void onPostExecute() {
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					// With no stored selection, server instance "1" is used. An unnamed instance
					// shows its number: serverList "3" with no serverName_3 shows "3".
					String serverInst = prefs.getString("serverList", "1");
					String serverName = prefs.getString("serverName_" + serverInst, serverInst);	
					
					TextView welcomeView = findViewById(R.id.welcome);
		        	String welcome = String.format(getResources().getString(
		        			R.string.welcome), Formatter.format(user), serverName, RedmineApplicationContext.getVersion());
		        	welcomeView.setText(welcome);
				}
			}.execute();
        }
	}
	
	/**
	 * Starts the RedmineService unless the activity manager reports it as
	 * already running.
	 */
	private void startRedmineService() {
		
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so no size limit can hide the match.
		List<RunningServiceInfo> infos = am.getRunningServices(Integer.MAX_VALUE);
		Iterator<RunningServiceInfo> it = infos.iterator();
		while (it.hasNext()) {
			
			String name = it.next().service.getClassName();
			if (RedmineService.class.getName().equals(name)) {
				
				Log.i("", "RedmineService allready running!");
				return;
			}
		}
		
		Intent i = new Intent();
		i.setAction(RedmineService.class.getName());
		// the platform starts services only from explicit intents
		i.setPackage(getPackageName());
		startService(i);
		Log.i("", "new RedmineService triggered!");
	}
	
	/**
	 * Shows the close dialog when the back key is pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean retValue = false;
		
		switch (keyCode) {
		
			// Back never reaches super.onKeyDown. The close dialog is shown instead and false is
			// returned.
			case KeyEvent.KEYCODE_BACK:
				
				(new CloseDialog(this)).createDialog();
				break;
			default:
				retValue = super.onKeyDown(keyCode, event);
				break;
		}
		
		return retValue;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if ("workOffline".equals(key)) {
			
			initSyncImage();
			
		} else 
	    if (key.matches("^redmineUrl_[0-9]{1,2}$")
	    		|| key.matches("^apiAccessKey_[0-9]{1,2}$")
	    		|| key.matches("^serverList")) {
			
	    	// Reached for per-server URL and API key keys with one or two digits, which covers instances 1 to
	    	// 10, and for the server selection. The reload is skipped while the activity is
	    	// finishing. Listeners are called in no set order, so the context's reset is made sure of
	    	// first: it may not have run yet.
	    	if (!isFinishing()) {
	    		getContext().reset();
	    		callbackSynchronize();
	    	}
	    }
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		
		super.onPostCreate(savedInstanceState);
		// Reports to the service once the activity and its views have been created.
		getContext().reportStatusToService();
	}

	@Override
	public boolean isNetrequired() {
		
		return false;
	}
}
