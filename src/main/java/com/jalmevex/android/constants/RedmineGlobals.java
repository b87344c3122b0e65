package com.jalmevex.android.constants;

import android.os.Environment;

import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.service.RedmineService;

import java.text.SimpleDateFormat;

public class RedmineGlobals {

	/**
	 * Keys for intent extras and saved values; sender and receiver must both use these constants,
	 * so changing a string here changes both sides together.
	 */
	public static final String REDMINE_URL = "redmineUrl";
	public static final String REDMINE_API_ACCESS_KEY = "apiAccessKey";
	public static final String PROJECT_ID = "projectId";
	public static final String PROJECT_IDS = "projectIds";
	public static final String REDMINE_INSTANCE_FOR_DATABASE = "redmineInstanceForDatabase";
	public static final String NEW_PROJECT_ID = "newProjectId";
	public static final String NEW_USER_ID = "newUserId";
	public static final String ISSUE_ID = "issueId";

	/**
	 * Default redmine version
	 */
	public static final RedmineVersion DEFAULT_REDMINE_VERSION = RedmineVersion.REDMINE_1_1;

	// Intent broadcast for project list updates
	public static final String ACTIVITY_SERVICE_ADD_PROJECT_ID = (RedmineService.class).getName() + ".addProjectId";
	/**
	 * Action names are built from the RedmineService class name, so moving or renaming that class
	 * changes every action string in this group.
	 */
	public static final String ACTIVITY_SERVICE_REMOVE_PROJECT_ID = (RedmineService.class).getName() + ".removeProjectId";
	// Intent broadcast to reset service
	public static final String ACTIVITY_SERVICE_RESET = (RedmineService.class).getName() + ".reset";
	// Intent broadcast to stop service
	public static final String ACTIVITY_SERVICE_STOP_SELF = (RedmineService.class).getName() + ".stopSelf";
	// Intent broadcast to report service status
	public static final String ACTIVITY_SERVICE_REPORT = (RedmineService.class).getName() + ".report";
	// Intent broadcast when the project list has been updated
	public static final String ACTIVITY_SERVICE_PROJECTLIST_UPDATED = (RedmineService.class).getName() + ".updated";
	// Intent broadcast extras
	public static final String STATUS_MESSAGE = "statusMessage";
	public static final String SHOW_CLOSED = "showClosed";

	// Preferences
	public static final String FIELDNAME_PREFIX_SERVER_NAME_KEY = "serverName_";
	/**
	 * Per-server preference keys are this prefix plus the server list key, e.g. "redmineUrl_" +
	 * "1" gives "redmineUrl_1". The change listener reacts only to one- or two-digit suffixes.
	 */
	public static final String FIELDNAME_PREFIX_API_ACCESS_KEY = "apiAccessKey_";
	public static final String FIELDNAME_PREFIX_REDMINE_URL_KEY = "redmineUrl_";
	public static final String FIELDNAME_WORK_OFFLINE_KEY = "workOffline";
	public static final String FIELDNAME_SERVER_LIST_KEY = "serverList";
	public static final String FIELDNAME_ACTIVATE_SERVICE = "activateService";
	public static final String FIELDNAME_REDMINE_VERSION_LIST_KEY = "usedRedmineVersion";
	public static final String FIELDNAME_USE_HTTP_AUTHENTICATION = "useHttpAuthentication";
	public static final String FIELDNAME_HTTP_AUTHENTICATION_USERNAME = "httpAuthenticationUser";
	public static final String FIELDNAME_HTTP_AUTHENTICATION_PASSWORD = "httpAuthenticationPassword";

	/**
	 * The value is the fully qualified class name of RedmineApplicationContext.
	 */
	public static final String CONTEXT = RedmineApplicationContext.class.getName();
	public static final int ADD_ATTACHMENT_INTENT = 1435;
	public static final int ADD_PICTURE_ATTACHMENT_INTENT = 2643;

	/**
	 * Timeouts are in milliseconds: 15000 ms is 15 s.
	 */
	public static final int CONNECTION_TIMEOUT_MILLISEC = 15000; /* =15s */
	public static final int WAIT_FOR_DATA_TIMEOUT_MILLISEC = 15000; /* =15s */
	/**
	 * Attachment transfers get 180000 ms (3 min), twelve times the 15 s limit for normal requests.
	 */
	public static final int ATTACHMENT_READ_TIMEOUT_MILLISEC = 180000; /* =180s */
	public static final int ATTACHMENT_WRITE_TIMEOUT_MILLISEC = 180000; /* =180s */
	public static final int SOCKET_TIMEOUT_MILLISEC = 15000; /* =15s */
	/**
	 * Number of further attempts for a failed HTTP request.
	 */
	public static final int HTTP_REQUEST_RETRY_COUNT = 2;

	/**
	 * Cron time interval for activity service in milliseconds
	 */
	public static final long ACTIVITY_SERVICE_CRON_INTERVAL = 1800000L; /* = 30 min */
	/**
	 * Folder in which attachments are saved
	 */
	public static final String ATTACHMENT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/redmine/";
	/**
	 * Uses underscores instead of colons in the time part, so the result can be used in a file
	 * name.
	 */
	public static final SimpleDateFormat FILE_PREFIX_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
	/**
	 * X reads the ISO 8601 zone of Atom's timestamps: Z for UTC, as Redmine writes them, or an
	 * offset such as +02:00.
	 */
	public static final SimpleDateFormat RSS_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
}
