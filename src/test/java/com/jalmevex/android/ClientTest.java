/*
 * Checks the Redmine client against FakeRedmine: the headers on its requests, how status codes
 * turn into exceptions, how dates and text survive conversion in both directions, and a version's
 * display name.
 */
package com.jalmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalmevex.android.constants.RedmineVersion;
import com.jalmevex.android.ta.AuthenticationException;
import com.jalmevex.android.ta.NotFoundException;
import com.jalmevex.android.ta.RedmineException;
import com.jalmevex.android.ta.RedmineManager;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.util.Formatter;

import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The rules of the Redmine client that every screen rests on.
 */
public class ClientTest extends AppTest {

	/**
	 * With HTTP authentication on, every request carries the Basic header of the selected
	 * server's user and password besides the API key; without it, none.
	 */
	@Test
	public void httpAuthenticationHeaderGoesWithEveryRequest() throws Exception {
		// startApp makes the first request, for the current user, while HTTP authentication is
		// still off.
		startApp();
		assertNull(server.last("GET /users/current.xml").header("Authorization"));

		// These preference keys end in the slot number with no underscore, unlike the server keys
		// that AppTest sets.
		prefs().edit().putBoolean("useHttpAuthentication1", true).putString("httpAuthenticationUser1", "jane")
				.putString("httpAuthenticationPassword1", "s3:cret").commit();
		// Clears earlier requests so that the loop below checks only requests made after the
		// switch.
		server.requests.clear();
		app.getProjects();
		app.getIssueById(1);

		// The password itself contains a colon, which Basic allows in the password part; the
		// header must encode "jane:s3:cret" unchanged.
		String basic = "Basic " + Base64.getEncoder().encodeToString("jane:s3:cret".getBytes());
		// Guards the loop: with no requests recorded, the loop would pass without checking
		// anything.
		assertTrue(server.requests.size() > 0);
		for (FakeRedmine.Request request : server.requests) {
			assertEquals(basic, request.header("Authorization"));
			assertEquals(FakeRedmine.KEY, request.header("X-Redmine-API-Key"));
		}
	}

	@Test
	public void statusCodesBecomeTheirExceptions() throws Exception {
		RedmineManager manager = app.getRedmineManager();
		// Extra answers are registered on top of AppTest's, each keyed by method and path.
		server.on("GET /issues/7.xml", 403, "").on("POST /issues.xml", 422,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><errors type=\"array\"><error>Subject cannot be blank</error><error>Tracker is invalid</error></errors>")
				.on("GET /issues/8.xml", 500, "");
		// A manager built with a wrong key; the test expects the refusal to arrive as
		// AuthenticationException.
		expect(AuthenticationException.class, () -> new RedmineManager(server.url(), "wrong").getCurrentUser());
		// A 403 maps to AuthenticationException, the same as a refused key.
		expect(AuthenticationException.class, () -> manager.getIssueById(7));
		// Issue 9 has no registered answer, and the test expects NotFoundException for it.
		expect(NotFoundException.class, () -> manager.getIssueById(9));
		RedmineException refused = expect(RedmineException.class, () -> manager.createIssue("demo", new Issue()));
		// The messages of the 422 body are joined with ", " in document order.
		assertEquals("Subject cannot be blank, Tracker is invalid", refused.getMessage());
		// A 500 gives a plain RedmineException; expect matches the exact class, so a subclass here
		// would fail the test.
		expect(RedmineException.class, () -> manager.getIssueById(8));
	}

	/**
	 * Timestamps are UTC instants, days are the device's days and go back as Redmine writes them;
	 * text is escaped in the XML sent.
	 */
	@Test
	public void datesAndTextSurviveTheWayThereAndBack() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone behind UTC shows that timestamps stay UTC instants while days follow the device's
		// zone; the finally block restores the old default.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			Issue issue = app.getRedmineManager().getIssueById(1);
			assertEquals(1797387908000L, issue.getCreatedOn().getTime());
			Calendar due = Calendar.getInstance();
			due.setTime(issue.getDueDate());
			// Day 20 at hour 0 means the due date was read as local midnight in New York and not
			// shifted from UTC.
			assertEquals(20, due.get(Calendar.DAY_OF_MONTH));
			assertEquals(0, due.get(Calendar.HOUR_OF_DAY));

			// A 204 with an empty body stands for a successful update.
			server.on("PUT /issues/1.xml", 204, "");
			issue.setSubject("Fix <b> & \"more\"");
			issue.setNotes("Done");
			app.getRedmineManager().updateIssue(issue);
			String sent = server.last("PUT /issues/1.xml").body;
			// <, > and & must be escaped, while the quotes stay as written.
			assertTrue(sent, sent.contains("<subject>Fix &lt;b&gt; &amp; \"more\"</subject>"));
			// The fields go out in this exact order with no whitespace between them, and the
			// unchanged due date is written back as a plain day.
			assertTrue(sent, sent.contains("<due_date>2026-12-20</due_date><done_ratio>30</done_ratio><estimated_hours>4.5</estimated_hours><notes>Done</notes>"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * A Redmine version to choose shows its own name.
	 */
	@Test
	public void redmineVersionShowsItsOwnName() {
		assertEquals("Redmine 2.0", Formatter.format(RedmineVersion.REDMINE_2_0));
	}

	/**
	 * Like Runnable, but allowed to throw checked exceptions, so lambdas can call the client's
	 * methods directly.
	 */
	private interface Call {
		void run() throws Exception;
	}

	private static <T extends Exception> T expect(Class<T> _class, Call _call) throws Exception {
		try {
			_call.run();
		} catch (Exception e) {
			// Matches the exact class only; a subclass or any other exception is rethrown and
			// fails the test with its own trace.
			if (e.getClass() == _class) {
				return _class.cast(e);
			}
			throw e;
		}
		// fail throws AssertionError, so the return below is never reached but is needed for the
		// method to compile.
		fail("expected " + _class.getSimpleName());
		return null;
	}
}
