/*
 * Robolectric tests that drive the screens for creating, editing, commenting on and logging time
 * against a ticket, all served by a fake Redmine server. Each test registers canned answers on
 * server by "METHOD path" first, then starts the app and the screen under test. Tests move between
 * screens by taking the next started intent from an activity's shadow and starting it. They check
 * the exact XML each save sends and what the screens show afterwards. Dates are set through
 * pickDate, which works the real date button and its picker, and idle() is called after each
 * action before anything is checked.
 */
package com.jalmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmevex.android.handler.MainActivity;
import com.jalmevex.android.handler.ProjectListActivity;
import com.jalmevex.android.handler.TicketActivity;
import com.jalmevex.android.handler.TicketCreateActivity;
import com.jalmevex.android.handler.TimeentryCreateActivity;
import com.jalmevex.android.util.Formatter;
import com.jalmevex.android.view.HorizontalSlider;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class TicketEditTest extends AppTest {

	@Test
	public void projectRowCreatesATicketAndOpensIt() {
		// The create call answers with ticket 3, which is why the ticket screen opened at the end
		// gets issueId 3.
		server.on("POST /issues.xml", 201, FakeRedmine.file("issue_3.xml"));
		MainActivity main = startApp();
		// This reaches the create screen through the projects menu and the first project row's
		// create button, as the user does.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.projects));
		ProjectListActivity projects = start(ProjectListActivity.class, shadowOf(main).getNextStartedActivity());
		// A Robolectric ListView has no child rows until populateItems lays them out, so
		// getChildAt(0) needs this call first.
		shadowOf(projects.getListView()).populateItems();
		projects.getListView().getChildAt(0).findViewById(R.id.ticketcreatebutton).performClick();
		TicketCreateActivity create = start(TicketCreateActivity.class, shadowOf(projects).getNextStartedActivity());

		((Spinner) create.findViewById(R.id.tracker)).setSelection(1);
		((Spinner) create.findViewById(R.id.assignee)).setSelection(1);
		((EditText) create.findViewById(R.id.estimatedhours)).setText("2.5");
		((EditText) create.findViewById(R.id.description)).setText("Details");
		// Calendar months count from zero, so month 11 is December and shows as month 12 in the
		// request body.
		pickDate(create.findViewById(R.id.pickStartDate), 2026, 11, 17);
		pickDate(create.findViewById(R.id.pickDueDate), 2026, 11, 24);
		// This first try has no subject: it must be refused with a toast naming the subject field,
		// and no POST may reach the server.
		create.findViewById(R.id.createTicket).performClick();
		idle();
		assertTrue(toast(), toast().contains(app.getString(R.string.ticket_subject)));
		assertNull(server.last("POST /issues.xml"));

		((EditText) create.findViewById(R.id.subject)).setText(" New feature ");
		// The subject has spaces at both ends, and the body below expects them trimmed.
		create.findViewById(R.id.createTicket).performClick();
		idle();

		String body = server.last("POST /issues.xml").body;
		// The prefix check also fixes the order of the elements. Tracker spinner position 1
		// becomes tracker_id 2, and assignee position 1 becomes assigned_to_id 1.
		assertTrue(body, body.startsWith("<issue><project_id>demo</project_id><tracker_id>2</tracker_id><status_id>1</status_id><priority_id>1</priority_id><assigned_to_id>1</assigned_to_id>"
				+ "<subject>New feature</subject><description>Details</description><start_date>2026-12-17</start_date><due_date>2026-12-24</due_date><done_ratio>0</done_ratio><estimated_hours>2.5</estimated_hours>"));
		// A successful create goes straight on to the ticket screen for the id in the server's
		// answer.
		Intent opened = shadowOf(create).getNextStartedActivity();
		assertEquals(TicketActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(3, opened.getIntExtra("issueId", 0));
	}

	@Test
	public void editDialogSavesTheTicketAndUpdatesTheScreen() {
		// A save is answered with 204 and an empty body, so the screen can only show what it sent,
		// not what the server returned.
		server.on("PUT /issues/1.xml", 204, "");
		startApp();
		TicketActivity ticket = start(TicketActivity.class, new Intent().putExtra("issueId", 1));

		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.edit_ticket));
		AlertDialog edit = dialog();
		((Spinner) edit.findViewById(R.id.status)).setSelection(2);
		((HorizontalSlider) edit.findViewById(R.id.slider)).setProgress(80);
		((EditText) edit.findViewById(R.id.estimatedhours)).setText("6");
		((EditText) edit.findViewById(R.id.comment)).setText("Almost done");
		// The due date is picked before the start date. The start stays before the due, so neither
		// picker moves the other.
		pickDate(edit.findViewById(R.id.pickDueDate), 2026, 11, 20);
		pickDate(edit.findViewById(R.id.pickStartDate), 2026, 11, 18);
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		String body = server.last("PUT /issues/1.xml").body;
		// Status position 2 is sent as status_id 3. The unchanged priority and assignee are still
		// sent. The estimate "6" goes out as 6.0.
		assertTrue(body, body.contains("<status_id>3</status_id><priority_id>3</priority_id><assigned_to_id>1</assigned_to_id>")
				&& body.contains("<start_date>2026-12-18</start_date><due_date>2026-12-20</due_date><done_ratio>80</done_ratio><estimated_hours>6.0</estimated_hours><notes>Almost done</notes>"));
		// After the save, the screen shows the new status, done ratio, estimate and start date,
		// and the note appears as a new comment row.
		assertEquals("Resolved", text(ticket, R.id.ticket_statusname_value));
		assertEquals("80 %", text(ticket, R.id.ticket_doneratio_value));
		assertEquals("6.0 hours", text(ticket, R.id.ticket_estimatedhours_value));
		assertEquals(Formatter.formatDate(new GregorianCalendar(2026, 11, 18).getTime()), text(ticket, R.id.ticket_startdate_value));
		assertTrue(TicketTest.texts(ticket.findViewById(R.id.ticketjournals)).contains("Redmine Admin:\nAlmost done"));
		assertEquals(app.getString(R.string.edit_successfull), toast());
	}

	/**
	 * The pickers start at the ticket's own dates, and a save sends no date that was not
	 * picked, no estimate that the ticket lacks and no note of an earlier save. The missing estimate
	 * shows as nothing, online and offline.
	 */
	@Test
	public void editKeepsWhatTheTicketHasAndSendsEachNoteOnce() {
		// Ticket 2's answer is cut out of the list file. The +8 keeps the closing tag, which is 8
		// characters long. The cut only works because the first closing tag in the file follows
		// ticket 2's opening tag.
		String issues = FakeRedmine.file("issues.xml");
		// The replace gives ticket 2 no start date and a due date, so the test can see which date
		// the pickers start from.
		server.on("GET /issues/2.xml", 200, issues.substring(issues.indexOf("<issue><id>2<"), issues.indexOf("</issue>") + 8)
				.replace("<start_date>2026-12-16</start_date><due_date/>", "<start_date/><due_date>2027-01-15</due_date>"))
				.on("PUT /issues/2.xml", 204, "");
		startApp();
		TicketActivity ticket = start(TicketActivity.class, new Intent().putExtra("issueId", 2));
		// Ticket 2 has no estimate, and the empty string shows that it is displayed as nothing
		// rather than as zero.
		assertEquals("", text(ticket, R.id.ticket_estimatedhours_value));

		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.edit_ticket));
		// The due button's text ends with the ticket's own due date, so the picker starts from it.
		String due = ((Button) dialog().findViewById(R.id.pickDueDate)).getText().toString();
		assertTrue(due, due.endsWith(Formatter.formatDate(new GregorianCalendar(2027, 0, 15).getTime())));
		AlertDialog edit = dialog();
		((EditText) edit.findViewById(R.id.comment)).setText("First");
		pickDate(edit.findViewById(R.id.pickDueDate), 2027, 0, 20);
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The second edit changes only the status. The body below must hold the due date saved the
		// first time, and no "First" note.
		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.edit_ticket));
		((Spinner) dialog().findViewById(R.id.status)).setSelection(2);
		click(AlertDialog.BUTTON_POSITIVE);

		// The whole body is compared: there is no start_date because none was picked, and no
		// estimated_hours, notes or assigned_to_id.
		assertEquals("<issue><tracker_id>1</tracker_id><status_id>3</status_id><priority_id>2</priority_id><subject>Second</subject><description></description>"
				+ "<due_date>2027-01-20</due_date><done_ratio>0</done_ratio></issue>", server.last("PUT /issues/2.xml").body);
		assertEquals("", text(ticket, R.id.ticket_estimatedhours_value));
		// In offline mode a newly started screen for the same ticket must also show the missing
		// estimate as nothing.
		app.setOfflineMode(true);
		assertEquals("", text(start(TicketActivity.class, new Intent().putExtra("issueId", 2)), R.id.ticket_estimatedhours_value));
	}

	@Test
	public void commentIsSavedAndShownUnderComments() {
		server.on("PUT /issues/1.xml", 204, "");
		startApp();
		TicketActivity ticket = start(TicketActivity.class, new Intent().putExtra("issueId", 1));
		ViewGroup journals = ticket.findViewById(R.id.ticketjournals);
		// The row count before the comment tells which index the new comment row must take.
		int rows = journals.getChildCount();

		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.comment_create));
		((EditText) dialog().findViewById(R.id.issueComment)).setText("  ");
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(toast(), toast().contains(app.getString(R.string.comment)));
		assertNull(server.last("PUT /issues/1.xml"));

		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.comment_create));
		((EditText) dialog().findViewById(R.id.issueComment)).setText("Looks good");
		click(AlertDialog.BUTTON_POSITIVE);

		assertTrue(server.last("PUT /issues/1.xml").body.contains("<notes>Looks good</notes>"));
		// The saved comment is added as one new row at the end, and the screen is not rebuilt.
		assertEquals(rows + 1, journals.getChildCount());
		assertTrue(TicketTest.texts(journals.getChildAt(rows)).contains("Redmine Admin:\nLooks good"));
		assertEquals(app.getString(R.string.commentcreated), toast());
	}

	@Test
	public void timeIsLoggedWithTheDoneRatioAndTheTicketShown() {
		// The time entry answer is given inline. Its activity id 9 matches the activity the form
		// picks by default.
		server.on("PUT /issues/1.xml", 204, "")
				.on("POST /time_entries.xml", 201, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><time_entry><id>2</id><project id=\"1\" name=\"Demo\"/><issue id=\"1\"/>"
						+ "<user id=\"1\" name=\"Redmine Admin\"/><activity id=\"9\" name=\"Development\"/><hours>2.0</hours><comments>Tests</comments><spent_on>2026-12-17</spent_on>"
						+ "<created_on>2026-12-16T02:50:00Z</created_on><updated_on>2026-12-16T02:50:00Z</updated_on></time_entry>");
		startApp();
		TicketActivity ticket = start(TicketActivity.class, new Intent().putExtra("issueId", 1));
		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.timeentry_create));
		TimeentryCreateActivity log = start(TimeentryCreateActivity.class, shadowOf(ticket).getNextStartedActivity());

		// With no choice made, the activity spinner already shows "Development", which is sent as
		// activity_id 9.
		assertEquals("Development", ((TextView) ((Spinner) log.findViewById(R.id.timeEntryActivity)).getSelectedView()).getText().toString());
		((EditText) log.findViewById(R.id.timeEntryComment)).setText("Tests");
		((HorizontalSlider) log.findViewById(R.id.slider)).setProgress(50);
		pickDate(log.findViewById(R.id.pickSpendOnDate), 2026, 11, 17);
		// Without hours, the time entry is refused with a toast naming the hours field, and no
		// POST is made.
		log.findViewById(R.id.createTimeentry).performClick();
		idle();
		assertTrue(toast(), toast().contains(app.getString(R.string.hours)));
		assertNull(server.last("POST /time_entries.xml"));

		((EditText) log.findViewById(R.id.timeEntryHours)).setText("2");
		log.findViewById(R.id.createTimeentry).performClick();
		idle();

		// The slider's 50 reaches the server as a separate ticket update, apart from the time
		// entry itself.
		assertTrue(server.last("PUT /issues/1.xml").body.contains("<done_ratio>50</done_ratio>"));
		// Hours typed as "2" are sent as 2.0, and issue_id comes from the intent that opened the
		// form.
		assertEquals("<time_entry><issue_id>1</issue_id><spent_on>2026-12-17</spent_on><hours>2.0</hours><activity_id>9</activity_id><comments>Tests</comments></time_entry>",
				server.last("POST /time_entries.xml").body);
		// After logging time, the form returns to the ticket screen with the same issueId. The
		// confirmation toast is checked after that screen has started.
		Intent shown = shadowOf(log).getNextStartedActivity();
		assertEquals(1, shown.getIntExtra("issueId", 0));
		start(TicketActivity.class, shown);
		assertEquals(app.getString(R.string.timeentrycreated), toast());
	}

	/**
	 * An assignee picked for a try that was refused is not sent once the placeholder is
	 * picked again.
	 */
	@Test
	public void newTicketSendsTheAssigneeOfItsLastTry() throws Exception {
		server.on("POST /issues.xml", 201, FakeRedmine.file("issue_3.xml"));
		startApp();
		// Projects are fetched before the create screen is started straight from an intent,
		// without going through the project list.
		app.getProjects();
		TicketCreateActivity create = start(TicketCreateActivity.class, new Intent().putExtra("projectId", 1));
		((Spinner) create.findViewById(R.id.assignee)).setSelection(1);
		// This try has an assignee but no subject, so it is refused. The assignee chosen for it
		// must not be carried into the next try.
		create.findViewById(R.id.createTicket).performClick();

		((Spinner) create.findViewById(R.id.assignee)).setSelection(0);
		((EditText) create.findViewById(R.id.subject)).setText("Nobody's");
		create.findViewById(R.id.createTicket).performClick();
		idle();
		String body = server.last("POST /issues.xml").body;
		assertFalse(body, body.contains("<assigned_to_id>"));
	}

	/**
	 * A date picker that was open when the screen was recreated comes back before loading
	 * ends, as the platform shows it again at once.
	 */
	@Test
	public void timeEntryDatePickerShownAgainBeforeLoadingEnds() {
		startApp();
		// The screen is only created, never started or resumed, so its loading has not finished
		// when the picker is asked for.
		TimeentryCreateActivity log = Robolectric.buildActivity(TimeentryCreateActivity.class,
				new Intent(app, TimeentryCreateActivity.class).putExtra("issueId", 1)).create().get();

		// The test asks for dialog id 0 the way the platform would when it restores a dialog that
		// was open.
		log.showDialog(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
	}

	/**
	 * Picking a start after the due date moves the due date, and the other way round.
	 */
	@Test
	public void newTicketKeepsItsStartOnOrBeforeItsDue() throws Exception {
		startApp();
		app.getProjects();
		TicketCreateActivity create = start(TicketCreateActivity.class, new Intent().putExtra("projectId", 1));
		Button start = create.findViewById(R.id.pickStartDate);
		Button due = create.findViewById(R.id.pickDueDate);

		// A start date after the current due date moves the due date to the same day.
		pickDate(start, 2099, 0, 10);
		assertTrue(due.getText().toString(), due.getText().toString().endsWith(Formatter.formatDate(new GregorianCalendar(2099, 0, 10).getTime())));
		// A due date before the start date moves the start date back to the same day.
		pickDate(due, 2099, 0, 5);
		assertTrue(start.getText().toString(), start.getText().toString().endsWith(Formatter.formatDate(new GregorianCalendar(2099, 0, 5).getTime())));
	}

	/**
	 * What Redmine refuses changes nothing on the screen and its error is shown.
	 */
	@Test
	public void refusedSavesLeaveTheTicketScreenAndShowRedminesError() {
		// The server refuses every ticket update with 422 and an errors array whose single message
		// the screen must show.
		server.on("PUT /issues/1.xml", 422, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errors type=\"array\"><error>Status is invalid</error></errors>");
		startApp();
		TicketActivity ticket = start(TicketActivity.class, new Intent().putExtra("issueId", 1));
		ViewGroup journals = ticket.findViewById(R.id.ticketjournals);
		int rows = journals.getChildCount();

		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.edit_ticket));
		((Spinner) dialog().findViewById(R.id.status)).setSelection(4);
		((EditText) dialog().findViewById(R.id.comment)).setText("Closing");
		click(AlertDialog.BUTTON_POSITIVE);
		// The refusal comes up as a dialog whose message is Redmine's own error text, not a
		// generic text.
		assertEquals("Status is invalid", shadowOf(dialog()).getMessage().toString());
		// A comment is refused the same way, because it uses the same ticket update call.
		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.comment_create));
		((EditText) dialog().findViewById(R.id.issueComment)).setText("Looks good");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Status is invalid", shadowOf(dialog()).getMessage().toString());

		// After both refusals the status is unchanged, no comment row was added and no success
		// toast appeared.
		assertEquals("In Progress", text(ticket, R.id.ticket_statusname_value));
		assertEquals(rows, journals.getChildCount());
		assertNull(toast());
	}

	/**
	 * Opens the date button's picker and sets the day, as the user does.
	 */
	private static void pickDate(View _button, int _year, int _month, int _day) {
		// The click opens the button's picker, and the newest dialog is taken to be that picker.
		_button.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(_year, _month, _day);
		// Confirming the picker updates the button and any linked date, and idle lets that update
		// finish before the caller checks it.
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
