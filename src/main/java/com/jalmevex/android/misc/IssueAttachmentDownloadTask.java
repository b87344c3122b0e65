/*
 * Downloads one attachment of an issue, or all of them when none is given, into the issue's local
 * attachment folder while a horizontal percentage dialog is shown. doInBackground picks the
 * attachments and calls downloadAttachment for each one. That method rewrites the stored content
 * URL to point at the configured server, streams the body to disk, and reports the file name
 * through publishProgress, which onProgressUpdate puts into the dialog. A failure is stored with
 * setException, so the base onPostExecute passes it to the exception handler after this class's
 * dismissProgressbar has closed the dialog.
 */
package com.jalmevex.android.misc;

import android.app.ProgressDialog;
import android.util.Log;

import com.jalmevex.android.R;
import com.jalmevex.android.constants.RedmineGlobals;
import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.ta.beans.IssueAttachment;
import com.jalmevex.android.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Task that downloads an issue attatchment.
 */
public class IssueAttachmentDownloadTask extends AsyncRedmineTask {

    /**
     * This is separate from the base class's private dialog. showProgressbar and
     * dismissProgressbar must be overridden together, because the base dismiss would use its own
     * field, which is never set once showProgressbar is replaced.
     */
    private ProgressDialog progressbar;
    private Issue issue;
    private IssueAttachment attachment;

    private String downloadTextPrefix;

    /**
     * Constructor.
     *
     * @param _activity activity
     * @param _issue    the issue the attachment belongs to
     */
    public IssueAttachmentDownloadTask(RedmineActivityInterface _activity, final Issue _issue) {
        // This leaves attachment null, so doInBackground downloads every attachment of the issue.
        super(_activity, BarText.LOAD, BarOps.NOT_CANCELABLE);
        issue = _issue;
        init();
    }

    @SuppressWarnings("javadoc")
    public IssueAttachmentDownloadTask(RedmineActivityInterface _activity, final Issue _issue, final IssueAttachment _attachment) {
        super(_activity, BarText.LOAD, BarOps.NOT_CANCELABLE);
        issue = _issue;
        attachment = _attachment;
        init();
    }

    private void init() {
        downloadTextPrefix = super.getActivity().getActivity().getResources().getString(R.string.download) + ":\n";
    }

    @Override
    protected void showProgressbar() {

        progressbar = new ProgressDialog(super.getActivity().getActivity());
        progressbar.setIndeterminate(false);
        // The maximum of 100 matches the percentage computed while streaming.
        progressbar.setMax(100);
        progressbar.setMessage(downloadTextPrefix);
        progressbar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressbar.show();

    }

    @Override
    protected void dismissProgressbar() {
        progressbar.dismiss();
    }

    @Override
    protected String doInBackground(final Object... _params) {
        try {
            // Failures are logged below and passed to setException, so the base class shows an
            // error alert for them.
            if (attachment != null) {
                downloadAttachment(issue, attachment);
            } else {
                // An exception leaves the loop, so attachments after a failing one are not
                // attempted.
                for (IssueAttachment attachment : issue.getAttachments()) {
                    downloadAttachment(issue, attachment);
                }
            }
        } catch (Exception _e) {
            Log.e("IssueAttachmentDownloadTask_EXCEPTION", _e.getMessage(), _e);
            setException(_e);
        }

        return null;
    }

    private void downloadAttachment(final Issue _issue, final IssueAttachment _attachment) throws IOException {

        int count;

        // The dialog is changed on the UI thread, in onProgressUpdate.
        publishProgress(_attachment.getFilename());

        // Both stored URL forms end up on the download path. For example,
        // "h/mylyn/attachment/5/download/a.png" becomes "h/attachments/5/download/a.png", then
        // "h/attachments/5/a.png", then "h/attachments/download/5/a.png". The greedy last step
        // then replaces everything up to the final "attachments/" with the configured Redmine URL.
        String contentUrl = _attachment.getContentUrl();
        contentUrl = contentUrl.replaceFirst("/mylyn/attachment/", "/attachments/");
        contentUrl = contentUrl.replaceFirst("/download/", "/");
        contentUrl = contentUrl.replaceFirst("/attachments/", "/attachments/download/");
        contentUrl = contentUrl.replaceFirst("(.*)attachments/", RedmineApplicationContext.getRedmineUrl() + "/attachments/");

        URL url = new URL(contentUrl + "?key=" + RedmineApplicationContext.getApiAccessKey());

        URLConnection connection = url.openConnection();
        if (RedmineApplicationContext.isAuthenticationRequired()) {
            connection.setRequestProperty("Authorization", RedmineApplicationContext.getHttpAthenticationHeader());
        }

        connection.setConnectTimeout(RedmineGlobals.CONNECTION_TIMEOUT_MILLISEC);
        connection.setReadTimeout(RedmineGlobals.ATTACHMENT_READ_TIMEOUT_MILLISEC);
        connection.connect();
        // The length comes from the response header and is the denominator of the percentage.
        int fileLength = connection.getContentLength();

        File file = new File(Util.getIssueAttachmentFilePath(_issue));
        file.mkdirs();

        // The target's canonical path must lie inside the issue folder. For example, the name
        // "../x" in folder "/f/7" resolves to "/f/x", which fails the prefix test, so the method
        // throws before anything is written.
        File target = new File(file.getAbsolutePath() + "/" + _attachment.getFilename());
        String basePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling folder such as "/f/70" from passing the test for
        // "/f/7".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid attachment file name: " + _attachment.getFilename());
        }

        InputStream input = new BufferedInputStream(connection.getInputStream());

        OutputStream output = new FileOutputStream(target);

        byte data[] = new byte[1024];

        long total = 0;
        try {
            while ((count = input.read(data)) != -1) {
                total += count;
                // total is a long, so total * 100 cannot overflow for large files. For example,
                // 512 bytes of 2048 gives 51200 / 2048 = 25.
                progressbar.setProgress((int) ((total * 100) / fileLength));
                output.write(data, 0, count);
            }

            output.flush();
        } finally {
            // Both streams are closed even when a read or write fails.
            output.close();
            input.close();
        }

        Log.i("IssueAttachment downloaded:", _attachment.getFilename());

    }

    @Override
    protected void onProgressUpdate(final Object... _values) {
        progressbar.setMessage(downloadTextPrefix + _values[0]);
    }

    /**
     * Nothing is left to do here, because the base class has already dismissed the dialog and
     * reported any stored exception.
     */
    @Override
    protected void onPostExecute() {

    }

}
