/*
 * Lets the user create a new ticket for the project given by the "projectId" intent extra. On
 * creation a background task loads that project, trying the context first and then the database
 * manager, and builds the assignee list behind a placeholder entry. Only when that load succeeds
 * does the UI thread set the title and build a fresh issue, the spinners and the two date buttons.
 * The date buttons share startDate and dueDate with their listeners, which keep the due date from
 * falling before the start date. Pressing create copies the form into the shared issue, checks the
 * subject, then saves it in a second background task and opens the saved ticket.
 */
package com.jalmevex.android.handler;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmevex.android.R;
import com.jalmevex.android.adapter.PriorityArrayAdapter;
import com.jalmevex.android.adapter.TrackerArrayAdapter;
import com.jalmevex.android.adapter.UserArrayAdapter;
import com.jalmevex.android.misc.AsyncRedmineTask;
import com.jalmevex.android.model.Priority;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.ta.beans.Project;
import com.jalmevex.android.ta.beans.Tracker;
import com.jalmevex.android.ta.beans.User;
import com.jalmevex.android.util.Formatter;
import com.jalmevex.android.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class TicketCreateActivity extends RedmineActivity
{
    /**
     * Assignee choices for the spinner; entry 0 is a placeholder with id -1, which mapFormToIssue
     * turns into no assignee.
     */
    private List<User> users;
    /**
     * Built by initIssue and filled by mapFormToIssue; after a successful save it is replaced by
     * the issue createIssue returns, whose id is then passed on.
     */
    private Issue issue;

    private Project project;
    private Button pickStartDate;
    private Button pickDueDate;
    /**
     * Both calendars are null until initDatePickers runs; the pick buttons read them only when
     * clicked, which happens after that.
     */
    private Calendar startDate;
    private Calendar dueDate;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticketcreate);
        // All of the form is set up from this task's onPostExecute, so the widgets have no
        // adapters or listeners until the load finishes.
        callbackSynchronize();
    }

    public void callbackSynchronize()
    {
        new AsyncRedmineTask(TicketCreateActivity.this, AsyncRedmineTask.BarText.LOAD, AsyncRedmineTask.BarOps.CANCELABLE_FINSH_ACTIVITY)
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                try
                {
                    // If the context lookup throws, the project is read from the database manager
                    // instead; only a failure there as well reaches setException.
                    try
                    {
                        project = getContext().getProjectById(getIntent().getExtras().getInt("projectId"));
                    } catch (Exception e)
                    {
                        project = getContext().getDatabaseManager().getProjectById(getIntent().getExtras().getInt("projectId"));
                    }
                    // The placeholder is added first, so it is the spinner's initial selection and
                    // a new ticket starts unassigned.
                    users = new Vector<User>();
                    User dummy = new User();
                    dummy.setFirstName("--");
                    dummy.setLastName("");
                    dummy.setId(-1);
                    users.add(dummy);
                    users.addAll(getContext().getUsers());
                } catch (Exception e)
                {
                    setException(e);
                }

                return null;
            }

            @Override
            protected void onPostExecute()
            {
                // project is set only on success, so the title and form are built only in that
                // case.
                if (!isException())
                {
                    String title = getResources().getString(R.string.newticket) + " - " + getResources().getString(R.string.project) + ": " + project.getName();
                    TextView titletext = findViewById(R.id.titletext);
                    titletext.setText(title);
                    // These three run in one pass on the UI thread, so the issue and both
                    // calendars exist before the create button can be pressed.
                    initIssue();
                    initForm();
                    initDatePickers();
                }
            }

        }.execute();

    }

    private void initDatePickers()
    {
        pickStartDate = findViewById(R.id.pickStartDate);
        pickDueDate = findViewById(R.id.pickDueDate);
        pickStartDate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                new DatePickerDialog(TicketCreateActivity.this, startDateSetListener, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate
                        .get(Calendar.DAY_OF_MONTH)).show();
            }

        });

        pickDueDate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                new DatePickerDialog(TicketCreateActivity.this, dueDateSetListener, dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DAY_OF_MONTH))
                        .show();
            }

        });

        // Both dates start at the current moment, and updateDisplay puts them on the button
        // labels.
        startDate = Calendar.getInstance();
        dueDate = Calendar.getInstance();
        updateDisplay();
    }

    private void updateDisplay()
    {
        pickStartDate.setText(new StringBuilder().append(getResources().getString(R.string.ticket_startdate)).append(": ").append(Formatter.formatDate(startDate.getTime())));
        pickDueDate.setText(new StringBuilder().append(getResources().getString(R.string.ticket_duedate)).append(": ").append(Formatter.formatDate(dueDate.getTime())));
    }

    private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // A start date after the due date moves the due date to that same day. Example: due 5
            // March, start picked as 9 March, so due becomes 9 March.
            startDate.set(year, monthOfYear, dayOfMonth);
            if (dueDate.before(startDate))
                dueDate.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
            updateDisplay();
        }
    };

    private DatePickerDialog.OnDateSetListener dueDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // This mirrors the start listener: a due date before the start date pulls the start
            // date back to that day.
            dueDate.set(year, monthOfYear, dayOfMonth);
            if (dueDate.before(startDate))
                startDate.set(dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DAY_OF_MONTH));
            updateDisplay();
        }
    };

    private void initIssue()
    {
        issue = new Issue();
        // If fetching the current user fails, the error is reported and the issue still gets the
        // defaults below: status id 1, 0 done and 0 estimated hours.
        try
        {
            issue.setAuthor(getContext().getCurrentUser());
        } catch (Exception e)
        {
            handleRedmineConnectException(e);
        }
        issue.setCreatedOn(new Date());
        issue.setStatusId(1);
        issue.setDoneRatio(0);
        issue.setEstimatedHours(new Float(0));
    }

    private void initForm()
    {
        // Only trackers attached to this project are offered.
        TrackerArrayAdapter trackerAdapter = new TrackerArrayAdapter(this, project.getTrackers());
        trackerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner trackerviewId = findViewById(R.id.tracker);
        trackerviewId.setAdapter(trackerAdapter);

        // add the shared priorites
        List<Priority> priorities = getContext().getPriorityList();
        // When no priorities are known, one entry with id 1 is added so the spinner is not empty
        // and mapFormToIssue finds a selection.
        if (priorities.size() == 0)
            priorities.add(new Priority(1, "default"));
        PriorityArrayAdapter priorityAdapter = new PriorityArrayAdapter(this, priorities);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner priorityviewId = findViewById(R.id.priority);
        priorityviewId.setAdapter(priorityAdapter);

        // add other users
        UserArrayAdapter userAdapter = new UserArrayAdapter(this, users);
        userAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner assignee = findViewById(R.id.assignee);
        assignee.setAdapter(userAdapter);

        // add the listener
        Button createTicket = findViewById(R.id.createTicket);
        createTicket.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                try
                {
                    mapFormToIssue();
                    // mapFormToIssue has trimmed the subject, so a subject of only spaces counts
                    // as empty; the toast names the field and focus moves to it.
                    if (issue.getSubject().isEmpty())
                    {
                        Util.makeToastForMissingFieldEntries(TicketCreateActivity.this, getResources().getString(R.string.ticket_subject));
                        ((EditText) findViewById(R.id.subject)).requestFocus();
                    } else
                    {
                        new AsyncRedmineTask(TicketCreateActivity.this, AsyncRedmineTask.BarText.SAVE, AsyncRedmineTask.BarOps.NOT_CANCELABLE)
                        {

                            @Override
                            protected Object doInBackground(Object... params)
                            {
                                try
                                {
                                    // The issue the server returns replaces the local one; that
                                    // returned issue is the one stored locally, under its own
                                    // project.
                                    issue = getContext().getRedmineManager().createIssue(project.getIdentifier(), issue);
                                    getContext().getDatabaseManager().saveIssue(issue, true, issue.getProject());
                                } catch (Exception e)
                                {
                                    setException(e);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute()
                            {
                                // Only a successful save opens TicketActivity, with the id the
                                // server assigned.
                                if (!isException())
                                {
                                    Intent myIntent = new Intent(TicketCreateActivity.this, TicketActivity.class);
                                    myIntent.putExtra("issueId", issue.getId());
                                    startActivity(myIntent);
                                }
                            }
                        }.execute();
                    }
                } catch (Exception e)
                {
                    // Errors from mapFormToIssue end here, such as the NumberFormatException
                    // Float.valueOf throws for estimated hours that are not a number.
                    handleRedmineConnectException(e);
                }
            }
        });

    }

    /**
     * Copies the form into issue. The priority is set only when one is selected. The placeholder
     * assignee (id -1) unsets the assignee. Blank estimated hours give 0, as in initIssue. The
     * subject is trimmed and the description is not.
     */
    private void mapFormToIssue()
    {
        // getSelectedItem gives null when the spinner has no entries, and the issue's tracker is
        // then null.
        issue.setTracker((Tracker) ((Spinner) findViewById(R.id.tracker)).getSelectedItem());

        Priority priority = (Priority) ((Spinner) findViewById(R.id.priority)).getSelectedItem();

        if (priority != null)
        {
            issue.setPriorityId(priority.getId());
            issue.setPriorityText(priority.getName());
        }

        User assignee = (User) (((Spinner) findViewById(R.id.assignee)).getSelectedItem());
        if (assignee.getId() > -1)
            issue.setAssignee(assignee);
        else
            issue.setAssignee(null);

        // Example: "  2.5 " is trimmed and parses to 2.5; "abc" throws, and the create listener
        // handles it.
        String estHrs = ((EditText) findViewById(R.id.estimatedhours)).getText().toString().trim();
        if (!Util.isEmptyOrNull(estHrs))
            issue.setEstimatedHours(Float.valueOf(estHrs));
        else
            issue.setEstimatedHours(new Float(0));

        issue.setSubject(((EditText) findViewById(R.id.subject)).getText().toString().trim());

        issue.setDescription(((EditText) findViewById(R.id.description)).getText().toString());
        // Each calendar keeps the time of day it had when initDatePickers created it; the pickers
        // change only the year, month and day.
        issue.setDueDate(dueDate.getTime());
        issue.setProject(project);

        issue.setStartDate(startDate.getTime());
    }

    /**
     * The create screen needs a connection; the list screen returns false here.
     */
    public boolean isNetrequired()
    {
        return true;
    }

}
