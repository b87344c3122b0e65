/*
 * Tests RedmineService through its broadcasts and its periodic check. Projects are added by
 * broadcasts carrying the server and key, after the app has loaded its projects. The check is then
 * invoked directly, by reflection on the private handler, instead of waiting for its timer.
 * Notifications and database rows after two checks show that each entry is stored and notified
 * once.
 */
package com.jalmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalmevex.android.constants.RedmineGlobals;
import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.handler.TicketActivity;
import com.jalmevex.android.service.RedmineService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServiceTest extends AppTest {

	/**
	 * The app reports to the service, projects are monitored, their activity feeds are read
	 * and each new entry is stored and notified once; a failing feed stops the check of no other.
	 */
	@Test
	public void monitoredProjectsActivitiesAreNotifiedOnce() throws Exception {
		server.onFile("GET /projects/demo/activity.atom", "activity.atom");
		startApp();
		app.getProjects();
		RedmineService service = Robolectric.buildService(RedmineService.class).create().get();
		// Creating the service does not activate it; the activateService flag on an added project
		// does.
		assertFalse(RedmineApplicationContext.isServiceActivated());

		app.sendBroadcast(add(2));
		app.sendBroadcast(add(1));
		idle();
		// The ids are kept in the order the broadcasts came: 2 first, then 1.
		assertEquals(List.of(2, 1), RedmineApplicationContext.getMonitoredProjectIds());
		assertTrue(RedmineApplicationContext.isServiceActivated());

		// Two runs over the same feed, so the second must find nothing new. Project 2 has no feed
		// route and gets 404, which must not stop project 1's check.
		checkForActivities(service);
		checkForActivities(service);

		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Four notifications, not eight: each of the four stored entries was notified once.
		assertEquals(4, notifications.size());
		Intent opened = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		assertEquals(TicketActivity.class.getName(), opened.getComponent().getClassName());
		// The notification opens the ticket screen and carries slot "1" from the added project.
		assertEquals("1", opened.getStringExtra("serverList"));
		assertEquals(4, app.getDatabaseManager().getActivities(List.of(1)).size());
	}

	/**
	 * The reset broadcast forgets the monitored projects, the stop broadcast stops the
	 * service, and its thread ends once it is destroyed.
	 */
	@Test
	public void resetForgetsTheProjectsAndStopEndsTheServiceAndItsThread() throws Exception {
		server.onFile("GET /projects/demo/activity.atom", "activity.atom");
		startApp();
		app.getProjects();
		ServiceController<RedmineService> controller = Robolectric.buildService(RedmineService.class).create().startCommand(0, 1);
		RedmineService service = controller.get();
		app.sendBroadcast(add(1));
		// A reset right after the add means the following check must request no feed.
		app.sendBroadcast(new Intent(RedmineGlobals.ACTIVITY_SERVICE_RESET));
		idle();
		checkForActivities(service);
		assertNull(server.last("GET /projects/demo/activity.atom"));

		app.sendBroadcast(new Intent(RedmineGlobals.ACTIVITY_SERVICE_STOP_SELF));
		idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// These are private field names: renaming mServiceLooper or mServiceHandler breaks these
		// tests.
		Field looper = RedmineService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		Thread thread = ((Looper) looper.get(service)).getThread();
		controller.destroy();
		// The wait is bounded, so a thread that never ends fails the assertion instead of hanging
		// the run.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	private Intent add(int _projectId) {
		// The extras the service needs for each project: the server URL, the key FakeRedmine
		// accepts, slot "1" and the flag that activates the service.
		return new Intent(RedmineGlobals.ACTIVITY_SERVICE_ADD_PROJECT_ID).putExtra("projectId", _projectId).putExtra("redmineUrl", server.url())
				.putExtra("apiAccessKey", FakeRedmine.KEY).putExtra("serverList", "1").putExtra("activateService", true);
	}

	/**
	 * The service's periodic check, which its handler runs every 10 or 30 minutes.
	 */
	private static void checkForActivities(RedmineService _service) throws Exception {
		Field handlerField = RedmineService.class.getDeclaredField("mServiceHandler");
		handlerField.setAccessible(true);
		Object handler = handlerField.get(_service);
		// The method is looked up on the handler's runtime class and invoked on the test thread,
		// so the check runs to completion before this returns.
		Method check = handler.getClass().getDeclaredMethod("checkForActivities");
		check.setAccessible(true);
		check.invoke(handler);
	}
}
