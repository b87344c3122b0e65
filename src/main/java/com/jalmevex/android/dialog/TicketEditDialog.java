/*
 * Edits an issue's done ratio, status, priority, assignee, estimated hours, start and due dates
 * and a note, then saves the issue to the server and the local database. createDialog builds a
 * SyncDialog whose hook calls openEditTicketDialog. That method fills the form from the issue,
 * sets up the date pickers through initDatePickers and shows the AlertDialog. The two date
 * listeners share the startDate and dueDate calendars and the picked flags with the save handler,
 * and they keep the due date no earlier than the start. On save, the form is copied into the issue
 * and an AsyncRedmineTask uploads it. On success, a TicketActivity host has its detail views
 * rewritten by updateAfterTicketEditDialog.
 */
package com.jalmevex.android.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevex.android.R;
import com.jalmevex.android.adapter.PriorityArrayAdapter;
import com.jalmevex.android.adapter.StatusArrayAdapter;
import com.jalmevex.android.adapter.UserArrayAdapter;
import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.handler.TicketActivity;
import com.jalmevex.android.misc.AsyncRedmineTask;
import com.jalmevex.android.misc.RedmineExceptionHandler;
import com.jalmevex.android.model.Priority;
import com.jalmevex.android.model.Status;
import com.jalmevex.android.ta.AuthenticationException;
import com.jalmevex.android.ta.RedmineException;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.ta.beans.User;
import com.jalmevex.android.util.Formatter;
import com.jalmevex.android.util.Util;
import com.jalmevex.android.view.HorizontalSlider;
import com.jalmevex.android.view.SimpleProgressBarView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Creates dialog to edit a ticket
 */
public class TicketEditDialog {

    private RedmineActivityInterface activity;

    /**
     * The issue is edited in place: the save handler writes every form value into it before the
     * upload.
     */
    private Issue issue;

    /**
     * Assigned in openEditTicketDialog and read back on save, so it is null before that method
     * runs.
     */
    private HorizontalSlider doneRatioSider;

    /**
     * The constructor's own Vector of assignee choices, led by a "--" placeholder with id -1 when
     * the issue has no assignee.
     */
    private List<User> users;
    /**
     * Held as passed in; openEditTicketDialog adds a default entry to this same list when it is
     * empty.
     */
    private List<Status> statusList;

    /**
     * Date buttons whose labels updateDisplay rewrites after every pick.
     */
    private Button pickStartDate, pickDueDate;

    /**
     * Picker calendars, seeded by initDatePickers and changed by both listeners; they are copied
     * into the issue only when the matching picked flag is set.
     */
    private Calendar startDate, dueDate;

    /**
     * Set once that date is picked, or moved by the other date's pick; until then a save leaves
     * it as it is.
     */
    private boolean startDatePicked, dueDatePicked;

    /**
     * Trimmed note text from the last save, kept for updateAfterTicketEditDialog; it is null until
     * the save button has been pressed.
     */
    private String notes;

    /**
     * Constructor of TicketEditDialog
     *
     * @param _activity     RedmineActivityInterface
     * @param _issue        Issue
     * @param _users        List<User>
     * @param _statusList   List<Status>
     */
    public TicketEditDialog(RedmineActivityInterface _activity, Issue _issue, List<User> _users, List<Status> _statusList) {
        this.activity = _activity;
        this.issue = _issue;
        this.users = new Vector<User>();
        // Without an assignee, a placeholder comes first so the spinner has an entry meaning none,
        // and its id of -1 makes the save handler leave the assignee alone. An issue that already
        // has an assignee gets no placeholder, so the form offers no way to clear it.
        if (this.issue.getAssignee() == null) {
            User defaultSelection = new User();
            defaultSelection.setFirstName("--");
            defaultSelection.setLastName("");
            defaultSelection.setId(-1);
            this.users.add(defaultSelection);
        }
        // The caller's users follow the placeholder; the caller's own list is not changed.
        this.users.addAll(_users);
        this.statusList = _statusList;
    }

    /**
     * Creating the dialog
     */
    public void createDialog() {
        // Creating the SyncDialog is the whole effect here; the edit form opens only from its
        // hook.
        new SyncDialog(this.activity) {
            @Override
            protected void onModeOnlineOrClickPositive() {
                openEditTicketDialog(activity, issue, users);
            }
        };
    }

    /**
     * Creates the dialog to edit a ticket
     * in database or online
     *
     * @param _context RedmineActivityInterface
     * @param _issue   Issue
     * @param _users   List<User>
     */
    private void openEditTicketDialog(final RedmineActivityInterface _context, final Issue _issue, List<User> _users) {
        LayoutInflater factory = LayoutInflater.from(_context.getActivity());

        final View ticketEditView = factory.inflate(R.layout.ticketedit, null);

        _context.getActivity().setProgressBarVisibility(true);
        this.doneRatioSider = ticketEditView.findViewById(R.id.slider);
        this.doneRatioSider.setProgress(_issue.getDoneRatio());

        // An empty status list gets one entry with id 1, so the spinner has an item and the save
        // handler's cast has something to read. The entry goes into the list given to the
        // constructor, so it stays there for later dialogs from this instance.
        if (this.statusList.size() == 0) {
            this.statusList.add(new Status(Integer.valueOf(1), "default"));
        }
        Spinner statusInput = ticketEditView.findViewById(R.id.status);
        StatusArrayAdapter statusAdapter = new StatusArrayAdapter(_context, this.statusList);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusInput.setAdapter(statusAdapter);
        // The preselection looks up a new Status built from the issue's status id and name, so it
        // depends on how Status compares for equality.
        statusInput.setSelection(((StatusArrayAdapter) statusInput.getAdapter()).getPosition(new Status(_issue.getStatusId(), _issue.getStatusName())));

        List<Priority> priorityList = _context.getContext().getPriorityList();
        // The same fallback as for statuses, applied to the list that the context's
        // getPriorityList returns.
        if (priorityList.size() == 0) {
            priorityList.add(new Priority(Integer.valueOf(1), "default"));
        }
        Spinner priorityInput = ticketEditView.findViewById(R.id.priority);
        PriorityArrayAdapter priorityAdapter = new PriorityArrayAdapter(_context, priorityList);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priorityInput.setAdapter(priorityAdapter);
        priorityInput.setSelection(((PriorityArrayAdapter) priorityInput.getAdapter()).getPosition(new Priority(_issue.getPriorityId(), _issue.getPriorityText())));

        Spinner userInput = ticketEditView.findViewById(R.id.assignee);
        UserArrayAdapter userAdapter = new UserArrayAdapter(_context, _users);
        userAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        userInput.setAdapter(userAdapter);
        User assignee = _issue.getAssignee();
        // Swaps the issue's assignee for the list element with the same id, so getPosition is
        // given an object that is in the adapter; if no element matches, the issue's own object is
        // used.
        for (User user : _users) {
            if (assignee != null && assignee.getId().equals(user.getId())) {
                assignee = user;
                break;
            }
        }
        userInput.setSelection(((UserArrayAdapter) userInput.getAdapter()).getPosition(assignee));

        EditText estimatedhoursInput = ticketEditView.findViewById(R.id.estimatedhours);
        estimatedhoursInput.setText(Formatter.format(this.issue.getEstimatedHours()));

        // Must run after inflation: it looks up the date buttons in this view and calls
        // updateDisplay, which writes their labels.
        initDatePickers(ticketEditView);

        new AlertDialog.Builder(_context.getActivity())
                .setMessage(null)
                .setTitle(String.format(_context.getContext().getResources().getString(R.string.edit_ticket), String.valueOf(_issue.getId())))
                .setView(ticketEditView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // Everything below sits in one try block. A failure such as
                            // unparseable hours reaches RedmineExceptionHandler and no upload
                            // starts.
                            _issue.setDoneRatio(doneRatioSider.getProgress());

                            Spinner statusInput = ticketEditView.findViewById(R.id.status);
                            Status status = (Status) statusInput.getSelectedItem();
                            _issue.setStatusId(status.getId());
                            _issue.setStatusName(status.getName());

                            Spinner priorityInput = ticketEditView.findViewById(R.id.priority);
                            Priority priority = (Priority) priorityInput.getSelectedItem();
                            _issue.setPriorityId(priority.getId());
                            _issue.setPriorityText(priority.getName());

                            Spinner assigneeInput = ticketEditView.findViewById(R.id.assignee);
                            User assignee = (User) assigneeInput.getSelectedItem();
                            // The "--" placeholder has id -1 and is skipped, so choosing it leaves
                            // the issue's assignee as it was.
                            if (assignee.getId() > -1) {
                                _issue.setAssignee(assignee);
                            }

                            EditText estimatedhoursInput = ticketEditView.findViewById(R.id.estimatedhours);
                            // Blank hours keep the old estimate, and "2.5" becomes 2.5f. Text that
                            // Float.valueOf cannot parse throws NumberFormatException into the
                            // outer catch.
                            if (!Util.isEmptyOrNull(estimatedhoursInput.getText().toString().trim())) {
                                _issue.setEstimatedHours(Float.valueOf(estimatedhoursInput.getText().toString().trim()));
                            }

                            // Only a picked date is written, taken from its picker calendar.
                            if (dueDatePicked) {
                                _issue.setDueDate(dueDate.getTime());
                            }
                            if (startDatePicked) {
                                _issue.setStartDate(startDate.getTime());
                            }

                            TextView notesView = ticketEditView.findViewById(R.id.comment);
                            notes = notesView.getText().toString().trim();
                            // A save without a note sends none, not the note of an earlier save.
                            _issue.setNotes(notes.isEmpty() ? null : notes);

                            // The upload runs in the background; issue here is the same object as
                            // _issue, since createDialog passes the field through.
                            new AsyncRedmineTask(activity, AsyncRedmineTask.BarText.SAVE, AsyncRedmineTask.BarOps.NOT_CANCELABLE) {
                                @Override
                                protected Object doInBackground(Object... params) {
                                    try {
                                        // If the server update throws, the local save is skipped
                                        // and the exception is stored for onPostExecute.
                                        activity.getContext().getRedmineManager().updateIssue(issue);
                                        activity.getContext().getDatabaseManager().saveIssue(issue, false, issue.getProject());
                                    } catch (Exception e) {
                                        this.setException(e);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute() {
                                    if (!isException()) {
                                        try {
                                            // The refresh casts the host to TicketActivity and
                                            // looks up its detail views, so other hosts only get
                                            // the toast.
                                            if (activity.getActivity() instanceof TicketActivity) {
                                                updateAfterTicketEditDialog();
                                            }
                                            Toast.makeText(activity.getActivity(), activity.getContext().getResources().getString(R.string.edit_successfull), Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            // If refreshing the screen fails, the error is
                                            // reported like a failed upload, and the success toast
                                            // is not shown.
                                            new RedmineExceptionHandler(activity).handleRedmineConnectException(e);
                                        }
                                    } else {
                                        new RedmineExceptionHandler(activity).handleRedmineConnectException(this.getException());
                                    }
                                }
                            }.execute();
                        } catch (Exception _e) {
                            // Catches errors from reading the form, which happen before any upload
                            // task exists.
                            new RedmineExceptionHandler(_context).handleRedmineConnectException(_e);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
              /* User clicked Cancel */
                    }
                })
                .create()
                .show();
    }

    /**
     * Initialize date pickers
     *
     * @param _ticketEditView View
     */
    private void initDatePickers(View _ticketEditView) {
        // Each picker starts at the issue's own date, or at the current date where it has none.
        this.startDate = Calendar.getInstance();
        this.dueDate = Calendar.getInstance();
        if (this.issue.getStartDate() != null) {
            this.startDate.setTime(this.issue.getStartDate());
        }
        if (this.issue.getDueDate() != null) {
            this.dueDate.setTime(this.issue.getDueDate());
        }

        this.pickStartDate = _ticketEditView.findViewById(R.id.pickStartDate);
        this.pickDueDate = _ticketEditView.findViewById(R.id.pickDueDate);

        this.pickStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                // Each picker opens on its calendar's current value; Calendar.MONTH is zero-based,
                // which is what DatePickerDialog expects.
                new DatePickerDialog(activity.getActivity(), startDateSetListener,
                        startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH),
                        startDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        this.pickDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                new DatePickerDialog(activity.getActivity(), dueDateSetListener,
                        dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH),
                        dueDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The labels show the seeded dates before any pick, so a date shown here is not saved
        // until its picked flag becomes true.
        updateDisplay();
    }

    /**
     * Start date listener
     */
    private DatePickerDialog.OnDateSetListener startDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker _view, int _year,
                                      int _monthOfYear, int _dayOfMonth) {
                    // Calendar.set changes only the year, month and day; the time of day from the
                    // seed stays.
                    startDate.set(_year, _monthOfYear, _dayOfMonth);
                    startDatePicked = true;
                    // A start after the due date pulls the due date to the same day and marks it
                    // picked, so it is saved as well. Example: due is 5 March and start is picked
                    // as 10 March, so due becomes 10 March.
                    if (dueDate.before(startDate)) {
                        dueDate.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
                        dueDatePicked = true;
                    }
                    updateDisplay();
                }
            };

    /**
     * Due date listener
     */
    private DatePickerDialog.OnDateSetListener dueDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker _view, int _year,
                                      int _monthOfYear, int _dayOfMonth) {
                    dueDate.set(_year, _monthOfYear, _dayOfMonth);
                    dueDatePicked = true;
                    // The mirror case: a due date before the start pulls the start back to that
                    // day. Example: start is 10 March and due is picked as 5 March, so start
                    // becomes 5 March and both are saved.
                    if (dueDate.before(startDate)) {
                        startDate.set(dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DAY_OF_MONTH));
                        startDatePicked = true;
                    }
                    updateDisplay();
                }
            };

    /**
     * Updates date button displays
     */
    private void updateDisplay() {
        // Both labels are formatted from the calendars, not from the issue, so they show unsaved
        // picks.
        this.pickStartDate.setText(new StringBuilder().append(this.activity.getActivity().getResources().getString(R.string.ticket_startdate)).append(": ").append(Formatter.formatDate(this.startDate.getTime())));
        this.pickDueDate.setText(new StringBuilder().append(this.activity.getActivity().getResources().getString(R.string.ticket_duedate)).append(": ").append(Formatter.formatDate(this.dueDate.getTime())));
    }

    /**
     * Refreshes content if ticket was edited and dates are mapped to TicketActivity
     *
     * @throws IOException
     * @throws AuthenticationException
     * @throws RedmineException
     */
    private void updateAfterTicketEditDialog() throws IOException, AuthenticationException, RedmineException {
        ((TextView) this.activity.getActivity().findViewById(R.id.ticket_statusname_value)).setText(this.issue.getStatusName());
        ((TextView) this.activity.getActivity().findViewById(R.id.ticket_prioritytext_value)).setText(this.issue.getPriorityText());
        ((TextView) this.activity.getActivity().findViewById(R.id.ticket_assignee_value)).setText(Formatter.format(this.issue.getAssignee()));
        // notes was trimmed in the save handler, so a whitespace-only note adds no comment.
        if (!this.notes.isEmpty()) {
            ((TicketActivity) this.activity.getActivity()).addComment(this.notes);
        }
        ((TextView) this.activity.getActivity().findViewById(R.id.ticket_doneratio_value)).setText(this.issue.getDoneRatio() + " %");
        LinearLayout linearLayout = this.activity.getActivity().findViewById(R.id.ticket_doneratio_image);
        // The old bar is removed before the new one is added, so repeated saves do not stack bars.
        linearLayout.removeAllViews();
        linearLayout.addView(new SimpleProgressBarView(this.activity.getActivity(), 100, 10, Color.GREEN, Color.GRAY, this.issue.getDoneRatio()));
        ((TextView) this.activity.getActivity().findViewById(R.id.ticket_updatedon_value)).setText(Formatter.formatDate(new Date()));
        TextView estimatedhoursInput = this.activity.getActivity().findViewById(R.id.ticket_estimatedhours_value);
        estimatedhoursInput.setText(Formatter.format(this.issue.getEstimatedHours(), " " + this.activity.getActivity().getResources().getString(R.string.hours)));
        ((TextView) activity.getActivity().findViewById(R.id.ticket_startdate_value)).setText(Formatter.formatDate(this.issue.getStartDate()));
        ((TextView) activity.getActivity().findViewById(R.id.ticket_duedate_value)).setText(Formatter.formatDate(this.issue.getDueDate()));
    }

}
