/*
 * Robolectric tests of the user-creation form against a stubbed server. Each test registers a
 * canned 201 reply for POST /users.xml, opens the form, fills its six fields through submit,
 * clicks create and reads the toast that results. The first test checks that each invalid entry is
 * refused with its own message and sends no request. It then checks that a valid entry sends the
 * expected XML, stores the user and returns to the main activity with a confirmation.
 */
package com.jalmevex.android;

import static com.jalmevex.android.ProjectsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.jalmevex.android.handler.MainActivity;
import com.jalmevex.android.handler.UserCreateActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class UserCreateTest extends AppTest {

	/**
	 * Redmine's answer to the POST of a user (201), as Redmine 5 sent it.
	 */
	private static final String CREATED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><user><id>5</id><login>jdoe</login>"
			+ "<admin>false</admin><firstname>John</firstname><lastname>Doe</lastname><mail>jdoe@example.net</mail>"
			+ "<created_on>2026-12-16T02:32:41Z</created_on><updated_on>2026-12-16T02:32:41Z</updated_on><last_login_on/>"
			+ "<passwd_changed_on>2026-12-16T02:32:41Z</passwd_changed_on><twofa_scheme/><api_key>KEY</api_key><status>1</status></user>";

	@Test
	public void createUserChecksTheFormThenCreatesAndStoresIt() {
		server.on("POST /users.xml", 201, CREATED);
		MainActivity main = startApp();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.user_create));
		// Starting from the intent the menu action produced exercises the real navigation path to
		// the form.
		UserCreateActivity form = start(UserCreateActivity.class, next(main, UserCreateActivity.class));

		// Each refused submission changes one field at a time and keeps the others valid, so every
		// message is attributable to that field.
		assertEquals(app.getString(R.string.user_name_allready_exists, "admin"), submit(form, "admin", "secret12", "secret12"));
		assertEquals(app.getString(R.string.fillinfields, app.getResources().getQuantityString(R.plurals.fields, 1),
				"'" + app.getString(R.string.firstname) + "'"), submit(form, "jdoe", "", "secret12", "secret12"));
		assertEquals(app.getString(R.string.password_essentials), submit(form, "jdoe", "abc", "abc"));
		assertEquals(app.getString(R.string.password_verification), submit(form, "jdoe", "secret12", "secret13"));
		// Null proves validation stopped all four attempts before any request reached the server.
		assertNull(server.last("POST /users.xml"));

		submit(form, "jdoe", "secret12", "secret12");

		String body = server.last("POST /users.xml").body;
		assertTrue(body, body.contains("<login>jdoe</login>") && body.contains("<firstname>John</firstname>")
				&& body.contains("<lastname>Doe</lastname>") && body.contains("<mail>jdoe@example.net</mail>")
				&& body.contains("<password>secret12</password>"));
		// Id 5 comes from the reply's id element, so this shows the stored user was built from the
		// server's answer.
		assertEquals("jdoe", app.getDatabaseManager().getUserById(5).getLogin());
		start(MainActivity.class, next(form, MainActivity.class));
		// The confirmation is only read after the main activity starts from the form's outgoing
		// intent.
		assertEquals(app.getString(R.string.user_has_been_created, "jdoe", "5"), toast());
	}

	@Test
	public void passwordWithSpacesAndSymbolsIsSentAsTyped() {
		server.on("POST /users.xml", 201, CREATED);
		startApp();
		// A bare intent opens the form directly, skipping the menu.
		UserCreateActivity form = start(UserCreateActivity.class, new Intent());

		submit(form, "jdoe", "pa ss!1", "pa ss!1");
		assertTrue(server.last("POST /users.xml").body.contains("<password>pa ss!1</password>"));
	}

	private static String submit(UserCreateActivity _form, String _login, String _password, String _verify) {
		return submit(_form, _login, "John", _password, _verify);
	}

	/**
	 * The ids and values arrays are parallel, so their order must match.
	 */
	private static String submit(UserCreateActivity _form, String _login, String _firstname, String _password, String _verify) {
		int[] ids = { R.id.loginname, R.id.firstname, R.id.lastname, R.id.email, R.id.password, R.id.password_verify };
		String[] values = { _login, _firstname, "Doe", "jdoe@example.net", _password, _verify };
		for (int i = 0; i < ids.length; i++) {
			((EditText) _form.findViewById(ids[i])).setText(values[i]);
		}
		_form.findViewById(R.id.createUser).performClick();
		// Queued work runs first, so the toast read is the one the click produced.
		idle();
		return toast();
	}
}
