/*
 * Base class for Robolectric tests that talk to a local FakeRedmine. Before each test it makes
 * background tasks run at once, builds the server with its canned answers and points server slot 1
 * at it; after each test it stops the server. Subclasses drive screens through startApp or start
 * and read results with the dialog, click, toast and text helpers, which run the main looper so
 * that posted work has finished.
 */
package com.jalmevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.handler.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: a Redmine-shaped server answering with what Redmine 5 sent, the app's
 * preferences pointed at it as the preferences screen would, background tasks run in line.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected FakeRedmine server;
	protected RedmineApplicationContext app;

	@Before
	public void startServer() throws Exception {
		// AsyncTask background work runs straight away on the calling thread; the results it posts
		// to the main thread still wait for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The cast works because the test application is RedmineApplicationContext; tests reach
		// the client through it.
		app = (RedmineApplicationContext) RuntimeEnvironment.getApplication();
		// Each answer pairs a method and path with a file name; a test can add more with on or
		// onFile.
		server = new FakeRedmine()
				.onFile("GET /users/current.xml", "users_current.xml")
				.onFile("GET /users.xml", "users.xml")
				.onFile("GET /projects.xml", "projects.xml")
				.onFile("GET /projects/demo.xml", "project_demo.xml")
				.onFile("GET /trackers.xml", "trackers.xml")
				.onFile("GET /issue_statuses.xml", "issue_statuses.xml")
				.onFile("GET /issues.xml", "issues.xml")
				.onFile("GET /issues/1.xml", "issue_1.xml")
				.onFile("GET /time_entries.xml", "time_entries.xml")
				.onFile("GET /projects/demo/news.xml", "news.xml")
				.onFile("GET /attachments/1.xml", "attachment_1.xml");
		// Slot "1" becomes the selected server, with FakeRedmine.KEY as its API key.
		useServer("1", server.url(), FakeRedmine.KEY);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Fills a server slot as its preferences screen does, and selects it.
	 */
	protected void useServer(String _slot, String _url, String _key) {
		// Each key is a base name plus the slot, so slot 1 gives serverName_1, redmineUrl_1 and
		// apiAccessKey_1; commit writes at once, so the app reads the values within the same test.
		prefs().edit().putString("serverName_" + _slot, "Test " + _slot).commit();
		prefs().edit().putString("redmineUrl_" + _slot, _url).commit();
		prefs().edit().putString("apiAccessKey_" + _slot, _key).commit();
		// serverList holds the selected slot.
		prefs().edit().putString("serverList", _slot).commit();
	}

	/**
	 * Starts the app from its launcher intent and accepts the EULA, as a new user does.
	 */
	protected MainActivity startApp() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Lets the launch work and the EULA dialog appear before a button is pressed.
		idle();
		// Presses the positive button of the latest dialog, which after a fresh launch is the
		// EULA.
		click(AlertDialog.BUTTON_POSITIVE);
		return main;
	}

	protected <T extends Activity> T start(Class<T> _class, Intent _intent) {
		// setClass replaces any component already in the intent, so an intent built for another
		// screen still starts _class and keeps its extras.
		T activity = Robolectric.buildActivity(_class, _intent.setClass(app, _class)).setup().get();
		idle();
		return activity;
	}

	protected static void idle() {
		// Runs every message queued on the main looper, including those posted by tasks and
		// dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog dialog() {
		// Always returns the most recent dialog; earlier dialogs cannot be reached through this
		// helper.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void click(int _button) {
		// idle() after the click lets the work the listener posts finish before the test checks
		// anything.
		dialog().getButton(_button).performClick();
		idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity _activity, int _id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if no
		// view has that id.
		return ((TextView) _activity.findViewById(_id)).getText().toString();
	}
}
