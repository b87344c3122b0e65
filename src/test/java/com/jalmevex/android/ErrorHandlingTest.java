/*
 * Checks how a failed project-list load becomes dialogs and follow-up screens, and that an
 * exception on a background thread reaches the user. Each test starts the app against the fake
 * server and re-registers the projects route with a failing status. It then presses dialog buttons
 * and follows the next started activity. Counts of server.requests show whether a step went back
 * to the network.
 */
package com.jalmevex.android;

import static com.jalmevex.android.ProjectsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jalmevex.android.handler.MainActivity;
import com.jalmevex.android.handler.PreferencesActivity;
import com.jalmevex.android.handler.ProjectListActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ErrorHandlingTest extends AppTest {

	@Test
	public void failingLoadWithoutNetworkOffersOfflineMode() {
		MainActivity main = startApp();
		// A null active network together with a 500 makes the app treat the failure as lost
		// connectivity rather than as a server error.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		server.on("GET /projects.xml", 500, "");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.projects));
		ProjectListActivity list = start(ProjectListActivity.class, next(main, ProjectListActivity.class));
		// Counted after the failed load, so the assertion below proves that accepting offline mode
		// sent no further request.
		int requests = server.requests.size();

		assertEquals(app.getString(R.string.no_net_title), shadowOf(dialog()).getTitle().toString());
		click(AlertDialog.BUTTON_POSITIVE);

		assertTrue(app.isOfflineMode());
		assertFalse(list.isFinishing());
		assertEquals(requests, server.requests.size());
	}

	@Test
	public void badSettingsNotFoundAndOtherErrorsEachLeadWhereTheyShould() {
		MainActivity main = startApp();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.projects));
		Intent projects = next(main, ProjectListActivity.class);

		// not found: alert, then back to the main screen
		server.on("GET /projects.xml", 404, "");
		// Each start gets its own copy of the projects intent, so the three cases below never
		// share one Intent instance.
		ProjectListActivity list = start(ProjectListActivity.class, new Intent(projects));
		assertEquals(app.getString(R.string.no_data_found_title), shadowOf(dialog()).getTitle().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		next(list, MainActivity.class);
		assertTrue(list.isFinishing());

		// anything else: alert, then the preferences without a message
		server.on("GET /projects.xml", 500, "");
		list = start(ProjectListActivity.class, new Intent(projects));
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(next(list, PreferencesActivity.class).hasExtra("statusMessage"));

		// URL without http(s), or no key: the preferences asking to confirm the credentials
		prefs().edit().putString("redmineUrl_1", server.url().replace("http://", "")).commit();
		idle();
		String confirm = app.getString(R.string.confirmCredentials);
		assertEquals(confirm, next(main, PreferencesActivity.class).getStringExtra("statusMessage"));
		// The URL is restored but the key is empty. Now the list, not main, opens the preferences,
		// and the preferences show the message as a toast once started.
		prefs().edit().putString("redmineUrl_1", server.url()).putString("apiAccessKey_1", "").commit();
		list = start(ProjectListActivity.class, new Intent(projects));
		start(PreferencesActivity.class, next(list, PreferencesActivity.class));
		assertEquals(confirm, toast());
	}

	@Test
	public void errorEscapingABackgroundThreadIsShownLikeAnyOther() throws Exception {
		startApp();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("Broken on a worker");
		});
		worker.start();
		// join waits until the exception has left the worker. idle then runs the main looper so
		// the resulting dialog is shown before the check.
		worker.join();
		idle();

		assertEquals("Broken on a worker", shadowOf(dialog()).getMessage().toString());
	}
}
