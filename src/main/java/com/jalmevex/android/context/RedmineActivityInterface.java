package com.jalmevex.android.context;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Interface for all redmine activities
 * 
 */
public interface RedmineActivityInterface {

	/**
	 * Method for synchronization
	 */
	void synchronize();

	/**
	 * Callback for synchronize()
	 */
	void callbackSynchronize();

	/**
	 * Returns the activity
	 * 
	 * @return
	 */
	Activity getActivity();

	/**
	 * Returns RedmineApplicationContext
	 * 
	 * @return
	 */
	RedmineApplicationContext getContext();

	/**
	 * Returns true if this activity requires a network connection
	 * 
	 * @return
	 */
	boolean isNetrequired();

	/**
	 * Initializes the sync image (icon in upper right corner)
	 */
	void initSyncImage();

	/**
	 * Called when activity is created
	 * 
	 * @param savedInstanceState
	 */
	void onCreate(Bundle savedInstanceState);

	/**
	 * Called when a new intent has been called
	 * 
	 * @param intent
	 */
	void onNewIntent(Intent intent);

	/**
	 * Called during post create
	 * 
	 * @param savedInstanceState
	 */
	void onPostCreate(Bundle savedInstanceState);

	/**
	 * Called to perform any exception handling in derived classes
	 * 
	 * @param e
	 */
	void handleRedmineConnectException(Exception e);

	/**
	 * Creates a menu for this context
	 * 
	 * @param menu
	 * @return
	 */
	boolean onCreateOptionsMenu(Menu menu);

	/**
	 * Called on selected menu option
	 * 
	 * @param item
	 * @return
	 */
	boolean onOptionsItemSelected(MenuItem item);

}
