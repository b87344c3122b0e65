/*
 * Lets the user write a comment on one issue and sends it to the server. createDialog only builds
 * a SyncDialog, and its onModeOnlineOrClickPositive hook opens the comment form; nothing is shown
 * or saved before that hook runs. On save, non-blank text becomes the issue's notes. A background
 * AsyncRedmineTask then pushes the issue through the Redmine manager and stores it in the local
 * database. On success, a TicketActivity host gets the comment appended and a toast confirms; any
 * failure goes to RedmineExceptionHandler.
 */
package com.jalmevex.android.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalmevex.android.R;
import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.handler.TicketActivity;
import com.jalmevex.android.misc.AsyncRedmineTask;
import com.jalmevex.android.misc.RedmineExceptionHandler;
import com.jalmevex.android.ta.AuthenticationException;
import com.jalmevex.android.ta.RedmineException;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.util.Util;

import java.io.IOException;

/**
 * Creates dialog for comment add.
 */
public class CommentCreateDialog {

    private RedmineActivityInterface activity;
    /**
     * The issue is changed in place: the save handler overwrites its notes before the upload.
     */
    private Issue issue;

    public CommentCreateDialog(RedmineActivityInterface _activity, Issue _issue) {
        this.activity = _activity;
        this.issue = _issue;
    }

    /**
     * Creates the dialog for comment create
     */
    public void createDialog() {
        // Constructing the anonymous SyncDialog is this method's whole effect; the comment form
        // opens only from its hook, using the fields set in the constructor.
        new SyncDialog(this.activity) {
            @Override
            protected void onModeOnlineOrClickPositive() {
                openAddCommentDialog(activity, issue);
            }
        };
    }

    /**
     * Creates the dialog for comment create
     *
     * @param _context RedmineActivityInterface
     * @param _issue   Issue
     */
    private void openAddCommentDialog(final RedmineActivityInterface _context, final Issue _issue) {
        LayoutInflater factory = LayoutInflater.from(_context.getActivity());
        final View textEntryView = factory.inflate(R.layout.journalcreate, null);
        new AlertDialog.Builder(_context.getActivity())
                .setMessage("#" + _issue.getId() + " " + _issue.getSubject())
                .setTitle(R.string.add_comment)
                .setView(textEntryView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText issueComment = textEntryView.findViewById(R.id.issueComment);
                        // Blank or whitespace-only text, such as "   ", shows a toast naming the
                        // comment field, and nothing is sent.
                        if (issueComment.getText().toString().trim().isEmpty()) {
                            Util.makeToastForMissingFieldEntries(_context.getActivity(), _context.getActivity().getResources().getString(R.string.comment));
                        } else {
                            // The untrimmed text is stored, so leading or trailing spaces reach
                            // the server as typed.
                            _issue.setNotes(issueComment.getText().toString());
                            // Runs the upload off the UI thread with a non-cancelable save bar;
                            // activity and issue here are the outer fields, the same objects
                            // passed in as _context and _issue.
                            new AsyncRedmineTask(_context, AsyncRedmineTask.BarText.SAVE, AsyncRedmineTask.BarOps.NOT_CANCELABLE) {
                                @Override
                                protected Object doInBackground(Object... params) {
                                    try {
                                        // The server update comes first; if it throws, the local
                                        // save is skipped and the exception is kept for
                                        // onPostExecute instead of propagating.
                                        activity.getContext().getRedmineManager().updateIssue(issue);
                                        activity.getContext().getDatabaseManager().saveIssue(issue, false, issue.getProject());
                                    } catch (Exception e) {
                                        this.setException(e);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute() {
                                    try {
                                        if (!isException()) {
                                            // updateAfterCommentCreateDialog casts the host to
                                            // TicketActivity, so only that host is refreshed;
                                            // other hosts just get the toast.
                                            if (activity.getActivity() instanceof TicketActivity) {
                                                updateAfterCommentCreateDialog();
                                            }
                                            Toast.makeText(activity.getActivity(), activity.getContext().getResources().getString(R.string.commentcreated), Toast.LENGTH_LONG).show();
                                        } else {
                                            new RedmineExceptionHandler(activity).handleRedmineConnectException(this.getException());
                                        }
                                    } catch (Exception e) {
                                        // Failures from the refresh or the toast themselves are
                                        // reported the same way as a failed upload.
                                        new RedmineExceptionHandler(activity).handleRedmineConnectException(e);
                                    }
                                }
                            }.execute();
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
     * Refreshes content if comment was saved and dates are mapped to TicketActivity
     *
     * @throws IOException
     * @throws AuthenticationException
     * @throws RedmineException
     */
    private void updateAfterCommentCreateDialog() throws IOException, AuthenticationException, RedmineException {
        ((TicketActivity) this.activity.getActivity()).addComment(this.issue.getNotes());
    }

}
