/*
 * Dispatches options-menu selections from the app's activities to dialogs or activity launches,
 * using one switch on the item id. Some cases cast the activity to TicketActivity or
 * ProjectActivity, so an item may only appear in a menu of the matching activity. Actions wrapped
 * in a SyncDialog subclass run from its onModeOnlineOrClickPositive callback rather than directly.
 * The two private helpers start the system file picker or the camera with request codes from
 * RedmineGlobals, and the activity's onActivityResult receives the result under those codes.
 */
package com.jalmevex.android.misc;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;

import com.jalmevex.android.R;
import com.jalmevex.android.constants.RedmineGlobals;
import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.dialog.CloseDialog;
import com.jalmevex.android.dialog.CommentCreateDialog;
import com.jalmevex.android.dialog.SyncDialog;
import com.jalmevex.android.dialog.TicketEditDialog;
import com.jalmevex.android.handler.MainActivity;
import com.jalmevex.android.handler.PreferencesActivity;
import com.jalmevex.android.handler.ProjectActivity;
import com.jalmevex.android.handler.ProjectCreateActivity;
import com.jalmevex.android.handler.ProjectListActivity;
import com.jalmevex.android.handler.TicketActivity;
import com.jalmevex.android.handler.TicketCreateActivity;
import com.jalmevex.android.handler.TicketListActivity;
import com.jalmevex.android.handler.TimeentryCreateActivity;
import com.jalmevex.android.handler.UserCreateActivity;
import com.jalmevex.android.util.Util;

import java.io.File;
import java.util.Date;

/**
 * Shared menu for all views.
 */
public class RedmineAppMenu {

    /**
     * Handles menu item events from all views.
     *
     * @param _activity the activity
     * @param _item     the item the event was thrown for
     * @return true, if the event was handled, otherwise false
     */
    public static boolean onOptionsItemSelected(final RedmineActivityInterface _activity, final MenuItem _item) {

        // This one variable serves the cases that build an intent inline; the callback cases
        // declare their own.
        Intent intent;

        switch (_item.getItemId()) {

            // The item must come from a TicketActivity, because the issue, users and status list
            // are read from it.
            case R.id.edit_ticket:

                new TicketEditDialog(
                        _activity,
                        ((TicketActivity) _activity).getIssue(),
                        ((TicketActivity) _activity).getUsers(),
                        ((TicketActivity) _activity).getStatusList()).createDialog();

                break;

            // This case needs a ProjectActivity for the project id, and it opens the list with
            // closed tickets hidden.
            case R.id.ticketlist:

                intent = new Intent(_activity.getActivity(), TicketListActivity.class);
                intent.putExtra("projectId", ((ProjectActivity) _activity).getProject().getId());
                intent.putExtra("showClosed", false);

                _activity.getActivity().startActivity(intent);
                break;

            // With CLEAR_TOP, an existing MainActivity in the task comes to the front and the
            // activities above it are finished, rather than a new one being stacked.
            case R.id.main:

                intent = new Intent(_activity.getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                _activity.getActivity().startActivity(intent);
                break;

            case R.id.add_attachment:

                // The picker launch is placed in the callback, so it is not started here.
                new SyncDialog(_activity) {
                    @Override
                    protected void onModeOnlineOrClickPositive() {
                        startAddAttachmentIntent(_activity);
                    }
                };
                break;

            case R.id.add_picture:

                new SyncDialog(_activity) {
                    @Override
                    protected void onModeOnlineOrClickPositive() {
                        startAddPictureIntent(_activity);
                    }
                };
                break;

            case R.id.comment_create:

                new CommentCreateDialog(_activity, ((TicketActivity) _activity).getIssue()).createDialog();

                break;

            // The issue id is read inside the callback, so the cast to TicketActivity happens only
            // when the callback runs.
            case R.id.timeentry_create:

                new SyncDialog(_activity) {
                    @Override
                    protected void onModeOnlineOrClickPositive() {

                        final Intent intent = new Intent(_activity.getActivity(), TimeentryCreateActivity.class);
                        intent.putExtra("issueId", ((TicketActivity) _activity).getIssue().getId());
                        _activity.getActivity().startActivity(intent);

                    }
                };
                break;

            // The new ticket is tied to the current project, so this item needs a ProjectActivity.
            case R.id.ticket_create:

                new SyncDialog(_activity) {
                    @Override
                    protected void onModeOnlineOrClickPositive() {

                        final Intent intent = new Intent(_activity.getActivity(), TicketCreateActivity.class);
                        intent.putExtra("projectId", ((ProjectActivity) _activity).getProject().getId());
                        _activity.getActivity().startActivity(intent);

                    }
                };
                break;

            case R.id.projects:

                _activity.getActivity().startActivity(new Intent(_activity.getActivity(), ProjectListActivity.class));
                break;

            case R.id.user_create:

                new SyncDialog(_activity) {
                    @Override
                    protected void onModeOnlineOrClickPositive() {
                        _activity.getActivity().startActivity(new Intent(_activity.getActivity(), UserCreateActivity.class));
                    }
                };
                break;

            case R.id.project_create:

                new SyncDialog(_activity) {
                    @Override
                    protected void onModeOnlineOrClickPositive() {
                        _activity.getActivity().startActivity(new Intent(_activity.getActivity(), ProjectCreateActivity.class));
                    }
                };
                break;

            case R.id.preferences:

                _activity.getActivity().startActivity(new Intent(_activity.getActivity(), PreferencesActivity.class));
                break;

            case R.id.close:

                new CloseDialog(_activity).createDialog();

                break;

            // Unknown ids do nothing here.
            default:
        }

        // The method returns true for every id, including ids that no case matches.
        return true;
    }

    private static void startAddAttachmentIntent(final RedmineActivityInterface _activity) {

        // Both the picker and the camera need mounted external storage. Otherwise the user gets an
        // alert showing the current storage state.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            Intent redmineFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            // The picker opens at the root of external storage and accepts any MIME type.
            redmineFileIntent.setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/"), "*/*");
            // The request code is handed back to the activity's onActivityResult for file picks;
            // the handler there has to use the same value.
            _activity.getActivity().startActivityForResult(Intent.createChooser(redmineFileIntent, "Select File"), RedmineGlobals.ADD_ATTACHMENT_INTENT);

        } else {

            new AlertDialog.Builder(_activity.getActivity())
                    .setMessage("External Storeage (SD Card) is required.\n\nCurrent state: " + Environment.getExternalStorageState())
                    .setCancelable(true).create().show();
        }
    }

    private static void startAddPictureIntent(final RedmineActivityInterface _activity) {

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            // The name is a timestamp in the shared format, then the device manufacturer and
            // hardware, then "_mobile.jpg".
            String fileName = RedmineGlobals.FILE_PREFIX_DATETIME_FORMAT.format(new Date());
            // The class keeps only letters and digits. Example: "Sony" and "qcom" give "Sony_qcom".
            fileName += "_" + (Build.MANUFACTURER + "_" + Build.HARDWARE).replaceAll("[^a-zA-Z0-9]", "_");
            fileName += "_mobile.jpg";

            // The issue's attachment folder is created first, so the camera can write into it. The
            // mkdirs result is not checked.
            File filePath = new File(Util.getIssueAttachmentFilePath(((TicketActivity) _activity.getActivity()).getIssue()));
            filePath.mkdirs();

            File file = new File(Util.getIssueAttachmentFilePath(((TicketActivity) _activity.getActivity()).getIssue())
                    + "/" + fileName);

            try {
                Intent heyItsACarama = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The same URI is stored on the TicketActivity before launch, so it is already set
                // when the result for ADD_PICTURE_ATTACHMENT_INTENT arrives.
                heyItsACarama.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                // The extra is set to 0.
                heyItsACarama.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

                ((TicketActivity) _activity).setPictureAttachmentUri(Uri.fromFile(file));
                // The request code is the one that onActivityResult checks for camera results.
                _activity.getActivity().startActivityForResult(heyItsACarama, RedmineGlobals.ADD_PICTURE_ATTACHMENT_INTENT);

            } catch (Exception _e) {
                // On any failure here no camera is started; the error is logged and shown.
                Log.e("FAILED TO CREATE DUMMY FILE FOR IMAGE CAPTURE", _e.getMessage(), _e);
                // The alert shows the exception's message and can be dismissed.
                new AlertDialog.Builder(_activity.getActivity()).setMessage(_e.getMessage()).setCancelable(true).create().show();
            }


        } else {

            new AlertDialog.Builder(_activity.getActivity())
                    .setMessage("External Storeage (SD Card) is required.\n\nCurrent state: " + Environment.getExternalStorageState())
                    .setCancelable(true).create().show();
        }
    }

}
