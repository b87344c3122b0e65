/*
 * Edits the server preferences on a running PreferencesActivity and checks what each change
 * resets. A new URL asks the server for the current user again and finishes the project list,
 * while the main screen stays. A new key switches to another, empty database instance that the
 * fake server refuses. A new slot switches to the second server's instance and user.
 */
package com.jalmevex.android;

import static com.jalmevex.android.ProjectsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.handler.MainActivity;
import com.jalmevex.android.handler.PreferencesActivity;
import com.jalmevex.android.handler.ProjectListActivity;
import com.jalmevex.android.ta.AuthenticationException;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class PreferencesTest extends AppTest {

	@Test
	public void editingOrSwitchingTheServerResetsItsDataAndClosesOtherScreens() throws Exception {
		FakeRedmine other = new FakeRedmine().onFile("GET /users/current.xml", "users_current.xml");
		try {
			useServer("2", other.url(), FakeRedmine.KEY);
			useServer("1", server.url(), FakeRedmine.KEY);
			MainActivity main = startApp();
			main.onOptionsItemSelected(new RoboMenuItem(R.id.projects));
			ProjectListActivity list = start(ProjectListActivity.class, next(main, ProjectListActivity.class));
			main.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
			PreferencesActivity screen = start(PreferencesActivity.class, next(main, PreferencesActivity.class));
			// Both projects are stored after the list load, so the empty result later proves a
			// reset.
			assertEquals(2, app.getDatabaseManager().getProjects().size());

			// URL: the user is asked for again, other screens close
			((EditTextPreference) screen.findPreference("redmineUrl_1")).setText(server.url() + "/");
			idle();
			// One user request comes from the start and one from the edit; the trailing slash is
			// what makes the URL a change.
			assertEquals(2, server.requests.stream().filter(r -> r.path.equals("/users/current.xml")).count());
			assertTrue(list.isFinishing());
			assertFalse(main.isFinishing());

			// key: another database instance, asked with the new key
			((EditTextPreference) screen.findPreference("apiAccessKey_1")).setText("OTHER");
			idle();
			assertTrue(RedmineApplicationContext.getRedmineInstanceForDataBase().endsWith("-OTHER"));
			assertTrue(app.getDatabaseManager().getProjects().isEmpty());
			// FakeRedmine answers 401 to any key but KEY, and the app reports this as
			// AuthenticationException.
			assertThrows(AuthenticationException.class, app::getCurrentUser);

			// slot: the other server's instance and user
			((ListPreference) screen.findPreference("serverList")).setValue("2");
			idle();
			assertEquals(other.url().replaceAll("[^a-zA-Z0-9]", "") + "-KEY", RedmineApplicationContext.getRedmineInstanceForDataBase());
			assertNotNull(other.last("GET /users/current.xml"));
			assertNotNull(screen.findPreference("redmineUrl_2"));
		} finally {
			other.stop();
		}
	}
}
