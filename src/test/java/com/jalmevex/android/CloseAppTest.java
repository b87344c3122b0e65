/*
 * Tests closing the app: back on the main screen asks for confirmation and Yes finishes every open
 * screen, and screens already destroyed no longer sit in ActivityRegistry's static list.
 */
package com.jalmevex.android;

import static com.jalmevex.android.ProjectsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.jalmevex.android.handler.MainActivity;
import com.jalmevex.android.handler.PreferencesActivity;
import com.jalmevex.android.handler.ProjectListActivity;
import com.jalmevex.android.misc.ActivityRegistry;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class CloseAppTest extends AppTest {

	@Test
	public void backOnTheMainScreenAsksAndYesClosesEveryScreen() {
		MainActivity main = startApp();
		// Choosing the projects item makes the main screen start the list; next turns that into
		// the intent from which the list screen is built.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.projects));
		ProjectListActivity list = start(ProjectListActivity.class, next(main, ProjectListActivity.class));

		// Back goes to onKeyDown as a key event, which the test expects to show the close dialog
		// instead of finishing at once.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.close_redmine_title), shadowOf(dialog()).getTitle().toString());
		click(AlertDialog.BUTTON_POSITIVE);

		// Both screens must finish, including the list that was opened on top of the main screen.
		assertTrue(main.isFinishing());
		assertTrue(list.isFinishing());
	}

	/**
	 * A screen that is gone is let go, so closing the app holds only those still open.
	 */
	@Test
	public void destroyedScreensAreLetGo() throws Exception {
		startApp();
		// Built directly, not through startApp, since only their registration and destruction
		// matter here.
		ActivityController<ProjectListActivity> list = Robolectric.buildActivity(ProjectListActivity.class).setup();
		ActivityController<PreferencesActivity> preferences = Robolectric.buildActivity(PreferencesActivity.class).setup();
		list.pause().stop().destroy();
		preferences.pause().stop().destroy();

		// Reads the static field _activities by reflection; get(null) works because the field is
		// static, and renaming it makes this test fail with NoSuchFieldException.
		Field registered = ActivityRegistry.class.getDeclaredField("_activities");
		registered.setAccessible(true);
		List<?> activities = (List<?>) registered.get(null);
		// contains relies on each screen's equals; after destroy, neither screen may still be in
		// the list.
		assertFalse(activities.contains(list.get()));
		assertFalse(activities.contains(preferences.get()));
	}
}
