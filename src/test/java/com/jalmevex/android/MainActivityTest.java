/*
 * Covers the first launch. The EULA dialog appears before any request reaches the fake server.
 * Accepting it stores a flag in the "eula" preferences and leads to the welcome text, the start of
 * RedmineService and a report broadcast. Refusing finishes the main activity and stores nothing.
 */
package com.jalmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.jalmevex.android.constants.RedmineGlobals;
import com.jalmevex.android.handler.MainActivity;
import com.jalmevex.android.service.RedmineService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

	@Test
	public void firstStartShowsTheEulaAndTheWelcomeAfterAccepting() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// idle runs the main looper so the dialog exists before the latest dialog is read.
		idle();
		ShadowAlertDialog eula = shadowOf(dialog());
		assertEquals(app.getString(R.string.eula_title), eula.getTitle().toString());
		// Nothing is asked of the server while the EULA is still pending.
		assertTrue(server.requests.isEmpty());

		click(AlertDialog.BUTTON_POSITIVE);

		assertTrue(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
		String welcome = ((TextView) main.findViewById(R.id.welcome)).getText().toString();
		assertTrue(welcome, welcome.contains("Redmine Admin") && welcome.contains("Test 1") && welcome.contains("v1.0"));
		assertEquals(RedmineService.class.getName(), shadowOf(app).getNextStartedService().getAction());
		// The report goes out as a broadcast, so any of the recorded broadcast intents may carry
		// the action.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> RedmineGlobals.ACTIVITY_SERVICE_REPORT.equals(i.getAction())));
	}

	@Test
	public void refusingTheEulaClosesTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		assertFalse(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
		assertTrue(server.requests.isEmpty());
	}
}
