/*
 * Shows the tickets of one project and narrows them with status, priority and assignee filters.
 * onCreate reads the "projectId" and "showClosed" extras and binds the list view to
 * filteredIssues. It then loads the project from the database manager and its issues in the
 * background. On success initForm builds the three filter spinners from the loaded issues. issues
 * holds everything loaded and filteredIssues the part that passes all three spinners, rebuilt on
 * every spinner change. Toggling the closed-tickets box reloads issues through reloadTicketList,
 * which appends new filter values and then filters again.
 */
package com.jalmevex.android.handler;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmevex.android.R;
import com.jalmevex.android.adapter.TicketArrayAdapter;
import com.jalmevex.android.adapter.UserArrayAdapter;
import com.jalmevex.android.misc.AsyncRedmineTask;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.ta.beans.Project;
import com.jalmevex.android.ta.beans.User;

import java.util.List;
import java.util.Vector;

public class TicketListActivity extends RedmineActivity
{
    /**
     * Stays 0 when the extras are missing, because the exception from reading them is ignored.
     */
    private int projectId;
    private List<Issue> issues = new Vector<Issue>();
    /**
     * The list adapter is built on this list, so it is cleared and refilled in place, never
     * replaced.
     */
    private List<Issue> filteredIssues = new Vector<Issue>();
    private ListView listView;
    private CheckBox includeClosedTickets;
    private TicketArrayAdapter ticketArrayAdapter;
    private Spinner ticketPriorityfilter;
    private Spinner ticketStatusfilter;
    private Spinner ticketassigneefilter;
    private Project project;
    private boolean showClosed = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticketlist);

        try
        {
            projectId = getIntent().getExtras().getInt("projectId");
            showClosed = getIntent().getExtras().getBoolean("showClosed");
        } catch (Exception e)
        {
        }

        listView = findViewById(R.id.ticketlist);

        ticketArrayAdapter = new TicketArrayAdapter(this, filteredIssues);
        listView.setAdapter(ticketArrayAdapter);

        includeClosedTickets = findViewById(R.id.includeclosedtickets);
        // In offline mode the box is forced on and disabled below, so closed tickets are always
        // included offline.
        includeClosedTickets.setChecked(showClosed || getContext().isOfflineMode());
        // Toggling reloads tickets with the new flag, or loads the whole screen while no load has
        // built the filters yet. The listener is attached after setChecked, so the initial state
        // does not trigger a reload.
        includeClosedTickets.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // A null status spinner means no load has succeeded yet, so the whole screen is
                // loaded rather than only the tickets.
                if (ticketStatusfilter == null)
                    callbackSynchronize();
                else
                    reloadTicketList();
            }
        });
        includeClosedTickets.setEnabled(!getContext().isOfflineMode());
        callbackSynchronize();
    }

    public void callbackSynchronize()
    {
        new AsyncRedmineTask(TicketListActivity.this, AsyncRedmineTask.BarText.LOAD, AsyncRedmineTask.BarOps.CANCELABLE_FINSH_ACTIVITY)
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                try
                {
                    project = getContext().getDatabaseManager().getProjectById(projectId);
                    issues.clear();
                    // The checkbox decides whether closed issues are included in the fetch.
                    issues.addAll(getContext().getIssues(includeClosedTickets.isChecked(), project));
                } catch (Exception e)
                {
                    setException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute()
            {
                if (!isException())
                {
                    String title = getResources().getString(R.string.tickets) + ": " + project.getName();
                    TextView titletext = findViewById(R.id.titletext);
                    titletext.setText(title);
                    // The list is filled later, by filterIssueList, which the spinner listeners
                    // that initForm attaches call.
                    ticketArrayAdapter.notifyDataSetChanged();
                    initForm();
                }
            }

        }.execute();

    }

    private void reloadTicketList()
    {
        new AsyncRedmineTask(TicketListActivity.this, AsyncRedmineTask.BarText.LOAD, AsyncRedmineTask.BarOps.CANCELABLE_FINSH_ACTIVITY)
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                try
                {
                    // The project from the first load is reused and not read again.
                    issues.clear();
                    issues.addAll(getContext().getIssues(includeClosedTickets.isChecked(), project));
                } catch (Exception e)
                {
                    setException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute()
            {
                if (!isException())
                {
                    ticketArrayAdapter.notifyDataSetChanged();
                    // updateFilter runs first so that values from the new issues are selectable;
                    // filterIssueList then rebuilds the visible list from the current selections.
                    updateFilter();
                    filterIssueList();
                }
            }

        }.execute();

    }

    private void initForm()
    {
        // One listener serves all three spinners, so any change reapplies every filter at once.
        AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                filterIssueList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }

        };
        ticketStatusfilter = findViewById(R.id.ticketstatusfilter);
        ArrayAdapter<String> ticketStatusAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getIssueStatusList());
        ticketStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ticketStatusfilter.setAdapter(ticketStatusAdapter);
        ticketStatusfilter.setOnItemSelectedListener(selectListener);

        ticketPriorityfilter = findViewById(R.id.ticketpriorityfilter);
        ArrayAdapter<String> ticketPriorityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getIssuePriorityList());
        ticketPriorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ticketPriorityfilter.setAdapter(ticketPriorityAdapter);
        ticketPriorityfilter.setOnItemSelectedListener(selectListener);

        ticketassigneefilter = findViewById(R.id.ticketassigneefilter);
        UserArrayAdapter userAdapter = new UserArrayAdapter(this, getIssuesAssigneeList());
        userAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ticketassigneefilter.setAdapter(userAdapter);
        ticketassigneefilter.setOnItemSelectedListener(selectListener);
    }

    private void updateFilter()
    {
        // Values are only appended, so a status that no longer occurs stays selectable and gives
        // an empty list. Example: [all, New] after a reload that adds a Closed issue becomes [all,
        // New, Closed].
        ArrayAdapter<String> ticketStatusFilterAdapter = (ArrayAdapter<String>) ticketStatusfilter.getAdapter();
        List<String> issueStatusList = getIssueStatusList();
        for (String status : issueStatusList)
            if (ticketStatusFilterAdapter.getPosition(status) < 0)
                ticketStatusFilterAdapter.add(status);
        ticketStatusFilterAdapter.notifyDataSetChanged();
        ArrayAdapter<String> ticketPriorityFilterAdapter = (ArrayAdapter<String>) ticketPriorityfilter.getAdapter();
        List<String> issuePriorityList = getIssuePriorityList();
        for (String priority : issuePriorityList)
            if (ticketPriorityFilterAdapter.getPosition(priority) < 0)
                ticketPriorityFilterAdapter.add(priority);
        ticketPriorityFilterAdapter.notifyDataSetChanged();
        UserArrayAdapter ticketAssigneeFilterAdapter = (UserArrayAdapter) ticketassigneefilter.getAdapter();
        List<User> issueAssigneeList = getIssuesAssigneeList();
        // Whether an assignee is already listed depends on User's equals, as with contains in
        // getIssuesAssigneeList.
        for (User assignee : issueAssigneeList)
            if (ticketAssigneeFilterAdapter.getPosition(assignee) < 0)
                ticketAssigneeFilterAdapter.add(assignee);
        ticketAssigneeFilterAdapter.notifyDataSetChanged();
    }

    private void filterIssueList()
    {
        filteredIssues.clear();
        for (Issue issue : issues)
        {
            // An issue is kept only if it passes all three filters. Each filter passes it when its
            // spinner is on the "all" entry or matches the issue's value. For the assignee, "all"
            // is the placeholder with id -1, and an issue with no assignee passes only under that
            // placeholder.
            if ((ticketStatusfilter.getSelectedItem().equals(getResources().getString(R.string.all)) || ticketStatusfilter.getSelectedItem().equals(issue.getStatusName())))
                if ((ticketPriorityfilter.getSelectedItem().equals(getResources().getString(R.string.all)) || ticketPriorityfilter.getSelectedItem().equals(issue.getPriorityText())))
                    if (((User) ticketassigneefilter.getSelectedItem()).getId().equals(-1) || ticketassigneefilter.getSelectedItem().equals(issue.getAssignee())) 
                        filteredIssues.add(issue);
        }
        ticketArrayAdapter.notifyDataSetChanged();
    }

    private List<String> getIssueStatusList()
    {
        // The localized "all" entry comes first, then each distinct non-null status in the order
        // it first appears.
        List<String> statuslist = new Vector<String>();
        statuslist.add(getResources().getString(R.string.all));
        for (Issue issue : issues)
            if (issue.getStatusName() != null && !statuslist.contains(issue.getStatusName()))
                statuslist.add(issue.getStatusName());
        return statuslist;
    }

    private List<String> getIssuePriorityList()
    {
        // Built the same way as the status list, from the issues' priority texts.
        List<String> prioritylist = new Vector<String>();
        prioritylist.add(getResources().getString(R.string.all));
        for (Issue issue : issues)
            if (issue.getPriorityText() != null && !prioritylist.contains(issue.getPriorityText()))
                prioritylist.add(issue.getPriorityText());
        return prioritylist;
    }

    private List<User> getIssuesAssigneeList()
    {
        // The placeholder with id -1 stands for all assignees; assignees with no id are left out.
        List<User> userlist = new Vector<User>();
        User dummy = new User();
        dummy.setFirstName(getResources().getString(R.string.all));
        dummy.setLastName("");
        dummy.setId(-1);
        userlist.add(dummy);
        for (Issue issue : issues)
            if (issue.getAssignee() != null && issue.getAssignee().getId() != null && !userlist.contains(issue.getAssignee()))
                userlist.add(issue.getAssignee());
        return userlist;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Offline mode is checked again, so the box becomes usable when the app goes online; its
        // checked state is not changed here.
        includeClosedTickets.setEnabled(!getContext().isOfflineMode());
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    public boolean isNetrequired()
    {
        return false;
    }

}
