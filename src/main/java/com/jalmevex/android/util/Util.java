/*
 * Static helpers for the app's activities. They show toasts for a status message passed in the
 * launching intent and for missing input fields. They also join strings, locate attachments on
 * local storage, and resolve a media content URI to a file path. One method installs a
 * process-wide HTTPS socket factory. All attachment methods derive one folder path from the
 * configured server URL, the issue's project and the issue, then append the file name.
 */
package com.jalmevex.android.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.jalmevex.android.R;
import com.jalmevex.android.constants.RedmineGlobals;
import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.ta.beans.IssueAttachment;

import java.io.File;
import java.net.URI;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Util {

    /**
     * Shows a toast with the message in the extra-bundle of the given
     * {@link Activity} with the key {@code statusMessage}.
     *
     * @param _context Activity
     */
    public static void makeToastStatusMessageForActivity(Activity _context) {
        // Both checks are needed: an intent started without extras returns null here, and the key
        // may be missing even when extras exist.
        if (_context.getIntent().getExtras() != null && _context.getIntent().getExtras().containsKey("statusMessage")) {
            /*
                         * If anything was passed to the view, pop up a toast and display the status message (can be
                         * any kind of message).
                         */
            Toast.makeText(_context, _context.getIntent().getExtras().getString("statusMessage"), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Shows a toast with the hint for missing input fields.
     *
     * @param _context - The context to show the toast in.
     * @param _fields  - The fields which has to be set by the user.
     */
    public static void makeToastForMissingFieldEntries(Activity _context, String... _fields) {
        // The plural form of the field label is chosen by the number of fields. The names are
        // quoted and joined, so Subject and Tracker become 'Subject', 'Tracker', and both pieces
        // fill the fillinfields template.
        Toast.makeText(
                _context,
                String.format(_context.getResources().getString(R.string.fillinfields), _context.getResources().getQuantityString(
                        R.plurals.fields, _fields.length), implode(_fields, ",", "'")), Toast.LENGTH_LONG).show();
    }

    /**
     * Implodes an array using a given delimiter and a wrapper
     *
     * @param ary Array of strings
     * @param delim Delimiter
     * @param _wrapper String wrapper
     * @return String implode
     */
    public static String implode(String[] ary, String delim, String _wrapper) {
        String out = "";

        for (String _field : ary) {
            // The separator comes before every field except the first and always gains a trailing
            // space, so "," becomes ", ". While out is still empty, as after a leading empty field
            // with no wrapper, no separator is added.
            if (!out.isEmpty()) {
                out += delim + " ";
            }

            // if a wrapper was defined
            if (_wrapper != null) {
                // A null wrapper leaves the fields as they are; otherwise the wrapper is put on
                // both sides.
                _field = _wrapper + _field + _wrapper;
            }

            out += _field;
        }

        return out;
    }

    /**
     * Gets a file path from the host, the project title and the {@link Issue} title.
     *
     * @param _issue - the {@link Issue}
     * @return The folder path for the attachments of the issue.
     */
    public static String getIssueAttachmentFilePath(Issue _issue) {
        URI uri = URI.create(RedmineApplicationContext.getRedmineUrl());
        // Every character outside a-z, A-Z and 0-9 becomes an underscore, so project 3 named "Web
        // App" gives the folder 3_Web_App. The path has no trailing slash, which is why callers
        // add one before the file name.
        return RedmineGlobals.ATTACHMENT_FOLDER + uri.getHost().replaceAll("[^a-zA-Z0-9]", "_") + "/"
                + _issue.getProject().getId() + "_" + _issue.getProject().getName().replaceAll("[^a-zA-Z0-9]", "_") + "/"
                + _issue.getId() + "_" + _issue.getSubject().replaceAll("[^a-zA-Z0-9]", "_");
    }

    /**
     * Checks if the issue's attachment file exists.
     *
     * @param _issue - the {@link Issue}
     * @param _attachment - the {@link IssueAttachment}
     * @return <b>true</b> if the file exists, <b>false</b> otherways.
     */
    public static boolean isIssueAttachmentFileExists(Issue _issue, IssueAttachment _attachment) {
        // Builds the same path as getUrlToIssueAttachment, so the existence check and a later open
        // refer to one file.
        return new File(getIssueAttachmentFilePath(_issue) + "/" + _attachment.getFilename()).exists();
    }

    /**
     * Returns a file URI for where the attachment is or would be stored, without checking that it
     * exists.
     */
    public static URI getUrlToIssueAttachment(Issue _issue, IssueAttachment _attachment) {
        return new File(getIssueAttachmentFilePath(_issue) + "/" + _attachment.getFilename()).toURI();
    }

    /**
     * Returns the real path to an uri. The method appends
     * MediaStore.Images.Media.DATA to select the path and then returns it from
     * the cursor.
     *
     * @param _context The calling activity
     * @param contentUri The uri to be resolved
     * @return The path to the uri
     */
    public static String getRealPathFromMediaURI(Activity _context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // A managed cursor is tied to the activity's lifecycle, so it is not closed here; only the
        // DATA column of the first row is read.
        Cursor cursor = _context.managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Checks a {@link String} for being null or empty.
     *
     * @param _value The {@link String} which should be tested for being empty or null.
     * @return <b>true</b> If the string is null or empty.
     */
    public static boolean isEmptyOrNull(String _value) {
        // A string holding only spaces is not treated as empty.
        return (_value == null || _value.isEmpty());
    }

    /**
     * Just implodes an array of values with the help of a glue to join them
     * elegantly.
     *
     * @param _input Array to implode&#59; e.g.&quot;[hello, world]&quot;.
     * @param _glue  The glue to stick them together like &quot;, &quot;.
     * @return An imploded string.
     */
    public static String implode(Object[] _input, String _glue) {
        String output = "";

        // An empty array yields an empty string. Otherwise the first element is written, then each
        // later one preceded by the glue.
        if (_input.length > 0) {
            StringBuilder sb = new StringBuilder();
            // String.valueOf writes a null element as the text null rather than throwing.
            sb.append(String.valueOf(_input[0]));

            for (int i = 1; i < _input.length; i++) {
                // A null or empty glue joins elements directly: [a, b] gives "a; b" with glue "; "
                // and "ab" with null.
                if (!isEmptyOrNull(_glue)) {
                    sb.append(_glue);
                }
                sb.append(String.valueOf(_input[i]));
            }
            output = sb.toString();
        }

        return output;
    }

    /**
     * Installs a default HTTPS socket factory that checks hosts against the
     * platform's trusted certificates.
     */
    public static void installDefaultHttpsSocketFactory() {
        // Install a socket factory using the platform's default trust managers
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the provider use its default ones, so certificates
            // are checked by the platform's default trust managers.
            sc.init(null, null, new SecureRandom());
            // Replaces the default factory for every HttpsURLConnection created later in the
            // process.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception _e) {
            // Failures are logged and swallowed, and the previous default factory stays in place.
            Log.e("Exception while trying to download file:", _e.getMessage(), _e);
        }
    }
}
