package com.jalmevex.android.context;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.jalmevex.android.constants.RedmineGlobals;
import com.jalmevex.android.constants.RedmineVersion;
import com.jalmevex.android.misc.ActivityRegistry;
import com.jalmevex.android.model.ActivityRedmine;
import com.jalmevex.android.model.Priority;
import com.jalmevex.android.model.Status;
import com.jalmevex.android.service.RedmineBroadcastReceiver;
import com.jalmevex.android.ta.AuthenticationException;
import com.jalmevex.android.ta.NotFoundException;
import com.jalmevex.android.ta.RedmineException;
import com.jalmevex.android.ta.RedmineManager;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.ta.beans.IssueAttachment;
import com.jalmevex.android.ta.beans.IssueStatus;
import com.jalmevex.android.ta.beans.News;
import com.jalmevex.android.ta.beans.Project;
import com.jalmevex.android.ta.beans.TimeEntry;
import com.jalmevex.android.ta.beans.Tracker;
import com.jalmevex.android.ta.beans.User;
import com.jalmevex.android.util.IssueComparator;
import com.jalmevex.android.util.NewsComparator;
import com.jalmevex.android.util.ProjectComparator;
import com.jalmevex.android.util.TimeentryComparator;
import com.jalmevex.android.util.UserComparator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Nearly all state is held in static fields, so it is shared by every activity and lasts as long
 * as the process. Preference changes to the server URL, API key or selected server clear the
 * cached data.
 */
public class RedmineApplicationContext extends Application implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static Context context;
	private static RedmineManager redmineManager;
	private RedmineDatabaseManager databaseManager;
	private static User user;
	/**
	 * Stays at the default until setRedmineVersion is called.
	 */
	private static RedmineVersion redmineVersion = RedmineGlobals.DEFAULT_REDMINE_VERSION;
	private static List<Status> statusList;
	private static List<Tracker> trackers;
	private static String version;
	private static ActivityRegistry activites;
	private static SharedPreferences preferences;
	/**
	 * List of monitored Projects (used for ProjectListFilter)
	 */
	private static ArrayList<Integer> monitoredProjectIds = new ArrayList<Integer>();

	/**
	 * Both flags are passed unchanged to the RedmineDatabaseManager constructor.
	 */
	private static final boolean resetDatabaseOnStart = false;

	private static final boolean useQueriesFromFile = true;

	private BroadcastReceiver broadcastReceiver;

	public void onCreate() {
		super.onCreate();

		activites = new ActivityRegistry();

		// Stored statically so getAppContext works from static code; it returns null until
		// onCreate has run.
		RedmineApplicationContext.context = getApplicationContext();

		// initializes preference-Manager
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Without this registration, switching servers would keep the cached manager and lists of
		// the old server.
		preferences.registerOnSharedPreferenceChangeListener(this);

		// initializes version
		try {
			// Gives "v" followed by the manifest versionName. If the lookup fails, version stays
			// null.
			version = "v" + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// own package is always installed
		}

		initBroadcastReceiver();
	}

	/**
	 * Returns current Version from manifest
	 * 
	 * @return
	 */
	public static String getVersion() {
		return version;
	}

	/**
	 * Returns true if the device is connected
	 * 
	 * @return
	 */
	public boolean isDeviceConnected() {
		// Treats "connecting" as connected. Returns false when there is no active network.
		ConnectivityManager conMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		if (netInfo != null) {
			return netInfo.isConnectedOrConnecting();
		}
		return false;
	}

	/**
	 * Returns true if the device is roaming
	 * 
	 * @return
	 */
	public boolean isRoaming() {
		ConnectivityManager conMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		if (netInfo != null) {
			return netInfo.isRoaming();
		}
		return false;
	}

	/**
	 * Resets redmine manager
	 */
	private void resetRedmineManager() {
		// reset redmineManager
		redmineManager = null;
	}

	/**
	 * Resets all data, redminemanager and lists
	 */
	public void reset() {
		// reset redmineManager
		resetRedmineManager();
		// set current database manager
		getDatabaseManager().setRedmineInstance(getRedmineInstanceForDataBase());
		// reset all lists
		user = null;		
		// Cleared so that getCurrentUser, getStatusList and getTrackers load again for the newly
		// selected server.
		statusList = null;
		trackers = null;

		// Cleared in place, so any caller still holding the list from getMonitoredProjectIds sees
		// it empty.
		monitoredProjectIds.clear();
	}

	/**
	 * Sends a broadcast to report service status
	 */
	public void reportStatusToService() {

		Intent intent = new Intent(RedmineGlobals.ACTIVITY_SERVICE_REPORT);
		// deliver only to receivers of this application
		intent.setPackage(getPackageName());
		// Redmine server url and api access key
		intent.putExtra(RedmineGlobals.REDMINE_URL, getRedmineUrl());
		// The API key goes out as an extra; setPackage above limits delivery to this application.
		intent.putExtra(RedmineGlobals.REDMINE_API_ACCESS_KEY, getApiAccessKey());
		intent.putExtra(RedmineGlobals.FIELDNAME_ACTIVATE_SERVICE, isServiceActivated());
		// broadcast intent
		sendBroadcast(intent);
	}

	public static Context getAppContext() {
		return RedmineApplicationContext.context;
	}

	/**
	 * Returns true if currently working in offline mode
	 * 
	 * @return
	 */
	public boolean isOfflineMode() {
		return getPreferences().getBoolean(RedmineGlobals.FIELDNAME_WORK_OFFLINE_KEY, false);
	}

	/**
	 * Returns true if service is activated
	 * 
	 * @return
	 */
	public static Boolean isServiceActivated() {
		// Static method that needs preferences from onCreate; calling it before then throws a
		// NullPointerException.
		return preferences.getBoolean(RedmineGlobals.FIELDNAME_ACTIVATE_SERVICE, false);
	}

	/**
	 * Sets offline mode for application
	 * 
	 * @param _offlineMode
	 *            true for offline mode
	 */
	public void setOfflineMode(boolean _offlineMode) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(RedmineGlobals.FIELDNAME_WORK_OFFLINE_KEY, _offlineMode);
		// commit writes synchronously and fires onSharedPreferenceChanged. This key matches none
		// of the reset patterns, so the caches are kept.
		editor.commit();
	}

	/**
	 * Sets the server id for current redmine
	 * 
	 * @param _serverListKey
	 */
	public void switchServer(String _serverListKey) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(RedmineGlobals.FIELDNAME_SERVER_LIST_KEY, _serverListKey);
		// Committing the server list key fires onSharedPreferenceChanged, which runs reset() and
		// reportStatusToService().
		editor.commit();
	}

	public static ActivityRegistry getActivites() {
		return activites;
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public static String getServerInstance() {
		// Defaults to "1" when no server has been chosen, so per-server keys resolve to names like
		// "redmineUrl_1".
		return preferences.getString(RedmineGlobals.FIELDNAME_SERVER_LIST_KEY, "1");
	}

	public static String getHttpAthenticationHeader() {
		// Returns "Basic " followed by base64 of "user:password" for the current server. For
		// example, "a:b" gives "Basic YTpi". NO_WRAP keeps the header on one line. When
		// authentication is off, only "Basic " is returned.
		String ret = "Basic ";
		if (isAuthenticationRequired()) {
			try {
				ret += Base64.encodeToString((RedmineApplicationContext.preferences.getString(RedmineGlobals.FIELDNAME_HTTP_AUTHENTICATION_USERNAME
						+ RedmineApplicationContext.getServerInstance(), "")
						+ ":" + RedmineApplicationContext.preferences.getString(RedmineGlobals.FIELDNAME_HTTP_AUTHENTICATION_PASSWORD
								+ RedmineApplicationContext.getServerInstance(), "")).getBytes("UTF-8"), Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {
				// On failure the value stays "Basic " with no credentials.
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static boolean isAuthenticationRequired() {
		return RedmineApplicationContext.preferences.getBoolean(RedmineGlobals.FIELDNAME_USE_HTTP_AUTHENTICATION
				+ RedmineApplicationContext.getServerInstance(), false);
	}

	public static String getRedmineUrl() {
		// Strips one trailing slash, so ".../redmine/" becomes ".../redmine". Returns an empty
		// string when no URL is stored for this server.
		return RedmineApplicationContext.preferences.getString(RedmineGlobals.FIELDNAME_PREFIX_REDMINE_URL_KEY
				+ RedmineApplicationContext.getServerInstance(), "").replaceFirst("/$", "");
	}

	public static String getRedmineInstanceForDataBase() {
		// Removes every non-alphanumeric character from the URL and appends the key, e.g. "a.b/c"
		// with key "k" gives "abc-k". reset() hands it to setRedmineInstance.
		return getRedmineUrl().replaceAll("[^a-zA-Z0-9]", "") + "-" + getApiAccessKey();
	}

	public static String getApiAccessKey() {
		return RedmineApplicationContext.preferences.getString(RedmineGlobals.FIELDNAME_PREFIX_API_ACCESS_KEY
				+ RedmineApplicationContext.getServerInstance(), "");
	}
	
	public static RedmineVersion getRedmineVersion() {
		return RedmineApplicationContext.redmineVersion;
	}
	
	public static void setRedmineVersion(RedmineVersion _redmineVersion) {
		RedmineApplicationContext.redmineVersion = _redmineVersion;
	}

	public RedmineManager getRedmineManager() {
		// Built lazily from the current URL and key; reset() nulls it so the next call targets the
		// new server.
		if (redmineManager == null) {
			redmineManager = new RedmineManager(getRedmineUrl(), getApiAccessKey());
		}
		return redmineManager;
	}

	public RedmineDatabaseManager getDatabaseManager() {
		// Created only once per instance. Later server switches go through setRedmineInstance in
		// reset() instead of creating a new manager.
		if (databaseManager == null) {
			databaseManager = new RedmineDatabaseManager(this, useQueriesFromFile, resetDatabaseOnStart, getRedmineInstanceForDataBase());
		}
		return databaseManager;
	}

	/**
	 * Gets current User, from webservice rest on default. Not named getUser(): the platform's
	 * ContextWrapper has a getUser() of its own.
	 * 
	 * @return
	 * @throws IOException
	 * @throws AuthenticationException
	 * @throws RedmineException
	 */
	public User getCurrentUser() throws IOException, AuthenticationException, RedmineException {
		// Only the online result is cached. The offline result is read from the database on every
		// call, so going online later still fetches from the server.
		if (user == null) {
			if (isOfflineMode()) {
				return getDatabaseManager().getCurrentUser();
			}
			user = getRedmineManager().getCurrentUser();
			// Saved so that offline mode can return the same user later.
			getDatabaseManager().saveCurrentUser(user);
		}
		return user;
	}

	/**
	 * Gets all users
	 * 
	 * @return
	 * @throws NotFoundException
	 * @throws RedmineException
	 * @throws AuthenticationException
	 * @throws IOException
	 */
	public List<User> getUsers() throws IOException, AuthenticationException, NotFoundException, RedmineException {
		// Only an AuthenticationException falls back to the stored users; other exceptions
		// propagate.
		List<User> users = new Vector<User>();
		if (isOfflineMode()) {
			users = getDatabaseManager().getUsers();
		} else {
			try {
				users = getRedmineManager().getUsers();
				getDatabaseManager().save(users, false);
			} catch (AuthenticationException e) {
				users = getDatabaseManager().getUsers();
			}
		}
		Collections.sort(users, new UserComparator());
		return users;
	}

	/**
	 * Gets Project for the given id
	 * 
	 * @param _id
	 * @return
	 * @throws IOException
	 * @throws AuthenticationException
	 * @throws NotFoundException
	 * @throws RedmineException
	 */
	public Project getProjectById(int _id) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		Project p;
		// Online lookup still needs the project in the local database, because the server is
		// queried by identifier, not by numeric id.
		if (isOfflineMode()) {
			// database
			p = getDatabaseManager().getProjectById(_id);
		} else {
			// get identifier for id then get project
			p = getRedmineManager().getProjectByKey(getDatabaseManager().getProjectById(_id).getIdentifier());
			getDatabaseManager().saveProject(p, true);
		}
		return p;
	}

	/**
	 * Returns all projects in a sorted list
	 * 
	 * @return
	 * @throws RedmineException
	 * @throws AuthenticationException
	 * @throws IOException
	 */
	public List<Project> getProjects() throws IOException, AuthenticationException, RedmineException {
		List<Project> projects = new Vector<Project>();
		if (isOfflineMode()) {
			projects = getDatabaseManager().getProjects();
		} else {
			projects = getRedmineManager().getProjects();
			getDatabaseManager().save(projects, false);
		}
		Collections.sort(projects, new ProjectComparator(projects));
		return projects;
	}

	/**
	 * Returns a list of trackers
	 * 
	 * @return
	 * @throws RedmineException
	 * @throws AuthenticationException
	 * @throws IOException
	 */
	public List<Tracker> getTrackers() throws IOException, AuthenticationException, RedmineException {
		// The server is asked only until a reset, while trackers is null. The result is always
		// read back from the database, and a NotFoundException leaves the stored trackers in use.
		if (!isOfflineMode() && trackers == null) {
			try {
				List<Tracker> trackerList = getRedmineManager().getTrackers();
				getDatabaseManager().save(trackerList, true);
			} catch (NotFoundException e) {
			}
		}
		trackers = getDatabaseManager().getTrackers();
		return trackers;
	}

	/**
	 * Gets all issues for the given projects or for all projects of user
	 * 
	 * @param _projects
	 * @return
	 * @throws NotFoundException
	 * @throws RedmineException
	 * @throws AuthenticationException
	 * @throws IOException
	 */
	public List<Issue> getIssues(boolean _includeClosedTickets, Project... _projects) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		List<Issue> issues = new Vector<Issue>();
		if (isOfflineMode()) {
			issues = getDatabaseManager().getIssues(_includeClosedTickets, _projects);
		} else {
			// With projects given, one request and one save per project. With none, all issues are
			// fetched using an empty filter map.
			if (_projects.length > 0) {
				for (Project p : _projects) {
					List<Issue> tempIssues = getRedmineManager().getIssues(p.getIdentifier(), null, _includeClosedTickets, RedmineManager.INCLUDE.journals, RedmineManager.INCLUDE.relations);
					getDatabaseManager().save(tempIssues, true, p);
					issues.addAll(tempIssues);
				}
			} else {
				issues = getRedmineManager().getIssues(new HashMap<String, String>());
				getDatabaseManager().save(issues, false);
			}
		}
		Collections.sort(issues, new IssueComparator());
		return issues;
	}

	/**
	 * Gets the issue for the given id
	 * 
	 * @param _id
	 * @return
	 * @throws IOException
	 * @throws AuthenticationException
	 * @throws NotFoundException
	 * @throws RedmineException
	 */
	public Issue getIssueById(Integer _id) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		Issue i;
		if (isOfflineMode()) {
			i = getDatabaseManager().getIssueById(_id);
		} else {
			i = getRedmineManager().getIssueById(_id, RedmineManager.INCLUDE.journals, RedmineManager.INCLUDE.relations, RedmineManager.INCLUDE.attachments);
			// The stored issue is removed first and then written again from the full server
			// response, including journals, relations and attachments.
			getDatabaseManager().deleteIssue(i);
			getDatabaseManager().saveIssue(i, true, i.getProject());
		}
		return i;
	}

	/**
	 * Returns the issue attachment of the given issue
	 * 
	 * @param _id
	 * @param _issue
	 * @return
	 * @throws IOException
	 * @throws AuthenticationException
	 * @throws NotFoundException
	 * @throws RedmineException
	 */
	public IssueAttachment getIssueAttachmentById(Integer _id, Issue _issue) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		IssueAttachment a;
		if (isOfflineMode()) {
			a = getDatabaseManager().getIssueAttachmentById(_id);
		} else {
			a = getRedmineManager().getIssueAttachmentById(_id);
			getDatabaseManager().saveIssueAttachment(a, true, _issue);
		}
		return a;
	}

	/**
	 * Gets list of time entries associated to the given issue
	 * 
	 * @param _issue
	 * @return
	 * @throws IOException
	 * @throws AuthenticationException
	 * @throws NotFoundException
	 * @throws RedmineException
	 */
	public List<TimeEntry> getTimeEntriesForIssueId(Issue _issue) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		List<TimeEntry> timeentries;
		if (isOfflineMode()) {
			timeentries = getDatabaseManager().getTimeEntries(null, _issue);
		} else {
			try {
				// On an AuthenticationException the stored time entries are used instead.
				timeentries = getRedmineManager().getTimeEntriesForIssue(_issue.getId());
				getDatabaseManager().save(timeentries, true, _issue);
			} catch (AuthenticationException e) {
				timeentries = getDatabaseManager().getTimeEntries(null, _issue);
			}
		}
		Collections.sort(timeentries, new TimeentryComparator());
		return timeentries;
	}

	/**
	 * Gets all activities
	 * 
	 * @return
	 * @throws IOException
	 * @throws AuthenticationException
	 * @throws NotFoundException
	 * @throws RedmineException
	 */
	public List<ActivityRedmine> getActivityList() throws IOException, AuthenticationException, NotFoundException, RedmineException {
		// Activities come only from locally stored time entries; nothing is fetched here.
		List<TimeEntry> tempTimeentries = getDatabaseManager().getTimeEntries(null);
		List<ActivityRedmine> activityList = new Vector<ActivityRedmine>();
		for (TimeEntry i : tempTimeentries) {
			ActivityRedmine tmpActivity = new ActivityRedmine(i.getActivityName(), i.getActivityId());
			// Skips null or negative activity ids. Duplicates are dropped through
			// ActivityRedmine.equals, with a linear search for each entry.
			if ((i.getActivityId() != null) && (i.getActivityId() > -1) && (!activityList.contains(tmpActivity))) {
				activityList.add(tmpActivity);
			}
		}
		return activityList;
	}

	/**
	 * Gets all priorities
	 * 
	 * @return
	 */
	public List<Priority> getPriorityList() {
		return getDatabaseManager().getPriorityList();
	}

	/**
	 * Returns a list of statuses
	 * 
	 * @return
	 * @throws RedmineException
	 * @throws AuthenticationException
	 * @throws IOException
	 */
	public List<Status> getStatusList() throws IOException, AuthenticationException, RedmineException {
		// Fetched only until a reset, like trackers. The local statusList shadows the static
		// field, which is then set from the database.
		if (!isOfflineMode() && statusList == null) {
			try {
				List<IssueStatus> statusList = getRedmineManager().getIssueStatusList();
				getDatabaseManager().save(statusList, false);
			} catch (NotFoundException e) {
			}
		}
		statusList = getDatabaseManager().getStatusList();
		return statusList;
	}

	/**
	 * Gets all NEWS from selected projects
	 * 
	 * @param _projects
	 * @return
	 * @throws NotFoundException
	 * @throws RedmineException
	 * @throws AuthenticationException
	 * @throws IOException
	 */
	public List<News> getNews(Project... _projects) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		List<News> news = new Vector<News>();
		// Every exception is swallowed, so none of the declared exceptions escape. The caller gets
		// the list as built so far, which may be empty, partial or unsorted.
		try {
			if (isOfflineMode()) {
				news = getDatabaseManager().getNews(_projects);
			} else {
				if (_projects.length > 0) {
					for (Project p : _projects) {
						List<News> tempNews = getRedmineManager().getNews(p.getIdentifier());
						getDatabaseManager().save(tempNews, true, p);
						news.addAll(tempNews);
					}
				} else {
					news = getRedmineManager().getNews(null);
					getDatabaseManager().save(news, false);
				}
			}
			Collections.sort(news, new NewsComparator());
		} catch (Exception e) {
		}
		return news;
	}

	/**
	 * Returns the stringressource for the given key
	 * 
	 * @param _key
	 * @return
	 */
	public String getStringRessouceByKey(String _key) {
		// getIdentifier returns 0 for an unknown name, and the key itself is then returned.
		Integer resId = getResources().getIdentifier(_key, "string", getPackageName());
		if (resId > 0) {
			return getResources().getString(resId);
		} else {
			return _key;
		}
	}

	/**
	 * matches() must match the whole key: a prefix plus one or two digits (e.g.
	 * "apiAccessKey_12"), or exactly "serverList". Changes to HTTP authentication settings do not
	 * trigger a reset.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences _sharedPreferences, String _key) {
		/*
		 * Preference key changed
		 */
		if (_key.matches("^" + RedmineGlobals.FIELDNAME_PREFIX_REDMINE_URL_KEY + "[0-9]{1,2}$") ||
			_key.matches("^" + RedmineGlobals.FIELDNAME_PREFIX_API_ACCESS_KEY + "[0-9]{1,2}$") ||
			_key.matches("^" + RedmineGlobals.FIELDNAME_SERVER_LIST_KEY)) {
			// reset 
			reset();
			// report new service status
			reportStatusToService();
		// preference service state changed
		} else if (RedmineGlobals.FIELDNAME_ACTIVATE_SERVICE.equals(_key)) {
			// report new service status
			reportStatusToService();
		}
	}

	public static ArrayList<Integer> getMonitoredProjectIds() {
		// Returns the live list, not a copy.
		return monitoredProjectIds;
	}

	private void initBroadcastReceiver() {
		
		broadcastReceiver = new RedmineBroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				Log.d("RedmineApplicationContext received broadcast: ", intent.getAction());
				
				// Only this action is expected, because of the filter registered below.
				if (intent.getAction().equals(RedmineGlobals.ACTIVITY_SERVICE_PROJECTLIST_UPDATED)) {
					// after this statement, the list is completely updated
					monitoredProjectIds = intent.getExtras().getIntegerArrayList(RedmineGlobals.PROJECT_IDS);
					// Writes only when the value differs: the commit fires
					// onSharedPreferenceChanged, which broadcasts the status again.
					if (RedmineApplicationContext.isServiceActivated() != intent.getExtras().getBoolean(RedmineGlobals.FIELDNAME_ACTIVATE_SERVICE)) {
						// update preferences
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(RedmineGlobals.FIELDNAME_ACTIVATE_SERVICE, intent.getExtras().getBoolean(RedmineGlobals.FIELDNAME_ACTIVATE_SERVICE));
						editor.commit();
					}
				}
			}
		};

		IntentFilter intensFilter = new IntentFilter(RedmineGlobals.ACTIVITY_SERVICE_PROJECTLIST_UPDATED);

		registerReceiver(broadcastReceiver, intensFilter);
	}
	
	/* Important: Call super.finalize() last! */
	@Override
	public void finalize() throws Throwable {
		// The finally block makes super.finalize run even if unregisterReceiver throws.
		try {
			unregisterReceiver(this.broadcastReceiver);
		} finally {
			super.finalize();
		}
	}
}
