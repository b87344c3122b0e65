/*
 * Builds and sends a new time entry for one ticket, whose id arrives as the "issueId" intent
 * extra. onCreate starts a background load of the ticket, its time entries and the current user,
 * and fills a fresh TimeEntry with ticket, project and user data. Only when that load ends without
 * an exception does the UI get wired: the activity spinner, the done-ratio slider and the spent-on
 * date button. The create button copies the form into that same TimeEntry and checks the hours. It
 * then starts a second background task that writes the slider value to the ticket and creates the
 * entry, on the server and in the local database, and on success opens the ticket screen with a
 * status message.
 */
package com.jalmevex.android.handler;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmevex.android.R;
import com.jalmevex.android.adapter.ActivityArrayAdapter;
import com.jalmevex.android.misc.AsyncRedmineTask;
import com.jalmevex.android.model.ActivityRedmine;
import com.jalmevex.android.ta.AuthenticationException;
import com.jalmevex.android.ta.NotFoundException;
import com.jalmevex.android.ta.RedmineException;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.ta.beans.TimeEntry;
import com.jalmevex.android.ta.beans.User;
import com.jalmevex.android.util.Formatter;
import com.jalmevex.android.util.Util;
import com.jalmevex.android.view.HorizontalSlider;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity for creating a timeentry
 */
public class TimeentryCreateActivity
                extends RedmineActivity
{

    private User user;

    /**
     * The ticket the entry is booked on; set by the load task, and during save replaced by a copy
     * with the same id fetched again from the server.
     */
    private Issue issue;

    /**
     * Built once by the load task and reused across clicks: each click overwrites its form fields,
     * and a successful save replaces it with the entry the server returns, whose issue id is then
     * passed on to the ticket screen.
     */
    private TimeEntry timeEntry;

    /**
     * Set only in initDatePickers, and updateDisplay writes to it, so the date label can only be
     * refreshed after loading has ended.
     */
    private Button pickSpendOnDate;

    /**
     * The chosen spent-on day. It starts at the current day, so a picker dialog restored before
     * loading ends has a date too; initDatePickers sets it again after loading, and both the picker
     * dialog and the save read it.
     */
    private Calendar spendOnDate = Calendar.getInstance();

    /**
     * The one dialog id this activity shows; onCreateDialog does not check the id and builds the
     * date picker for any value.
     */
    private static final int SPEND_ON_DATE_DIALOG_ID = 0;

    /**
     * Starts at the ticket's stored done ratio; its progress is read on save and written to the
     * ticket as its new done ratio.
     */
    private HorizontalSlider doneRatioSider;


    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(
                    Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timeentrycreate);

        // Loading runs on every creation; all views that need the ticket are wired only in the
        // task's onPostExecute.
        callbackSynchronize();
    }


    // LoadRedmine

    @Override
    public void callbackSynchronize()
    {
        AsyncRedmineTask ayncLoadRedmine =
                        new AsyncRedmineTask(this, AsyncRedmineTask.BarText.LOAD, AsyncRedmineTask.BarOps.CANCELABLE_FINSH_ACTIVITY)
                        {
                            @Override
                            protected Object doInBackground(
                                            Object... arg0)
                            {
                                try
                                {
                                    // The ticket id comes from the "issueId" extra; if the intent
                                    // has no extras, getExtras returns null, the call throws and
                                    // setException keeps the exception, so the form is never
                                    // wired.
                                    issue =
                                            TimeentryCreateActivity.this.getContext().getIssueById(getIntent().getExtras().getInt("issueId"));
                                    // getIssueById drops the ticket's stored time entries,
                                    // which the activity list is read from: store them again.
                                    TimeentryCreateActivity.this.getContext().getTimeEntriesForIssueId(issue);
                                    user =
                                            TimeentryCreateActivity.this.getContext().getCurrentUser();
                                    // The entry is prefilled here with everything not taken from
                                    // the form: ticket, creation time, project and author;
                                    // activity, comment, hours and spent-on are added later by
                                    // mapFormToTimeEntry.
                                    timeEntry = new TimeEntry();
                                    timeEntry.setIssueId(issue.getId());
                                    timeEntry.setCreatedOn(new Date());
                                    timeEntry.setProjectId(issue.getProject().getId());
                                    timeEntry.setProjectName(issue.getProject().getName());
                                    timeEntry.setUserId(user.getId());
                                    timeEntry.setUserName(user.getFullName());
                                }
                                catch (Exception ex)
                                {
                                    setException(ex);
                                }
                                return null;
                            }


                            @Override
                            protected void onPostExecute()
                            {
                                // An exception stored in doInBackground skips all setup, so the
                                // button, slider and date picker stay without data or listeners.
                                if (!isException())
                                {
                                    String title =
                                                    TimeentryCreateActivity.this.getResources().getString(R.string.newtimeentry) + " #" + issue.getId();
                                    TextView titleView = findViewById(R.id.titletext);
                                    titleView.setText(title);

                                    // initForm needs the loaded activity list and
                                    // initializeDoneRatioSlider the loaded ticket, which is why
                                    // both run here and not in onCreate.
                                    initForm();
                                    initializeDoneRatioSlider();
                                    initDatePickers();
                                }
                            }
                        };
        ayncLoadRedmine.execute();
    }


    /**
     * Shows the ticket's current done ratio as the slider's start, so a save without touching the
     * slider writes the same value back.
     */
    private void initializeDoneRatioSlider()
    {
        setProgressBarVisibility(true);
        doneRatioSider = findViewById(R.id.slider);
        doneRatioSider.setProgress(issue.getDoneRatio());
    }


    /**
     * Attaches the picker dialog to the button and resets the chosen day to now, so the label
     * shows today until a date is picked.
     */
    private void initDatePickers()
    {
        pickSpendOnDate = findViewById(R.id.pickSpendOnDate);
        pickSpendOnDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(
                            View v)
            {
                // showDialog makes the activity call onCreateDialog only the first time this id is
                // shown; later clicks reuse that same dialog.
                showDialog(SPEND_ON_DATE_DIALOG_ID);
            }
        });
        // get the current date
        spendOnDate = Calendar.getInstance();
        updateDisplay();
    }


    /**
     * The label reads as the localized "on" string, a colon, a space and spendOnDate formatted by
     * Formatter.formatDate.
     */
    private void updateDisplay()
    {
        pickSpendOnDate.setText(new StringBuilder().append(getResources().getString(R.string.on)).append(": ").append(
                        Formatter.formatDate(spendOnDate.getTime())));
    }


    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener spendOnDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(
                        DatePicker view,
                        int year,
                        int monthOfYear,
                        int dayOfMonth)
        {
            // Calendar.set with year, month and day leaves the time of day unchanged, so the
            // spent-on value keeps the clock time from when spendOnDate was created. Calendar and
            // DatePicker both count months from zero, so monthOfYear passes straight through, e.g.
            // March is 2 in both.
            spendOnDate.set(year, monthOfYear, dayOfMonth);
            updateDisplay();
        }
    };


    @Override
    protected Dialog onCreateDialog(
                    int id)
    {
        // The start day comes from spendOnDate only when the dialog is first created; later opens
        // reuse the dialog and show the last date picked in it.
        return new DatePickerDialog(this, this.spendOnDateSetListener, spendOnDate.get(Calendar.YEAR), spendOnDate.get(Calendar.MONTH), spendOnDate.get(Calendar.DAY_OF_MONTH));
    }


    private void initForm()
    {
        try
        {
            // If loading the activities throws one of the caught exceptions, it is only printed
            // and the spinner is left without an adapter; the create button is still wired below.
            List<ActivityRedmine> activitys = getContext().getActivityList();
            // An empty list gets one fallback entry named "default" with id 1, so the spinner
            // always has a selected item for mapFormToTimeEntry to read.
            if (activitys.size() == 0)
                activitys.add(new ActivityRedmine("default", 1));
            final ActivityArrayAdapter activityAdapter =
                            new ActivityArrayAdapter(this, activitys);
            activityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner)findViewById(R.id.timeEntryActivity)).setAdapter(activityAdapter);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (AuthenticationException e)
        {
            e.printStackTrace();
        }
        catch (NotFoundException e)
        {
            e.printStackTrace();
        }
        catch (RedmineException e)
        {
            e.printStackTrace();
        }
        Button button = findViewById(R.id.createTimeentry);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(
                            View v)
            {
                try
                {
                    // Hours text that Float.valueOf cannot parse, such as letters, throws here and
                    // goes to the outer catch instead of reaching the hours check.
                    mapFormToTimeEntry();

                    // validation
                    if (timeEntry.getHours() == null)
                    {
                        // Hours are the only checked field; an empty comment is sent as it is.
                        Util.makeToastForMissingFieldEntries(TimeentryCreateActivity.this, TimeentryCreateActivity.this.getResources().getString(R.string.hours));
                        ((EditText)findViewById(R.id.timeEntryHours)).requestFocus();
                    }
                    else
                    {
                        AsyncRedmineTask ayncRedmine =
                                        new AsyncRedmineTask(TimeentryCreateActivity.this, AsyncRedmineTask.BarText.SAVE, AsyncRedmineTask.BarOps.NOT_CANCELABLE)
                                        {
                                            @Override
                                            protected Object doInBackground(
                                                            Object... arg0)
                                            {
                                                try
                                                {
                                                    // The ticket is fetched again from the server so
                                                    // that the update sends its current state with only
                                                    // the done ratio changed, not the copy loaded when
                                                    // the screen opened.
                                                    issue =
                                                            TimeentryCreateActivity.this.getContext().getRedmineManager().getIssueById(issue.getId());
                                                    issue.setDoneRatio(doneRatioSider.getProgress());
                                                    // The ticket update and its local save come first,
                                                    // so if either one throws, the time entry is not
                                                    // created at all.
                                                    TimeentryCreateActivity.this.getContext().getRedmineManager().updateIssue(issue);
                                                    TimeentryCreateActivity.this.getContext().getDatabaseManager().saveIssue(issue, true, issue.getProject());
                                                    // The entry returned by the server replaces the
                                                    // local one; that returned entry is what gets saved
                                                    // locally and whose issue id is used after the task.
                                                    timeEntry = TimeentryCreateActivity.this.getContext().getRedmineManager().createTimeEntry(timeEntry);
                                                    TimeentryCreateActivity.this.getContext().getDatabaseManager().saveTimeEntry(timeEntry, true);
                                                }
                                                catch (Exception ex)
                                                {
                                                    setException(ex);
                                                }
                                                return null;
                                            }


                                            @Override
                                            protected void onPostExecute()
                                            {
                                                if (!isException())
                                                {
                                                    // refresh after create
                                                    Intent myIntent =
                                                                    new Intent(TimeentryCreateActivity.this, TicketActivity.class);
                                                    // On success the ticket screen is started for the
                                                    // same ticket with a message that the entry was
                                                    // created; this activity does not finish itself
                                                    // here.
                                                    myIntent.putExtra("issueId", timeEntry.getIssueId());
                                                    myIntent.putExtra("statusMessage", TimeentryCreateActivity.this.getContext().getResources().getString(
                                                                    R.string.timeentrycreated));
                                                    startActivity(myIntent);
                                                }
                                            }


                                        };

                        ayncRedmine.execute();
                    }
                }
                catch (Exception ex)
                {
                    handleRedmineConnectException(ex);
                }
            }
        });
    }


    /**
     * Copies activity, comment, hours and the chosen day into the shared timeEntry; the selected
     * spinner item is cast to ActivityRedmine, the type the adapter was built with. Hours typed as
     * "1.5" become 1.5f.
     */
    private void mapFormToTimeEntry()
    {
        timeEntry.setActivityId(((ActivityRedmine)((Spinner)findViewById(R.id.timeEntryActivity)).getSelectedItem()).getActivityId());
        timeEntry.setComment(((EditText)findViewById(R.id.timeEntryComment)).getText().toString());
        EditText hoursInput = findViewById(R.id.timeEntryHours);
        if (!hoursInput.getText().toString().isEmpty())
        {
            timeEntry.setHours(Float.valueOf(hoursInput.getText().toString()));
        }
        else
        {
            // A cleared field clears the hours of an earlier click, so the missing hours are
            // asked for.
            timeEntry.setHours(null);
        }
        // spendOnDate.getTime() gives a Date for the picked day, carrying the clock time the
        // calendar was created with.
        timeEntry.setSpentOn(spendOnDate.getTime());
    }


    @Override
    public boolean isNetrequired()
    {
        return true;
    }
}
