/*
 * Tests the ticket screen itself: the fields it shows, opening a ticket that belongs to another
 * server slot, downloading and opening attachments, and uploading a picked file or a camera
 * picture. Downloads and uploads write under the attachment folder, so those tests remove the
 * whole folder in finally. Uploads run against MediaFiles, a content provider registered under the
 * test authority that answers one file path. ticketWithAFileToPick sets up the canned upload
 * answers and the provider before the screen starts. texts flattens a view tree into lines of text
 * for the contains checks.
 */
package com.jalmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmevex.android.constants.RedmineGlobals;
import com.jalmevex.android.handler.TicketActivity;
import com.jalmevex.android.util.Formatter;
import com.jalmevex.android.util.Util;
import com.jalmevex.android.view.IssueAttachmentView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class TicketTest extends AppTest {

	@Test
	public void ticketShowsItsFieldsAttachmentsCommentsAndTimeEntries() {
		startApp();
		TicketActivity ticket = start(TicketActivity.class, new Intent().putExtra("issueId", 1));

		assertEquals("First bug", text(ticket, R.id.ticket_subject_value));
		assertEquals("Demo", text(ticket, R.id.ticket_project_value));
		assertEquals("Redmine Admin", text(ticket, R.id.ticket_author_value));
		assertEquals("In Progress", text(ticket, R.id.ticket_statusname_value));
		assertEquals("High", text(ticket, R.id.ticket_prioritytext_value));
		assertEquals("Redmine Admin", text(ticket, R.id.ticket_assignee_value));
		assertEquals(Formatter.formatDate(new GregorianCalendar(2026, 11, 16).getTime()), text(ticket, R.id.ticket_startdate_value));
		assertEquals(Formatter.formatDate(new GregorianCalendar(2026, 11, 20).getTime()), text(ticket, R.id.ticket_duedate_value));
		assertEquals("4.5 hours", text(ticket, R.id.ticket_estimatedhours_value));
		assertEquals("30 %", text(ticket, R.id.ticket_doneratio_value));
		assertEquals("Broken", text(ticket, R.id.ticket_description_value));
		assertEquals("1.5 hours", text(ticket, R.id.ticket_workedhours_value));
		// A done ratio of 30 % draws a single child inside the done ratio image.
		assertEquals(1, ((LinearLayout) ticket.findViewById(R.id.ticket_doneratio_image)).getChildCount());

		String fields = texts(ticket.findViewById(R.id.ticket_custom_fields));
		assertTrue(fields, fields.contains("Customer") && fields.contains("ACME"));
		assertEquals("hello.txt", ((IssueAttachmentView) attachment(ticket)).getText().toString());
		ViewGroup journals = ticket.findViewById(R.id.ticketjournals);
		// Ticket 1 has two comment rows under the comments section.
		assertEquals(2, journals.getChildCount());
		assertTrue(texts(journals).contains("Redmine Admin:\nA comment"));
		String timeEntries = texts(ticket.findViewById(R.id.tickettimeentries));
		assertTrue(timeEntries, timeEntries.contains("Development") && timeEntries.contains("Worked"));
	}

	/**
	 * The ticket of another server slot, as a notification opens it.
	 */
	@Test
	public void serverListExtraFirstSwitchesToThatServer() {
		// This is the same fake server under another host name, so the Host header shows which
		// slot a request was sent to.
		String otherUrl = server.url().replace("127.0.0.1", "localhost");
		useServer("2", otherUrl, FakeRedmine.KEY);
		startApp();
		// Slot 1 is the current one when the screen starts, so the serverList extra has to switch
		// it.
		prefs().edit().putString("serverList", "1").commit();

		TicketActivity ticket = start(TicketActivity.class, new Intent().putExtra("issueId", 1).putExtra("serverList", "2"));

		// Opening the ticket saves slot 2 as the current slot, and the ticket is loaded from that
		// slot's host.
		assertEquals("2", prefs().getString("serverList", null));
		assertTrue(server.last("GET /issues/1.xml").header("Host").startsWith("localhost:"));
		assertEquals("First bug", text(ticket, R.id.ticket_subject_value));
		assertFalse(ticket.isFinishing());

		// Switching the current slot back to 1 makes the open ticket screen finish.
		prefs().edit().putString("serverList", "1").commit();
		assertTrue(ticket.isFinishing());
	}

	/**
	 * The download of an attachment, offline and behind HTTP authentication.
	 */
	@Test
	public void attachmentRowDownloadsTheFileWithProgressThenOpensIt() throws Exception {
		server.on("GET /attachments/download/1/hello.txt", 200, "Hello world");
		startApp();
		TicketActivity ticket = start(TicketActivity.class, new Intent().putExtra("issueId", 1));
		View attachment = attachment(ticket);
		File file = new File(Util.getIssueAttachmentFilePath(ticket.getIssue()), "hello.txt");
		// The keys ending in 1 set HTTP authentication for slot 1, the current slot.
		prefs().edit().putBoolean("workOffline", true).putBoolean("useHttpAuthentication1", true)
				.putString("httpAuthenticationUser1", "jane").putString("httpAuthenticationPassword1", "pw").commit();
		try {
			// When working offline, a click first asks before downloading; nothing is fetched
			// until the positive button is clicked.
			attachment.performClick();
			idle();
			assertNull(server.last("GET /attachments/download/1/hello.txt"));
			click(AlertDialog.BUTTON_POSITIVE);

			FakeRedmine.Request download = server.last("GET /attachments/download/1/hello.txt");
			// The API key goes in the query, and the Authorization header holds the Basic
			// credentials.
			assertEquals("key=" + FakeRedmine.KEY, download.query);
			assertEquals("Basic amFuZTpwdw==", download.header("Authorization"));
			// Exactly one download request is made for the attachment.
			assertEquals(1, server.requests.stream().filter(r -> r.path.startsWith("/attachments/download/")).count());
			assertEquals("Hello world", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// The progress dialog ends at 100 once the whole file has been written.
			assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
			// Downloading does not open the file. Only the next click, now that the file exists,
			// starts a viewer.
			assertNull(shadowOf(ticket).getNextStartedActivity());

			attachment.performClick();
			Intent view = shadowOf(ticket).getNextStartedActivity();
			// The viewer intent points at the saved file and gives the attachment's type,
			// text/plain.
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.fromFile(file).getPath(), view.getData().getPath());
			assertEquals("text/plain", view.getType());
		} finally {
			// The download left files under the attachment folder, so the whole tree is removed
			// even when a check fails.
			delete(new File(RedmineGlobals.ATTACHMENT_FOLDER));
		}
	}

	/**
	 * A file name leading out of the ticket's folder is refused.
	 */
	@Test
	public void attachmentNamedOutsideItsFolderIsNotWritten() {
		// The ticket's attachment name climbs one folder up, and the server would serve content
		// for it.
		server.on("GET /issues/1.xml", 200, FakeRedmine.file("issue_1.xml").replace("hello.txt", "../escape.txt"))
				.on("GET /attachments/download/1/../escape.txt", 200, "Escaped");
		startApp();
		TicketActivity ticket = start(TicketActivity.class, new Intent().putExtra("issueId", 1));
		File folder = new File(Util.getIssueAttachmentFilePath(ticket.getIssue()));
		try {
			attachment(ticket).performClick();
			idle();

			// Nothing may be written next to the ticket's folder; a refused name leaves no file
			// there.
			assertFalse(new File(folder.getParentFile(), "escape.txt").exists());
		} finally {
			delete(new File(RedmineGlobals.ATTACHMENT_FOLDER));
		}
	}

	@Test
	public void attachmentMenuUploadsTheChosenFileAndReloadsTheTicket() throws Exception {
		String token = "3.8f434346648f6b96df89dda901c5176b10a6d83961dd3c1ac88b59b2dc327aa4";
		TicketActivity ticket = ticketWithAFileToPick(token);

		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.add_attachment));
		// Adding an attachment opens a chooser, and its result comes back under request code 1435.
		ShadowActivity.IntentForResult chooser = shadowOf(ticket).getNextStartedActivityForResult();
		assertEquals(1435, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The reload after the upload answers with a second attachment, notes.txt, so the list can
		// show both.
		server.on("GET /issues/1.xml", 200, FakeRedmine.file("issue_1.xml").replace("</attachments>", "<attachment><id>3</id><filename>notes.txt</filename><filesize>5</filesize><content_type>text/plain</content_type><description></description><content_url>http://127.0.0.1:3000/attachments/download/3/notes.txt</content_url><author id=\"1\" name=\"Redmine Admin\"/><created_on>2026-12-16T02:40:00Z</created_on></attachment></attachments>"));
		// The chosen file comes back as a content URI that MediaFiles answers with the path of
		// notes.txt.
		shadowOf(ticket).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.jalmevex.android.test.files/5")));
		idle();

		FakeRedmine.Request upload = server.last("POST /uploads.xml");
		// The upload sends the raw bytes as octet-stream: "Notes" is 5 bytes.
		assertEquals("Notes", upload.body);
		assertEquals("5", upload.header("Content-Length"));
		assertEquals("application/octet-stream", upload.header("Content-Type"));
		// The ticket update then links the upload by the token from the upload answer, with the
		// file's name and type.
		assertTrue(server.last("PUT /issues/1.xml").body.contains("<uploads type=\"array\"><upload><token>" + token + "</token><filename>notes.txt</filename><content_type>text/plain</content_type></upload></uploads>"));
		assertEquals(app.getString(R.string.attachment_uploaded), toast());
		// One GET comes from opening the screen and the second from reloading after the upload.
		assertEquals(2, server.requests.stream().filter(r -> r.path.equals("/issues/1.xml") && r.method.equals("GET")).count());
		assertTrue(texts(ticket.findViewById(R.id.ticketattachments)).contains("hello.txt\nnotes.txt"));

		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.add_picture));
		// The camera is started under request code 2643, with an output file inside the ticket's
		// attachment folder.
		ShadowActivity.IntentForResult camera = shadowOf(ticket).getNextStartedActivityForResult();
		assertEquals(2643, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri picture = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(picture.getPath(), picture.getPath().startsWith(Util.getIssueAttachmentFilePath(ticket.getIssue()) + "/"));
		try {
			// The test writes the picture where the camera was told to save it.
			Files.write(new File(picture.getPath()).toPath(), "Photo!".getBytes(StandardCharsets.UTF_8));
			// The camera result carries no data, so the upload reads the output file chosen when
			// the camera was started.
			shadowOf(ticket).receiveResult(camera.intent, Activity.RESULT_OK, null);
			idle();

			upload = server.last("POST /uploads.xml");
			assertEquals("Photo!", upload.body);
			// "Photo!" is 6 bytes, and the file's own generated name is the one sent in the ticket
			// update.
			assertEquals("6", upload.header("Content-Length"));
			assertTrue(server.last("PUT /issues/1.xml").body.contains("<filename>" + new File(picture.getPath()).getName() + "</filename>"));
			assertEquals(app.getString(R.string.attachment_uploaded), toast());
		} finally {
			delete(new File(RedmineGlobals.ATTACHMENT_FOLDER));
		}
	}

	/**
	 * After a comment, the update that attaches the file does not send the saved comment again.
	 */
	@Test
	public void attachmentAfterACommentSendsTheCommentNoMore() throws Exception {
		TicketActivity ticket = ticketWithAFileToPick("3.abc");
		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.comment_create));
		((EditText) dialog().findViewById(R.id.issueComment)).setText("Before the file");
		click(AlertDialog.BUTTON_POSITIVE);
		// The comment is saved first by itself, carrying its own notes.
		assertTrue(server.last("PUT /issues/1.xml").body.contains("<notes>Before the file</notes>"));

		ticket.onOptionsItemSelected(new RoboMenuItem(R.id.add_attachment));
		shadowOf(ticket).receiveResult(shadowOf(ticket).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.jalmevex.android.test.files/5")));
		idle();

		String update = server.last("PUT /issues/1.xml").body;
		assertTrue(update, update.contains("<token>3.abc</token>"));
		// The update that links the upload carries the token but no notes, so the saved comment is
		// not sent again.
		assertFalse(update, update.contains("<notes>"));
	}

	/**
	 * Ticket 1's screen, with the file notes.txt ("Notes") in the media store and its upload
	 * answered with _token.
	 */
	private TicketActivity ticketWithAFileToPick(String _token) throws Exception {
		// Upload answers carry _token, and the ticket update that follows is answered with 204.
		server.on("POST /uploads.xml", 201, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upload><id>3</id><token>" + _token + "</token></upload>")
				.on("PUT /issues/1.xml", 204, "");
		File file = new File(app.getCacheDir(), "notes.txt");
		Files.write(file.toPath(), "Notes".getBytes(StandardCharsets.UTF_8));
		// External storage is marked mounted before the screen starts, and the provider is
		// registered under the test authority that the picked URIs use.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The path is set on the registered provider instance, so every query returns this file.
		Robolectric.setupContentProvider(MediaFiles.class, "com.jalmevex.android.test.files").path = file.getAbsolutePath();
		startApp();
		return start(TicketActivity.class, new Intent().putExtra("issueId", 1));
	}

	/**
	 * A media store of one file: answers its path in the DATA column, as the gallery or file
	 * managers do.
	 */
	public static class MediaFiles extends ContentProvider {

		/**
		 * The file path returned for every query; it stays null until the test sets it.
		 */
		String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri _uri, String[] _projection, String _selection, String[] _selectionArgs, String _sortOrder) {
			// A single-row cursor with only the DATA column, whatever URI or projection is asked
			// for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		/**
		 * Every URI has the type text/plain, the content_type later sent with the upload.
		 */
		public String getType(Uri _uri) {
			return "text/plain";
		}

		/**
		 * Insert, delete and update change nothing and report no rows.
		 */
		public Uri insert(Uri _uri, ContentValues _values) {
			return null;
		}

		public int delete(Uri _uri, String _selection, String[] _selectionArgs) {
			return 0;
		}

		public int update(Uri _uri, ContentValues _values, String _selection, String[] _selectionArgs) {
			return 0;
		}
	}

	/**
	 * Removes the file or folder tree bottom-up. Children go first because File.delete does not
	 * remove a folder that still has entries.
	 */
	private static void delete(File _file) {
		// listFiles returns null for a plain file or a path that does not exist, and then only the
		// path itself is deleted.
		File[] children = _file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		_file.delete();
	}

	/**
	 * The first attachment row under the ticket's attachment headline.
	 */
	private static View attachment(TicketActivity _ticket) {
		ViewGroup attachments = _ticket.findViewById(R.id.ticketattachments);
		// Child 0 of the attachments view is taken to be the headline. Two levels under child 1
		// lies the first attachment row.
		return ((ViewGroup) ((ViewGroup) attachments.getChildAt(1)).getChildAt(0)).getChildAt(0);
	}

	/**
	 * The texts of all text views under the view, one a line.
	 */
	static String texts(View _view) {
		// A TextView, including a Button, gives its own text plus a newline and nothing of its
		// children.
		if (_view instanceof TextView) {
			return ((TextView) _view).getText() + "\n";
		}
		String texts = "";
		// A group joins its children's texts in child order; any other view adds nothing.
		if (_view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++) {
				texts += texts(((ViewGroup) _view).getChildAt(i));
			}
		}
		return texts;
	}
}
