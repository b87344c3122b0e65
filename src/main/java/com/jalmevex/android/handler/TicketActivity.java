/*
 * Shows one tracker issue, fetched by the id in the launching intent, as tables of its fields,
 * custom fields, attachments, comments and time entries, and uploads a picked file or a camera
 * photo as a new attachment. callbackSynchronize fetches the issue, its time entries, the users
 * and the status list in a background task. On the UI thread it then sets the title and calls
 * mapValuesToView. That method builds the shared row width lp before the section builders that
 * read it. Each builder clears its table before filling it, so a later sync redraws the screen
 * without duplicate rows. After an upload succeeds, the activity syncs again so the new attachment
 * is listed.
 */
package com.jalmevex.android.handler;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevex.android.R;
import com.jalmevex.android.constants.RedmineGlobals;
import com.jalmevex.android.misc.AsyncRedmineTask;
import com.jalmevex.android.model.Status;
import com.jalmevex.android.ta.AuthenticationException;
import com.jalmevex.android.ta.RedmineException;
import com.jalmevex.android.ta.beans.CustomField;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.ta.beans.IssueAttachment;
import com.jalmevex.android.ta.beans.Journal;
import com.jalmevex.android.ta.beans.TimeEntry;
import com.jalmevex.android.ta.beans.Upload;
import com.jalmevex.android.ta.beans.User;
import com.jalmevex.android.ta.internal.RedmineXMLParser;
import com.jalmevex.android.util.Formatter;
import com.jalmevex.android.util.Util;
import com.jalmevex.android.view.IssueAttachmentView;
import com.jalmevex.android.view.SimpleProgressBarView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class TicketActivity extends RedmineActivity {

    /**
     * Null until the first background load finishes; every mapping method and uploadFile
     * dereference it, so they must run after that load.
     */
    private Issue           issue;
    /**
     * Set only in mapValuesToView and then shared as the layout width of attachment, comment and
     * time entry rows, including rows that addComment appends.
     */
    private TableRow.LayoutParams  lp;
    /**
     * Filled together with issue; it is summed for the worked hours and listed in the time entry
     * table.
     */
    private List<TimeEntry> timeEntries;
    private List<User>      users;
    private List<Status>           statusList;
    /**
     * Read when the ADD_PICTURE_ATTACHMENT_INTENT result comes back.
     */
    private Uri pictureAttachmentUri;

    /**
     * The getters return the live fields, so they are null before the first successful load.
     */
    public Issue getIssue()            { return    issue;    }
    public List<User> getUsers()       { return    users;    }
    public List<Status>  getStatusList(){ return   statusList;    }
    public TableRow.LayoutParams getLp()        { return    lp;    }

    /**
     * Must be set to the photo's target URI before the camera intent is launched, because the
     * ADD_PICTURE_ATTACHMENT_INTENT result reads it.
     */
    public void setPictureAttachmentUri(Uri _pictureAttachmentUri){
        this.pictureAttachmentUri = _pictureAttachmentUri;
    }

    @Override
    public void onCreate( Bundle _savedInstanceState ) {
        super.onCreate( _savedInstanceState );
        setContentView( R.layout.ticket );
        // The launching intent must carry extras, because getExtras() is dereferenced directly.
        // When a "serverList" entry is present, the server is switched first so that the fetch
        // below goes to that server.
        if( getIntent().getExtras().keySet().contains("serverList") ){
            getContext().switchServer( getIntent().getExtras().getString("serverList") );
        }
        // The initial load reuses the same path as a manual resync.
        callbackSynchronize();
    }

    @Override
    public void callbackSynchronize() {
        // All four fetches run in one try. A failure in any of them stores the exception, and the
        // fields after it keep their old values.
        new AsyncRedmineTask( this, AsyncRedmineTask.BarText.LOAD, AsyncRedmineTask.BarOps.CANCELABLE_FINSH_ACTIVITY ){
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // Bundle.getInt returns 0 when the "issueId" key is absent, so that id is
                    // requested in that case.
                    issue 		  = getActivity().getContext().getIssueById( getActivity().getActivity().getIntent().getExtras().getInt("issueId") );
                    // The time entries are requested for the issue that was just fetched, so this
                    // call must follow getIssueById.
                    timeEntries   = getActivity().getContext().getTimeEntriesForIssueId( issue );
                    users		  = getActivity().getContext().getUsers();
                    statusList	  = getActivity().getContext().getStatusList();
                } catch ( Exception _ex ) {
                    setException( _ex );
                }
                return null;
            }

            @Override
            protected void onPostExecute() {
                // The screen is drawn only when every fetch succeeded; after a failure the
                // previous content stays as it was.
                if(!isException()){
                    // For example, a tracker named "Bug" and issue id 42 give "<app name> - Bug
                    // #42".
                    String title =  getActivity().getActivity().getResources().getString(R.string.app_name) + " - " + issue.getTracker().getName()+" #"+issue.getId();
                    ((TextView) getActivity().getActivity().findViewById( R.id.titletext ) ).setText(title);
                    ((TicketActivity)getActivity()).mapValuesToView();
                }
            }
        }.execute();
    }

    private void mapValuesToView() {
        // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so on a 1080 pixel
        // wide screen the width is 1080.
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics());
        // lp must exist before the section builders below, because they pass it to
        // setLayoutParams.
        lp = new TableRow.LayoutParams(width, TableRow.LayoutParams.WRAP_CONTENT);

        // The sections are filled in screen order: plain fields, custom fields, attachments,
        // comments, then time entries.
        mapIssueValuesToView();
        mapCustomFieldsToView();
        mapAttachmentsToView();
        mapJournalsToView();
        mapTimeEntriesToView();
    }

    private void mapIssueValuesToView() {
        ((TextView) findViewById(R.id.ticket_subject_value)).			setText( issue.getSubject());

        ((TextView) findViewById(R.id.ticket_project_value)).			setText( Formatter.format(issue.getProject()));
        ((TextView) findViewById(R.id.ticket_targetversion_value)).		setText( Formatter.format(issue.getTargetVersion()));

        ((TextView) findViewById(R.id.ticket_author_value)).			setText( Formatter.format(issue.getAuthor()));
        ((TextView) findViewById(R.id.ticket_createdon_value)).			setText( Formatter.formatDate( issue.getCreatedOn()) );

        ((TextView) findViewById(R.id.ticket_statusname_value)).		setText( issue.getStatusName() );

        ((TextView) findViewById(R.id.ticket_startdate_value)).			setText( Formatter.formatDate(issue.getStartDate()));

        ((TextView) findViewById(R.id.ticket_prioritytext_value)).		setText( issue.getPriorityText());

        ((TextView) findViewById(R.id.ticket_duedate_value)).			setText( Formatter.formatDate(issue.getDueDate()));

        ((TextView) findViewById(R.id.ticket_assignee_value)).			setText(  Formatter.format(issue.getAssignee() ) );
        ((TextView) findViewById(R.id.ticket_doneratio_value)).			setText( issue.getDoneRatio()+" %" );
        LinearLayout progressBar = findViewById(R.id.ticket_doneratio_image);
        // Clearing the container keeps a resync from stacking a second progress bar next to the
        // old one.
        progressBar.removeAllViews();
        progressBar.addView(
                new SimpleProgressBarView(this,100,10,Color.GREEN,Color.GRAY,issue.getDoneRatio())
        );

        ((TextView) findViewById(R.id.ticket_estimatedhours_value)).	setText(Formatter.format(issue.getEstimatedHours(), " "+getResources().getString(R.string.hours)));

        // The worked hours are the sum over all loaded time entries. For example, entries of 1.5
        // and 2.0 hours show "3.5 hours", and an empty list shows "0.0 hours".
        Float hours = new Float(0);
        for(TimeEntry timeEntry : timeEntries){
            hours += timeEntry.getHours();
        }
        ((TextView) findViewById(R.id.ticket_workedhours_value)).			setText( hours+" "+getResources().getString(R.string.hours));

        ((TextView) findViewById(R.id.ticket_updatedon_value)).			setText(Formatter.formatDate( issue.getUpdatedOn() ));
        ((TextView) findViewById(R.id.ticket_description_value)).		  setText( issue.getDescription() );
    }

    private void mapCustomFieldsToView() {
        // The table is rebuilt only when there are custom fields. Each field adds two rows: a
        // headline row with its name, then a value row.
        if( issue.getCustomFields().size() > 0 ){

            TableLayout customFieldTable = findViewById(R.id.ticket_custom_fields);
            customFieldTable.removeAllViews();

            for( CustomField customField : issue.getCustomFields() ){
                TableRow row = new TableRow(this);
                // The template is inflated without a parent. Its root is added to the new row
                // directly below.
                LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.ticketheadlinetemplate, null);
                TextView tV = linearLayout.findViewById( R.id.ticket_row_headline );
                tV.setText(customField.getName());
                row.addView(linearLayout);
                customFieldTable.addView(row);

                TableRow row1 = new TableRow(this);
                LinearLayout linearLayout1 = (LinearLayout) getLayoutInflater().inflate(R.layout.ticketvaluetemplate, null);
                TextView tV1 = linearLayout1.findViewById( R.id.ticket_row_value );
                tV1.setText(customField.getValue());
                row1.addView(linearLayout1);
                customFieldTable.addView(row1);

            }

        }
    }

    private void mapAttachmentsToView() {
        TableLayout ticketAttachmentTable = findViewById(R.id.ticketattachments);
        ticketAttachmentTable.removeAllViews();
        // INVISIBLE hides the table but keeps its space. The headline row is still added, so it
        // reappears as soon as the table is shown.
        if(issue.getAttachments().size() == 0){ ticketAttachmentTable.setVisibility( View.INVISIBLE );
        }else{ 					 				ticketAttachmentTable.setVisibility( View.VISIBLE );}

        {
            TableRow row = new TableRow(this);
            LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.ticketheadlinetemplate, null);
            TextView tV = linearLayout.findViewById( R.id.ticket_row_headline );
            tV.setText( getResources().getString(R.string.attachments) );
            row.addView( linearLayout );
            ticketAttachmentTable.addView( row );
        }
        // Each attachment gets its own row. Its view is wrapped in a LinearLayout sized by lp and
        // is given the issue as well as the attachment.
        for(IssueAttachment attachment : issue.getAttachments()){

            TableRow row = new TableRow(this);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setLayoutParams( lp );

            linearLayout.addView(
                    new IssueAttachmentView(this, issue, attachment)
            );

            row.addView( linearLayout );
            ticketAttachmentTable.addView( row );
        }
    }

    private void mapJournalsToView() {
        TableLayout ticketJournalsTable = findViewById(R.id.ticketjournals);
        ticketJournalsTable.removeAllViews();

        // Visibility depends on the raw journal count. If every journal is skipped below, the
        // table shows only its headline.
        if( issue.getJournals().size() == 0 ){ ticketJournalsTable.setVisibility( View.INVISIBLE );
        }else{ 					 				   ticketJournalsTable.setVisibility( View.VISIBLE );}
        {
            TableRow row = new TableRow(this);
            LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.ticketheadlinetemplate, null);
            TextView tV2 = linearLayout.findViewById( R.id.ticket_row_headline );
            tV2.setText( getResources().getString(R.string.comments) );
            row.addView( linearLayout );
            ticketJournalsTable.addView( row );
        }
        for(Journal journal : issue.getJournals()){
            // Journals with null or empty notes produce no row.
            if( journal.getNotes()== null || journal.getNotes().isEmpty() ){ continue; }
            TableRow row = new TableRow(this);

            LinearLayout linearLayout3 = (LinearLayout) getLayoutInflater().inflate(R.layout.ticketvaluetemplate, null);
            TextView tV3 = linearLayout3.findViewById( R.id.ticket_row_value );
            tV3.setLayoutParams( lp );
            // The text reads "<date>, <user>:\n<notes>\n", the same shape that addComment appends.
            tV3.setText(
                    Formatter.formatDate( journal.getCreatedOn() )+", "+Formatter.format(journal.getUser())+":\n"+journal.getNotes()+"\n"
            );

            row.addView( linearLayout3 );
            ticketJournalsTable.addView( row );
        }
    }

    private void mapTimeEntriesToView() {
        TableLayout ticketTimeentriesTable = findViewById(R.id.tickettimeentries);
        ticketTimeentriesTable.removeAllViews();

        // An empty time entry list hides the table, following the same rule as the other sections.
        if( timeEntries.size() == 0 ){ ticketTimeentriesTable.setVisibility( View.INVISIBLE );
        }else{ 					 	   ticketTimeentriesTable.setVisibility( View.VISIBLE );}
        {
            TableRow row = new TableRow(this);
            LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.ticketheadlinetemplate, null);
            TextView tV2 = linearLayout.findViewById( R.id.ticket_row_headline );
            tV2.setText( getResources().getString(R.string.timeentries) );
            row.addView( linearLayout );
            ticketTimeentriesTable.addView( row );
        }
        for(TimeEntry timeEntry : timeEntries){
            TableRow row = new TableRow(this);
            // Each entry becomes one multi-line block of localized label and value pairs. For
            // example, an entry of 2.0 hours shows a line like "Hours: 2.0", and a null comment
            // prints as "null".
            String timeEntriesView =
                    getResources().getString(R.string.date)+": "+Formatter.formatDate( timeEntry.getSpentOn() ) +"\n"+
                            getResources().getString(R.string.user)+": "+Formatter.format( timeEntry.getUserName()) +"\n"+
                            getResources().getString(R.string.activity)+": "+ timeEntry.getActivityName()+"\n"+
                            getResources().getString(R.string.hours)+": "+ timeEntry.getHours()+"\n"+
                            getResources().getString(R.string.comment)+": "+ timeEntry.getComment()+"\n";
            LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.ticketvaluetemplate, null);
            TextView tV3 = linearLayout.findViewById( R.id.ticket_row_value );
            tV3.setLayoutParams( lp );
            tV3.setText( timeEntriesView );

            row.addView( linearLayout );
            ticketTimeentriesTable.addView( row );
        }
    }

    /**
     * This only appends a row for the given note to the comment table, stamped with the current
     * time and the current user; the shown code sends nothing to the server. lp must already be
     * set by a completed load.
     */
    public void addComment( String _note ) throws IOException, AuthenticationException, RedmineException {
        TableLayout ticketJournalsTable = findViewById(R.id.ticketjournals);

        // The table may have been hidden with no comments, and it now holds at least this one.
        ticketJournalsTable.setVisibility( View.VISIBLE );

        TableRow row = new TableRow(this);

        LinearLayout linearLayout3 = (LinearLayout) getLayoutInflater().inflate(R.layout.ticketvaluetemplate, null);
        TextView tV3 = linearLayout3.findViewById( R.id.ticket_row_value );
        tV3.setLayoutParams( getLp() );
        tV3.setText(
                Formatter.formatDate( new Date() )+", "+Formatter.format( getContext().getCurrentUser() )+":\n"+_note+"\n"
        );

        row.addView( linearLayout3 );
        ticketJournalsTable.addView( row );
    }

    @Override
    protected void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
        // Cancelled or failed results and unknown request codes are ignored.
        if( _resultCode == RESULT_OK ){
            switch( _requestCode ){
                // file picked from a chooser
                case RedmineGlobals.ADD_ATTACHMENT_INTENT:
                    // The chooser returns the picked file's URI as the intent data.
                    Uri selectedFile = _intent.getData();
                    uploadFile(selectedFile);
                    break;
                // photo taken for an attachment
                case RedmineGlobals.ADD_PICTURE_ATTACHMENT_INTENT:
                    // The photo's URI comes from setPictureAttachmentUri, not from the returned
                    // intent.
                    uploadFile(pictureAttachmentUri);
                    break;
            }
        }
    }

    private void uploadFile( Uri _uri ) {
        // The URI goes in as a task parameter and is read back through getParams()[0] in the
        // background.
        new AsyncRedmineTask( this, AsyncRedmineTask.BarText.SAVE, AsyncRedmineTask.BarOps.NOT_CANCELABLE, _uri ){
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Uri    uri    = (Uri) getParams()[0];
                    // A file-scheme URI's path is used directly as a local file path.
                    File   file   = new File( uri.getPath() );
                    // A content URI's path is no file's path, so it is resolved to a real media
                    // path first.
                    if( uri.getScheme().equals("content")){ file = new File(Util.getRealPathFromMediaURI( getActivity().getActivity(), uri ));}
                    // The file's bytes are streamed to the server. The XML response is parsed into
                    // an Upload that is then sent with the issue update.
                    Upload upload = RedmineXMLParser.parseObjectFromXML(Upload.class, getActivity().getContext().getRedmineManager().upload( new FileInputStream(file) ));
                    upload.setFilename(file.getName());
                    ContentResolver cR = getActivity().getContext().getContentResolver();
                    // The MIME type comes from the activity context's ContentResolver for the same
                    // URI.
                    upload.setContentType(cR.getType(uri));
                    List<Upload> uploads = new Vector<Upload>();
                    uploads.add(upload);
                    // Replaces the issue's upload list with this single upload; the updateIssue
                    // call on the next line is what attaches it to the ticket. A note that an
                    // earlier comment or edit already sent is not sent again.
                    issue.setUploads(uploads);
                    issue.setNotes(null);
                    // The issue, with its single upload and no notes, is sent back to the server.
                    getActivity().getContext().getRedmineManager().updateIssue( issue );
                } catch ( Exception _ex ) {
                    setException( _ex );
                }
                return null;
            }

            @Override
            protected void onPostExecute() {
                // After a successful upload, a long toast confirms it. A full resync then reloads
                // the issue so that its attachment table includes the new file.
                if(!isException()){
                    Toast t = Toast.makeText( getActivity().getActivity(), TicketActivity.this.getContext().getResources().getString(R.string.attachment_uploaded) , Toast.LENGTH_LONG);
                    t.show();
                    getActivity().callbackSynchronize();
                }
            }
        }.execute();
    }

    @Override
    public boolean isNetrequired() {
        // This activity always answers false here, regardless of its state.
        return false;
    }

}
