/*
 * Launches MainActivity under Robolectric against a real server set through system properties,
 * accepts the EULA, then prints the visible text of the main screen. Preferences are written
 * before the activity is built, so the app reads them on its first start. AsyncTasks run inline,
 * so the looper idles finish all loading before the printing.
 */
package com.jalmevex.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmevex.android.handler.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app in its host, Robolectric, against the Redmine server given as
 * -Dredmine.url=… -Dredmine.key=… (see README), and prints what the screen shows: first the EULA,
 * then, after accepting it as a user does, the welcome screen. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// AsyncTasks run at once on the calling thread instead of a background executor, so loads
		// finish within the following idle calls.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		android.content.Context app = RuntimeEnvironment.getApplication();
		// Missing properties become empty strings, so the app then starts with no server URL or
		// key in slot 1.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("redmineUrl_1", System.getProperty("redmine.url", ""))
				.putString("apiAccessKey_1", System.getProperty("redmine.key", "")).commit();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		ShadowLooper.idleMainLooper();
		printDialog();
		// Presses the positive button of the dialog printed above.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		System.out.println("== " + main.getClass().getSimpleName());
		print(main.getWindow().getDecorView());
		// The latest dialog is still the dismissed EULA unless startup opened another one. So only
		// a new dialog, such as an error, is printed.
		if (ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
			printDialog();
		}
	}

	private static void printDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("== dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle());
		System.out.println(org.robolectric.Shadows.shadowOf(dialog).getMessage());
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			// Buttons a dialog does not use are null or hidden, and only the shown ones are
			// printed, in brackets.
			if (dialog.getButton(button) != null && dialog.getButton(button).getVisibility() == View.VISIBLE) {
				System.out.println("[" + dialog.getButton(button).getText() + "]");
			}
		}
	}

	private static void print(View _view) {
		// A depth-first walk that prints only text that is shown and not empty. TextViews are not
		// ViewGroups, so nothing inside them is walked.
		if (_view instanceof TextView && _view.isShown() && ((TextView) _view).getText().length() > 0) {
			System.out.println(((TextView) _view).getText());
		} else if (_view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++) {
				print(((ViewGroup) _view).getChildAt(i));
			}
		}
	}
}
