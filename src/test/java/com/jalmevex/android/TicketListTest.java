/*
 * Tests the ticket list screen, reached from a project row. They check the query it sends, the
 * three spinners that narrow the loaded list, the actions on each row, and the checkbox that
 * reloads the list with closed tickets included. Every filter change goes through select, which
 * calls idle so the adapter is up to date before its count is read. shown returns the first
 * remaining ticket, so each filter is judged by its count and the first ticket left.
 */
package com.jalmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmevex.android.handler.MainActivity;
import com.jalmevex.android.handler.ProjectListActivity;
import com.jalmevex.android.handler.TicketActivity;
import com.jalmevex.android.handler.TicketListActivity;
import com.jalmevex.android.handler.TimeentryCreateActivity;
import com.jalmevex.android.ta.beans.Issue;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class TicketListTest extends AppTest {

	@Test
	public void projectListButtonShowsOpenTicketsFiltersThemAndOpensRows() {
		MainActivity main = startApp();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.projects));
		ProjectListActivity projects = start(ProjectListActivity.class, shadowOf(main).getNextStartedActivity());
		shadowOf(projects.getListView()).populateItems();
		projects.getListView().getChildAt(0).findViewById(R.id.ticketlistbutton).performClick();
		Intent intent = shadowOf(projects).getNextStartedActivity();
		// The intent carries the numeric project id 1, while the query below uses the project's
		// identifier "demo".
		assertEquals(1, intent.getIntExtra("projectId", 0));
		TicketListActivity list = start(TicketListActivity.class, intent);

		String query = server.last("GET /issues.xml").query;
		// Without status_id in the query, the first load asks only for the server's default set of
		// tickets.
		assertTrue(query, query.contains("project_id=demo") && !query.contains("status_id"));
		ListView tickets = list.findViewById(R.id.ticketlist);
		assertEquals(2, tickets.getAdapter().getCount());

		// Status position 1 leaves only the ticket whose status is "New".
		select(list, R.id.ticketstatusfilter, 1);
		assertEquals(1, tickets.getAdapter().getCount());
		assertEquals("New", shown(tickets).getStatusName());
		// Each filter is set back to position 0 before the next one is tried, so their effects
		// never combine.
		select(list, R.id.ticketstatusfilter, 0);
		select(list, R.id.ticketassigneefilter, 1);
		assertEquals(1, tickets.getAdapter().getCount());
		assertEquals(1, (int) shown(tickets).getId());
		select(list, R.id.ticketassigneefilter, 0);
		select(list, R.id.ticketpriorityfilter, 1);
		assertEquals("Normal", shown(tickets).getPriorityText());

		// Rows exist only after populateItems, and row 0 is the first ticket left after the
		// priority filter, #2.
		shadowOf(tickets).populateItems();
		View row = tickets.getChildAt(0);
		assertEquals("#2", ((TextView) row.findViewById(R.id.ticketid)).getText().toString());
		// The row's text, time and comment controls each work on that row's ticket, id 2.
		row.findViewById(R.id.ticketinformationtext).performClick();
		intent = shadowOf(list).getNextStartedActivity();
		assertEquals(TicketActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("issueId", 0));
		row.findViewById(R.id.timeentrycreatebutton).performClick();
		intent = shadowOf(list).getNextStartedActivity();
		assertEquals(TimeentryCreateActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("issueId", 0));
		row.findViewById(R.id.commentcreatebutton).performClick();
		// The comment dialog is titled by its message "#<id> <subject>" and holds the same comment
		// field as the ticket screen.
		assertEquals("#2 Second", shadowOf(dialog()).getMessage().toString());
		assertNotNull(dialog().findViewById(R.id.issueComment));

		((CheckBox) list.findViewById(R.id.includeclosedtickets)).setChecked(true);
		idle();
		assertTrue(server.last("GET /issues.xml").query.contains("status_id=*"));
	}

	/**
	 * After a failed first load, the "include closed" box loads the list.
	 */
	@Test
	public void includeClosedLoadsTheListAfterAFailedFirstLoad() throws Exception {
		startApp();
		app.getProjects();
		// The first load gets a 500. The list file is put back afterwards, so only a later load
		// can succeed.
		server.on("GET /issues.xml", 500, "");
		TicketListActivity list = start(TicketListActivity.class, new Intent().putExtra("projectId", 1));
		server.onFile("GET /issues.xml", "issues.xml");

		((CheckBox) list.findViewById(R.id.includeclosedtickets)).setChecked(true);
		idle();
		// Both tickets are shown, which proves the checkbox loaded the list even though no list
		// had loaded before.
		assertEquals(2, ((ListView) list.findViewById(R.id.ticketlist)).getAdapter().getCount());
	}

	/**
	 * Changes a filter spinner, then waits for the list to refresh before the caller reads the
	 * adapter.
	 */
	private static void select(TicketListActivity _list, int _spinner, int _position) {
		((Spinner) _list.findViewById(_spinner)).setSelection(_position);
		idle();
	}

	/**
	 * Returns the adapter's first item, which is the first ticket still passing the filters.
	 */
	private static Issue shown(ListView _tickets) {
		return (Issue) _tickets.getAdapter().getItem(0);
	}
}
