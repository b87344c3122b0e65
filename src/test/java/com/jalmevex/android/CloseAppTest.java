package com.jalmevex.android;

import static com.jalmevex.android.ProjectsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.jalmevex.android.handler.MainActivity;
import com.jalmevex.android.handler.ProjectListActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class CloseAppTest extends AppTest {

	@Test
	public void backOnTheMainScreenAsksAndYesClosesEveryScreen() {
		MainActivity main = startApp();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.projects));
		ProjectListActivity list = start(ProjectListActivity.class, next(main, ProjectListActivity.class));

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.close_redmine_title), shadowOf(dialog()).getTitle().toString());
		click(AlertDialog.BUTTON_POSITIVE);

		assertTrue(main.isFinishing());
		assertTrue(list.isFinishing());
	}
}
