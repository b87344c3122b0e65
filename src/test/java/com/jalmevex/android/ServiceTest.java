package com.jalmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalmevex.android.constants.RedmineGlobals;
import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.handler.TicketActivity;
import com.jalmevex.android.service.RedmineService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServiceTest extends AppTest {

	/**
	 * Job 19: the app reports to the service, a project is monitored, its activity feed is read and
	 * each new entry is stored and notified once.
	 */
	@Test
	public void monitoredProjectsActivitiesAreNotifiedOnce() throws Exception {
		server.onFile("GET /projects/demo/activity.atom", "activity.atom");
		startApp();
		app.getProjects();
		RedmineService service = Robolectric.buildService(RedmineService.class).create().get();
		assertFalse(RedmineApplicationContext.isServiceActivated());

		Intent add = new Intent(RedmineGlobals.ACTIVITY_SERVICE_ADD_PROJECT_ID);
		add.putExtra("projectId", 1).putExtra("redmineUrl", server.url()).putExtra("apiAccessKey", FakeRedmine.KEY)
				.putExtra("serverList", "1").putExtra("activateService", true);
		app.sendBroadcast(add);
		idle();
		assertEquals(List.of(1), RedmineApplicationContext.getMonitoredProjectIds());
		assertTrue(RedmineApplicationContext.isServiceActivated());

		checkForActivities(service);
		checkForActivities(service);

		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(4, notifications.size());
		Intent opened = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		assertEquals(TicketActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("1", opened.getStringExtra("serverList"));
		assertEquals(4, app.getDatabaseManager().getActivities(List.of(1)).size());
	}

	/**
	 * The service's periodic check, which its handler runs every 10 or 30 minutes.
	 */
	private static void checkForActivities(RedmineService _service) throws Exception {
		Field handlerField = RedmineService.class.getDeclaredField("mServiceHandler");
		handlerField.setAccessible(true);
		Object handler = handlerField.get(_service);
		Method check = handler.getClass().getDeclaredMethod("checkForActivities");
		check.setAccessible(true);
		check.invoke(handler);
	}
}
