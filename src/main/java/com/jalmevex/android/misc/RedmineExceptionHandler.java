/*
 * Turns errors into user-facing dialogs or redirects. It acts both as a thread's
 * uncaught-exception handler and as the direct target of tasks that report failures.
 * handleRedmineConnectException decides in a fixed order. If there is no network and offline mode
 * is off, the user is asked about going offline. If the server URL or API key is unusable, the
 * user goes to preferences. Otherwise the alert depends on the exception type. The platform's
 * default handler is captured once, when the class loads, and UI-thread failures are passed back
 * to it.
 */
package com.jalmevex.android.misc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.jalmevex.android.R;
import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.handler.MainActivity;
import com.jalmevex.android.handler.PreferencesActivity;
import com.jalmevex.android.handler.RedmineActivity;
import com.jalmevex.android.handler.RedmineListActivity;
import com.jalmevex.android.ta.NotFoundException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Global exception handler. Informs the user on exceptions.
 */
public class RedmineExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * This activity is the owner of every dialog and the starting point of every redirect.
     */
    private RedmineActivityInterface activity;

    /**
     * The handler that was in place before the first of these was set: the platform's, which ends
     * the app.
     */
    private final static Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();

    private final static Pattern urlPattern = Pattern.compile("^(https?)://", Pattern.CASE_INSENSITIVE);

    /**
     * Constructor, takes activity.
     *
     * @param _activity {@link com.jalmevex.android.context.RedmineActivityInterface}
     */
    public RedmineExceptionHandler(final RedmineActivityInterface _activity) {
        activity = _activity;
    }

    @Override
    public void uncaughtException(final Thread _thread, final Throwable _e) {

        // Uses the same path as errors reported by tasks, on the UI thread, where dialogs can be
        // built. When the UI thread itself failed, its looper has stopped and nothing can be shown
        // any more, so the error is passed on to the platform.
        if (_thread == Looper.getMainLooper().getThread()) {
            // If no earlier default handler existed, the error is only dropped here.
            if (platformHandler != null) {
                platformHandler.uncaughtException(_thread, _e);
            }
        } else {
            // A background failure is posted to the UI thread, so the dialogs below are built
            // there.
            activity.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    handleRedmineConnectException(_e);
                }
            });
        }
    }

    /**
     * Handles an exception.
     *
     * @param _e the exception
     */
    public void handleRedmineConnectException(final Throwable _e) {

        // Any throwable raised while handling is caught below, so reporting an error never throws
        // to the caller.
        try {

            Log.e("REDMINE_CONNECT_EXCEPTION", _e.getMessage(), _e);

            Matcher matcherRedmineUrl = urlPattern.matcher(RedmineApplicationContext.getRedmineUrl());

            // A missing connection comes first. The credential checks run only when the device is
            // connected or offline mode is already on.
            if (!activity.getContext().isDeviceConnected() && !activity.getContext().isOfflineMode()) {

                confirmOnNoNet();

            } else {

                // A URL without an http or https scheme, or an empty API key, counts as invalid
                // credentials. The user is redirected with a message instead of being shown the
                // exception.
                if (!matcherRedmineUrl.find() || RedmineApplicationContext.getApiAccessKey().isEmpty()) {

                    redirectToPreferences(true);

                } else {

                    // The exception types are matched in this order, and every other type gets the
                    // generic alert.
                    if (_e instanceof RedmineNotSupportedException) {

                        displayRedmineNotSupportedException(_e);

                    } else if (_e instanceof NotFoundException) {

                        alertNotFound((NotFoundException) _e);

                    } else {
                        alertDefault(_e);
                    }
                }
            }

        } catch (Throwable t) {

            // The original error is logged, while the alert reports the throwable that interrupted
            // the handling.
            Log.e("RedmineExceptionHandler_EXCEPTION", _e.getMessage(), _e);
            alertDefault(t);
        }
    }

    /**
     * The activity must be a RedmineListActivity or a RedmineActivity; any other type fails on the
     * cast.
     */
    private RedmineApplicationContext getContext() {
        if (activity instanceof RedmineListActivity) {
            return ((RedmineListActivity) activity).getContext();
        } else {
            return ((RedmineActivity) activity).getContext();
        }
    }

    private void displayRedmineNotSupportedException(final Throwable _e) {

        // The alert shows the deepest cause. For example, an IOException wrapped in this exception
        // gives the title "IOException".
        Throwable e = _e;

        // if the exception was caused by another exception - use the other exception
        while (e.getCause() != null) {
            e = e.getCause();
        }

        // This dialog can be dismissed, and OK only closes it.
        new AlertDialog.Builder(activity.getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(e.getClass().getSimpleName())

                .setMessage(e.getMessage())

                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        //
                    }
                }).show();

    }

    private void alertDefault(final Throwable _e) {

        Throwable e = _e;

        // if the exception was caused by another exception - use the other exception
        while (e.getCause() != null) {
            e = e.getCause();
        }

        // Unlike the other alerts, this one cannot be dismissed. Its OK button is the only way
        // out, and it leads to preferences without a status message.
        new AlertDialog.Builder(activity.getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setTitle(e.getClass().getSimpleName())

                .setMessage(e.getMessage())

                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        redirectToPreferences(false);
                    }

                }).show();

    }

    private void alertNotFound(final NotFoundException _e) {

        // The NotFoundException's own message is shown, and OK returns the user to the main
        // screen.
        new AlertDialog.Builder(activity.getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.no_data_found_title)
                .setMessage(_e.getMessage())

                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        redirectToMain();
                    }

                }).show();

    }

    private void confirmOnNoNet() {

        new AlertDialog.Builder(this.activity.getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.no_net_title)
                .setCancelable(false)

                .setMessage(R.string.no_net)

                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int whichButton) {

                        // Yes turns offline mode on. An activity that needs the network is
                        // finished, and any other activity synchronizes again.
                        getContext().setOfflineMode(true);

                        if (activity.isNetrequired()) {
                            activity.getActivity().finish();
                        } else {
                            activity.callbackSynchronize();
                        }
                    }

                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int whichButton) {

                        // No keeps offline mode off and synchronizes again.
                        getContext().setOfflineMode(false);
                        activity.callbackSynchronize();
                    }

                }).show();

    }

    private void redirectToPreferences(final boolean _credentialsInvalid) {

        final Intent loginIntent = new Intent(activity.getActivity(), PreferencesActivity.class);
        // NEW_TASK lets the intent start even when no activity stack is ready to receive it.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (_credentialsInvalid) {
            // The credentials message appears only for the invalid-URL-or-key case.
            loginIntent.putExtra("statusMessage", getContext().getResources().getString(R.string.confirmCredentials));
        }

        activity.getActivity().startActivity(loginIntent);
        // MainActivity is kept alive, so the user can come back to it. Any other activity is
        // finished after the redirect.
        if (!(activity instanceof MainActivity)) {
            activity.getActivity().finish();
        }
    }

    private void redirectToMain() {
        final Intent intent = new Intent(activity.getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.getActivity().startActivity(intent);
        if (!(activity instanceof MainActivity)) {
            activity.getActivity().finish();
        }
    }

}
