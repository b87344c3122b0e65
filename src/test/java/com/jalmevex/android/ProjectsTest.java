/*
 * Drives the project screens against the fake server: the paged, hierarchical project list, a
 * project's details with their stored fallback, and the create form's checks and POST. Screens are
 * opened as a user opens them, by menu items and clicks. Each started activity is taken with next
 * and then started in turn. server.last shows whether the form's validation let a POST go out.
 */
package com.jalmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmevex.android.handler.MainActivity;
import com.jalmevex.android.handler.ProjectActivity;
import com.jalmevex.android.handler.ProjectCreateActivity;
import com.jalmevex.android.handler.ProjectListActivity;
import com.jalmevex.android.handler.TicketCreateActivity;
import com.jalmevex.android.handler.TicketListActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;

public class ProjectsTest extends AppTest {

	/**
	 * Redmine's answer to the POST of a project (201), as Redmine 5 sent it.
	 */
	private static final String CREATED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><project><id>3</id><name>New</name>"
			+ "<identifier>new-one</identifier><description/><homepage></homepage><parent id=\"1\" name=\"Demo\"/><status>1</status>"
			+ "<is_public>true</is_public><inherit_members>false</inherit_members><created_on>2026-12-16T02:32:32Z</created_on>"
			+ "<updated_on>2026-12-16T02:32:32Z</updated_on></project>";

	@Test
	public void projectListReadsEveryPageSortedByHierarchyAndItsRowsOpenTheirScreens() {
		// two pages of 40 projects in three levels, out of order as a server may send them: P3
		// under Sub, odd P5 to P39 each under the even one before it
		String xml = FakeRedmine.file("projects.xml");
		// Offset where Sub's element starts. The text from the first <project> up to here is
		// Demo's element.
		int sub = xml.indexOf("<project><id>2<");
		// The file's header up to the first project, now claiming 40 projects so the app must ask
		// for a second page.
		String head = xml.substring(0, xml.indexOf("<project>")).replace("total_count=\"2\"", "total_count=\"40\"");
		StringBuilder more = new StringBuilder();
		for (int i = 1; i <= 38; i++) {
			// 15 and 38 share no factor, so i * 15 % 38 takes every value from 0 to 37 once, and
			// the ids cover 3 to 40 in scrambled order. For example, i = 1 gives 18, i = 2 gives
			// 33 and i = 38 gives 3.
			int id = 3 + (i * 15) % 38;
			// P3 goes under Sub (2), and every other odd id goes under the even id before it, e.g.
			// P5 under P4. Even ids stay at the top level.
			String parent = id == 3 ? "2" : id % 2 == 1 ? String.valueOf(id - 1) : null;
			more.append("<project><id>" + id + "</id><name>P" + id + "</name><identifier>p" + id + "</identifier><description/>"
					+ (parent == null ? "" : "<parent id=\"" + parent + "\" name=\"x\"/>") + "</project>");
		}
		// The first page holds the 38 generated projects followed by Sub and the closing tag, 39
		// rows in all. So P3 arrives before its parent, and Demo does not arrive at all.
		server.on("GET /projects.xml?limit=100&offset=0", 200, head + more + xml.substring(sub));
		// The second page, at offset 39, holds only Demo. Route keys carry the exact query, so any
		// other limit or offset would miss both pages.
		server.on("GET /projects.xml?limit=100&offset=39", 200, head.replace("offset=\"0\"", "offset=\"39\"")
				+ xml.substring(xml.indexOf("<project>"), sub) + "</projects>");
		MainActivity main = startApp();

		main.onOptionsItemSelected(new RoboMenuItem(R.id.projects));
		ProjectListActivity list = start(ProjectListActivity.class, next(main, ProjectListActivity.class));

		assertEquals(40, app.getDatabaseManager().getProjects().size());
		ListView listView = list.getListView();
		// Indentation is 10 per level: Demo at 0, Sub at 10 and P3 at 20. After them, P4 to P40
		// alternate between the top level and one level down.
		String rows = "", expected = "Demo@0 Sub@10 P3@20 ";
		for (int i = 0; i < 40; i++) {
			TextView row = name(list.getListAdapter().getView(i, null, listView));
			rows += row.getText() + "@" + row.getPaddingLeft() + " ";
			// Row i + 3 is P(i + 4): even ids at 0, odd ids at 10. There are only 37 such rows, so
			// i from 37 to 39 adds nothing and the total is 40 rows.
			expected += i < 37 ? "P" + (i + 4) + "@" + (i % 2 == 0 ? 0 : 10) + " " : "";
		}
		assertEquals(expected, rows);
		View demo = list.getListAdapter().getView(0, null, listView);
		View subRow = list.getListAdapter().getView(1, null, listView);
		// The name opens the project. The row's two buttons open its ticket list and the
		// new-ticket form, each carrying Demo's id 1.
		name(subRow).performClick();
		assertEquals(2, next(list, ProjectActivity.class).getIntExtra("projectId", 0));
		demo.findViewById(R.id.ticketlistbutton).performClick();
		assertEquals(1, next(list, TicketListActivity.class).getIntExtra("projectId", 0));
		demo.findViewById(R.id.ticketcreatebutton).performClick();
		assertEquals(1, next(list, TicketCreateActivity.class).getIntExtra("projectId", 0));
	}

	/**
	 * A reload that fails leaves the rows shown and the adapter's list alike.
	 */
	@Test
	public void failingReloadLeavesTheProjectsShown() {
		startApp();
		ProjectListActivity list = start(ProjectListActivity.class, new Intent());
		server.on("GET /projects.xml", 500, "");

		list.findViewById(R.id.titlelayout).performClick();
		idle();
		// The ListView and the adapter must both still count 2, so the failed reload emptied
		// neither.
		assertEquals(2, list.getListView().getCount());
		assertEquals(2, list.getListAdapter().getCount());
	}

	@Test
	public void projectShowsItsDataOrTheStoredCopyAndItsMenuOpensTickets() {
		MainActivity main = startApp();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.projects));
		ProjectListActivity list = start(ProjectListActivity.class, next(main, ProjectListActivity.class));
		name(list.getListAdapter().getView(0, null, list.getListView())).performClick();
		Intent row = next(list, ProjectActivity.class);

		ProjectActivity project = start(ProjectActivity.class, row);
		// The expected date is formatted with the JVM's short date format and default time zone,
		// so the check holds under any locale the tests run in.
		String created = DateFormat.getDateInstance(DateFormat.SHORT).format(Date.from(Instant.parse("2026-12-16T02:25:07Z")));
		assertShows(project, "Demo", "Demo project", "http://example.org", created);

		// Demo's details now fail, so the screen must show the copy stored by the first load.
		server.on("GET /projects/demo.xml", 500, "");
		project = start(ProjectActivity.class, new Intent(row));
		assertShows(project, "Demo", "Demo project", "http://example.org", created);

		project.onOptionsItemSelected(new RoboMenuItem(R.id.ticketlist));
		assertEquals(1, next(project, TicketListActivity.class).getIntExtra("projectId", 0));
		project.onOptionsItemSelected(new RoboMenuItem(R.id.ticket_create));
		assertEquals(1, next(project, TicketCreateActivity.class).getIntExtra("projectId", 0));
	}

	@Test
	public void createProjectChecksTheFormThenCreatesAndStoresIt() {
		server.on("POST /projects.xml", 201, CREATED);
		MainActivity main = startApp();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.project_create));
		ProjectCreateActivity form = start(ProjectCreateActivity.class, next(main, ProjectCreateActivity.class));

		// The checks come in this order: an identifier already used by a stored project, an empty
		// name with the field count and quoted label, then the identifier format. None of them
		// sends a POST.
		assertEquals(app.getString(R.string.identifier_exists, "demo"), submit(form, "New", "demo"));
		assertEquals(app.getString(R.string.fillinfields, app.getResources().getQuantityString(R.plurals.fields, 1),
				"'" + app.getString(R.string.project_name) + "'"), submit(form, "", "new-one"));
		assertEquals(app.getString(R.string.identifier_essentials), submit(form, "New", "Bad Id"));
		assertNull(server.last("POST /projects.xml"));

		((Spinner) form.findViewById(R.id.parent_project)).setSelection(1);
		submit(form, "New", "new-one");

		String body = server.last("POST /projects.xml").body;
		assertTrue(body, body.contains("<name>New</name>") && body.contains("<identifier>new-one</identifier>")
				&& body.contains("<parent_id>1</parent_id>")
				&& body.contains("<tracker_ids type=\"array\"><tracker_id>1</tracker_id><tracker_id>2</tracker_id>"));
		// The project is stored under the id from the server's answer, 3, which the form never
		// had.
		assertEquals("new-one", app.getDatabaseManager().getProjectById(3).getIdentifier());
		// After creating, the form opens the list, which shows the name and the new id as a toast.
		Intent done = next(form, ProjectListActivity.class);
		start(ProjectListActivity.class, done);
		assertEquals(app.getString(R.string.project_has_been_created, "New", "3"), toast());
	}

	@Test
	public void identifierMustBeOneToHundredSmallLettersDigitsOrDashes() {
		server.on("POST /projects.xml", 201, CREATED);
		startApp();
		ProjectCreateActivity form = start(ProjectCreateActivity.class, new Intent());
		String essentials = app.getString(R.string.identifier_essentials);

		assertEquals(essentials, submit(form, "New", ""));
		// 101 characters is one too many; an empty identifier is rejected as well.
		assertEquals(essentials, submit(form, "New", "a".repeat(101)));
		assertNull(server.last("POST /projects.xml"));

		// 5 + 95 = 100 characters, the longest accepted length, mixing letters, digits and a dash.
		String longest = "new-1" + "a".repeat(95);
		submit(form, "New", longest);
		assertTrue(server.last("POST /projects.xml").body.contains("<identifier>" + longest + "</identifier>"));
	}

	/**
	 * Fills both fields, clicks create and runs the looper so the checks or the request finish. It
	 * returns the toast shown last.
	 */
	private static String submit(ProjectCreateActivity _form, String _name, String _identifier) {
		((EditText) _form.findViewById(R.id.project_name)).setText(_name);
		((EditText) _form.findViewById(R.id.project_identifier)).setText(_identifier);
		_form.findViewById(R.id.createProject).performClick();
		idle();
		return toast();
	}

	private static TextView name(View _row) {
		return (TextView) _row.findViewById(R.id.projectname);
	}

	private static void assertShows(Activity _project, String... _values) {
		// _values must give the name, description, homepage and creation date, in this order.
		int[] ids = { R.id.project_name_value, R.id.project_description_value, R.id.homepage_value, R.id.project_createdon_value };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(_values[i], ((TextView) _project.findViewById(ids[i])).getText().toString());
		}
	}

	/**
	 * The next screen the activity started, checked to be the expected one.
	 */
	static Intent next(Activity _activity, Class<?> _expected) {
		// Robolectric removes the intent it returns, so each call yields the next started activity
		// in turn. The other test classes import this helper.
		Intent intent = shadowOf(_activity).getNextStartedActivity();
		assertEquals(_expected.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
