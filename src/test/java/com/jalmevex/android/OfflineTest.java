/*
 * Exercises offline mode. Data is first loaded online so the database holds it; then offline mode
 * is switched on through the preference or the application, and the same screens or calls must
 * return the stored values. Request counts taken before going offline prove that offline reads
 * never reach the network. The last test adds a second FakeRedmine as another server slot to show
 * that rows are kept per server.
 */
package com.jalmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmevex.android.handler.ProjectListActivity;
import com.jalmevex.android.handler.TicketActivity;
import com.jalmevex.android.ta.beans.News;
import com.jalmevex.android.ta.beans.Project;
import com.jalmevex.android.ta.beans.Tracker;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class OfflineTest extends AppTest {

	/**
	 * After an online load, "work offline" reads the database on every screen, shows the
	 * sync icon, asks before actions that need the server, and the title bar goes back online.
	 */
	@Test
	public void offlineScreensReadTheDatabase() {
		startApp();
		start(ProjectListActivity.class, new Intent());
		TicketActivity online = start(TicketActivity.class, new Intent().putExtra("issueId", 1));
		// Counted after the online loads. Any rise later means an offline screen went to the
		// server.
		int requests = server.requests.size();

		prefs().edit().putBoolean("workOffline", true).commit();
		ProjectListActivity projects = start(ProjectListActivity.class, new Intent());
		assertEquals(2, ((ListView) projects.findViewById(android.R.id.list)).getAdapter().getCount());
		TicketActivity ticket = start(TicketActivity.class, new Intent().putExtra("issueId", 1));
		assertEquals("First bug", text(ticket, R.id.ticket_subject_value));
		assertEquals("Redmine Admin", text(ticket, R.id.ticket_assignee_value));
		// Compared with the online screen rather than with a fixed text, so the check holds
		// however the hours are formatted.
		assertEquals(text(online, R.id.ticket_workedhours_value), text(ticket, R.id.ticket_workedhours_value));
		assertEquals(2, ((ViewGroup) ticket.findViewById(R.id.ticketattachments)).getChildCount());
		assertTrue(((TextView) ticket.findViewById(R.id.ticketjournals).findViewById(R.id.ticket_row_value)).getText().toString().contains("A comment"));
		// The sync drawable marks offline mode. After going back online it must become synced.
		assertEquals(R.drawable.sync, shadowOf(((ImageView) ticket.findViewById(R.id.sync)).getDrawable()).getCreatedFromResId());
		assertEquals(requests, server.requests.size());

		// an action that needs the server asks first; no keeps the app offline
		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.timeentry_create));
		// The negative answer must start no screen and leave the mode unchanged.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(ticket).getNextStartedActivity());
		assertTrue(app.isOfflineMode());

		// Clicking the title bar offers to go online. Accepting switches the mode and reloads,
		// which is why the request count grows.
		ticket.findViewById(R.id.titlelayout).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(app.isOfflineMode());
		assertEquals(R.drawable.synced, shadowOf(((ImageView) ticket.findViewById(R.id.sync)).getDrawable()).getCreatedFromResId());
		assertTrue(server.requests.size() > requests);
	}

	/**
	 * Offline, each project offers the trackers stored for it, not those of the others.
	 */
	@Test
	public void offlineProjectsKeepTheirOwnTrackers() throws Exception {
		// Project 2 ("sub") is answered with demo's file rewritten: id, name and identifier are
		// changed, and trackers 1 and 2 are replaced by tracker 3. The replaced strings must match
		// the file text exactly, or the route silently serves Demo's data.
		server.on("GET /projects/sub.xml", 200, FakeRedmine.file("project_demo.xml").replace("<id>1</id><name>Demo</name><identifier>demo</identifier>",
				"<id>2</id><name>Sub</name><identifier>sub</identifier>").replace("<tracker id=\"1\" name=\"Bug\"/><tracker id=\"2\" name=\"Feature\"/>", "<tracker id=\"3\" name=\"Support\"/>"));
		startApp();
		// These online calls fill the database with the list and each project's trackers before
		// going offline.
		app.getProjects();
		app.getProjectById(1);
		app.getProjectById(2);

		app.setOfflineMode(true);
		assertEquals(List.of(1, 2), app.getProjectById(1).getTrackers().stream().map(Tracker::getId).toList());
		assertEquals(List.of(3), app.getProjectById(2).getTrackers().stream().map(Tracker::getId).toList());
	}

	/**
	 * News of a project is fetched and stored, and read from the database offline.
	 */
	@Test
	public void newsIsStoredForOfflineUse() throws Exception {
		startApp();
		Project demo = app.getProjects().get(0);
		List<News> online = app.getNews(demo);
		assertEquals("Release 1", online.get(0).getTitle());

		app.setOfflineMode(true);
		List<News> offline = app.getNews(demo);
		assertEquals(1, offline.size());
		assertEquals("Release 1", offline.get(0).getTitle());
		// The stored news keeps its link to the project, so the offline copy still resolves the
		// project's name.
		assertEquals("Demo", offline.get(0).getProject().getName());
	}

	/**
	 * One database keeps each server's rows apart; switching the slot shows that server's.
	 */
	@Test
	public void eachServerKeepsItsOwnRows() throws Exception {
		// The second server answers the current user and a list built from projects.xml. In that
		// list Demo is renamed Other, project 2 is removed, and total_count is lowered to 1 to
		// match.
		FakeRedmine other = new FakeRedmine().onFile("GET /users/current.xml", "users_current.xml")
				.on("GET /projects.xml", 200, FakeRedmine.file("projects.xml").replace("Demo", "Other").replace("total_count=\"2\"", "total_count=\"1\"")
						.replaceAll("<project><id>2</id>.*</project>", ""));
		// finally stops the second server even when an assertion fails, freeing its port and
		// thread.
		try {
			startApp();
			assertEquals(2, app.getProjects().size());
			useServer("2", other.url(), FakeRedmine.KEY);
			assertEquals(1, app.getProjects().size());

			app.setOfflineMode(true);
			// Offline and still on slot 2, so the stored list is that server's single row.
			assertEquals("Other", app.getProjects().get(0).getName());
			// Switching back to slot 1 while offline reads slot 1's two rows from the same
			// database.
			app.switchServer("1");
			assertEquals(2, app.getProjects().size());
			assertEquals("Demo", app.getProjects().get(0).getName());
		} finally {
			other.stop();
		}
	}
}
